package com.d2.tools.uoservice;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CookieCrypt {
    private String key;

    public CookieCrypt(String key) {
        this.key = key;
    }

    /**
     * @param str the CAS cookie key: DES (ECB, PKCS5 padding) with the [Cas] key, as Base64 text
     */
    public String decrypt(String str) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec uses only the first 8 bytes of the UTF-8 key and throws if there are fewer.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(str)), "UTF-8");
    }
}
