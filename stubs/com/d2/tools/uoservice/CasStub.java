/*
 * CAS stand-in: not the platform's sign-in and activation-code server, only a plain replacement for it on the JDK's
 * own HTTP server, so that uoservice can be run and tested here. It listens on loopback on the port of uo.ini's
 * [Cas] url, and answers from the codes and users in stubs/cas.properties:
 *   func=1    (GET query: loginName, ip, code): the code's number the first time, -2 when unknown or already used;
 *   func=9002 (POST form: loginName, password, ip): the user's cookie key name@@id@@1, DES with the [Cas] key as Base64 text
 *             (what CookieCrypt decrypts), or an empty body.
 * Start it from the project's root: mvn -q compile && java -cp target/classes stubs/com/d2/tools/uoservice/CasStub.java
 */
package com.d2.tools.uoservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CasStub implements HttpHandler {
    private Properties data = new Properties();
    private String key;

    public static void main(String[] args) throws Exception {
        IniReader ini = new IniReader("uo.ini");
        URL url = new URL(ini.getValue("Cas", "url"));
        CasStub stub = new CasStub();
        stub.key = ini.getValue("Cas", "key");
        InputStream in = new FileInputStream("stubs/cas.properties");
        try {
            stub.data.load(in);
        } finally {
            in.close();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", stub);
        server.start();
        System.out.println("CAS stand-in listening on " + url);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        Scanner request = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String form = "POST".equals(exchange.getRequestMethod()) ? (request.hasNext() ? request.next() : "") : exchange.getRequestURI().getRawQuery();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
        }
        String name = query.get("loginName");
        String answer = "";
        if ("1".equals(query.get("func"))) {
            Object number = data.remove("code." + query.get("code"));
            answer = number != null ? (String) number : "-2";
        } else if ("9002".equals(query.get("func")) && data.getProperty(name + ".id") != null
                && data.getProperty(name + ".password").equals(query.get("password"))) {
            try {
                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
                answer = Base64.getEncoder().encodeToString(cipher.doFinal((name + "@@" + data.getProperty(name + ".id") + "@@1").getBytes("UTF-8")));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
