/*
 * Holds process-wide settings and helpers. The server URL and decryption key are static and set
 * once at startup by Main, and the 4-byte length codec is used by PlatformDataHandler to frame
 * messages in both directions.
 */
package com.d2.tools.uoservice;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonUtils {
    private static Log log = LogFactory.getLog(CommonUtils.class);

    public static final int SUCCESS = 0;
    public static final int FAILED = -1;


    /**
     * This is a regex because String.split takes one, and a bare pipe would match the empty string
     * between every character.
     */
    public static final String SOURCE_SPLIT_CHAR = "\\|";

    private static CommonUtils ourInstance;

    private static String serverUrl;

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String serverUrl) {
        CommonUtils.serverUrl = serverUrl;
    }

    private static CookieCrypt crypt;


    public static CommonUtils getInstance() {
        if (ourInstance == null) {
            ourInstance = new CommonUtils();
        }
        return ourInstance;
    }


    public void initCrypt(String key) {
        crypt = new CookieCrypt(key);
    }

    /**
     * If initCrypt has not run, crypt is null and the exception is caught, so the result is "", as
     * for any other failed decryption.
     */
    public String decode(String str) {
        try {
            return crypt.decrypt(str);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads four bytes little-endian, lifting each negative byte into 0..255 first so its sign
     * bits don't spill into the sum. Bytes {44, 1, 0, 0} give 44 + 256 = 300.
     */
    public int ReadInt(byte[] buf, int index) {
        int d1 = buf[index + 3];
        d1 = d1 >= 0 ? d1 : 256 + d1;
        d1 = d1 << 24;

        int d2 = buf[index + 2];
        d2 = d2 >= 0 ? d2 : 256 + d2;
        d2 = d2 << 16;

        int d3 = buf[index + 1];
        d3 = d3 >= 0 ? d3 : 256 + d3;
        d3 = d3 << 8;

        int d4 = buf[index + 0];
        d4 = d4 >= 0 ? d4 : 256 + d4;

        return d1 + d2 + d3 + d4;

    }

    /**
     * Inverse of ReadInt: 300 (0x12C) is written as {0x2C, 0x01, 0x00, 0x00}. The byte cast keeps
     * only the low eight bits after each shift.
     */
    public void IntToByte(byte[] buf, int index, Integer value) {

        buf[index] = (byte) (value & 0x000000FF);
        buf[index + 1] = (byte) ((value & 0x0000FF00) >> 8);
        buf[index + 2] = (byte) ((value & 0x00FF0000) >> 16);
        buf[index + 3] = (byte) ((value & 0xFF000000) >> 24);

    }
}
