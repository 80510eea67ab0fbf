/*
 * Starts the relay by reading the port from the first argument and the peer addresses, server URL
 * and decryption key from uo.ini. It wires these into PlatformDataHandler and CommonUtils, then
 * runs the xSocket server with that handler. All settings are applied before srv.run(), because
 * onData relies on them as soon as connections arrive.
 */
package com.d2.tools.uoservice;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xsocket.connection.IServer;
import org.xsocket.connection.Server;

public class Main {
    protected static IServer srv = null;
    private static Log log = LogFactory.getLog(Main.class);

    private static int port;
    private static String gameIp;
    private static String localIp;
    private static String casUrl;
    private static String cryptKey;

    public static void main(String[] args) {
        try {
            port = Integer.valueOf(args[0]);

            init();

            srv = new Server(port, PlatformDataHandler.getInstance());

            PlatformDataHandler.getInstance().setGameIp(gameIp);
            PlatformDataHandler.getInstance().setLocalIp(localIp);

            CommonUtils.setServerUrl(casUrl);

            CommonUtils.getInstance().initCrypt(cryptKey);

            srv.run();
        } catch (Exception ex) {
            // A missing or non-numeric port argument, a config read failure or a server start
            // failure all end here. Each is logged by message only, and main returns without
            // serving.
            log.error(ex.getMessage());
        }

    }


    private static void init() throws IOException {
        log.info("init config");

        // The relative path is resolved against the process working directory.
        IniReader reader = new IniReader("uo.ini");

        gameIp = reader.getValue("Interior", "ip");
        localIp = reader.getValue("Service", "ip");
        casUrl = reader.getValue("Cas", "url");
        cryptKey = reader.getValue("Cas", "key");
        log.info("init success!");
    }

    /**
     * If the server was never built, srv is null and the resulting exception is logged rather than
     * thrown.
     */
    protected static void shutdownServer() {
        try {
            srv.close();
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }

}
