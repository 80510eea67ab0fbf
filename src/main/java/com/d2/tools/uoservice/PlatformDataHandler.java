/*
 * Routes traffic over one xSocket server, tracking every connection in a shared set, and onData
 * picks a path by the peer's address. Data from a connection with no remote address goes to the
 * game peer only when it starts with "6|", and data from the configured local address is forwarded
 * whole. Data from any other peer is split into length-prefixed frames; each frame becomes a
 * request through ReqFactory, is processed, and gets a length-prefixed reply. Forwarding goes
 * through sendMessage, which finds the target among tracked sessions by IP, so the game peer must
 * already be connected.
 */
package com.d2.tools.uoservice;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xsocket.MaxReadSizeExceededException;
import org.xsocket.connection.IConnectHandler;
import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.IDisconnectHandler;
import org.xsocket.connection.INonBlockingConnection;

public class PlatformDataHandler implements IDataHandler, IConnectHandler, IDisconnectHandler {
    /**
     * One eager instance is shared by Main, which hands it to the server and sets both IPs on it
     * before the server runs.
     */
    private static PlatformDataHandler ourInstance = new PlatformDataHandler();

    private String localIp;

    private String gameIp;

    public static PlatformDataHandler getInstance() {
        return ourInstance;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public void setGameIp(String gameIp) {
        this.gameIp = gameIp;
    }

    private static Log log = LogFactory.getLog(PlatformDataHandler.class);

    /**
     * Size of each fresh read buffer and of the body scratch array. Bodies are copied into bd at
     * the same offset they have in the buffer, so both must be this large.
     */
    static int BLOCK = 1024 * 1024;

    /**
     * The set is synchronized, but sendMessage still locks it by hand while iterating, as
     * synchronized collections require.
     */
    private Set<INonBlockingConnection> sessions = Collections.synchronizedSet(new HashSet<INonBlockingConnection>());


    public boolean onData(INonBlockingConnection nbc) throws IOException, BufferUnderflowException, ClosedChannelException, MaxReadSizeExceededException {
        // 判断本地链接来源
        if (nbc.getRemoteAddress() == null) {
            // Unframed path: one read is decoded whole with the connection's encoding.
            ByteBuffer buffer = ByteBuffer.allocate(BLOCK);

            nbc.read(buffer);
            buffer.flip();

            String message = Charset.forName(nbc.getEncoding()).decode(buffer).toString();

            // Only messages with this prefix are relayed to the game peer; all others are dropped
            // without a reply.
            if (message.startsWith("6|")) {
                log.info("Message: " + message);

                sendMessage(gameIp, message);

            }

            return true;
        }

        // getRemoteAddress() is dereferenced here, which relies on the null check above having
        // already returned.
        String remoteIp = nbc.getRemoteAddress().getHostAddress();

        // Messages from the configured local IP are relayed raw to the game peer one read at a
        // time, with no frame parsing; sendMessage adds the length prefix.
        if (remoteIp.equals(localIp)) {

            try {
                ByteBuffer buffer = ByteBuffer.allocate(BLOCK);

                String message = null;

                try {
                    try {
                        nbc.read(buffer);

                        buffer.flip();

                        message = Charset.forName(nbc.getEncoding()).decode(buffer).toString();

                        log.info("Message from client:" + remoteIp);
                        log.info("Message: " + message);

                        sendMessage(gameIp, message);

                    } catch (Exception e) {
                        log.error(e);
                    }
                } catch (Exception e) {
                    log.error(e);
                }

            } catch (Exception ex) {
                System.out.println("onData: " + ex.getMessage());
            }

            return true;
        }


        try {
            ByteBuffer buffer = ByteBuffer.allocate(BLOCK);

            // The scratch array is indexed like the buffer: a body at buffer position p lands in
            // bd[p..p+len), so decoding wraps bd starting at the saved position temp.
            byte[] bd = new byte[BLOCK];

            int msgbody = 0;

            String message = null;

            try {
                try {
                    nbc.read(buffer);

                    buffer.flip();
                    // each message is a 4-byte little-endian length followed by the body
                    while (buffer.position() < buffer.limit()) {
                        // The mark lets the underflow handler rewind to the start of this frame's
                        // header.
                        buffer.mark();
                        byte[] s = new byte[4];
                        // Throws BufferUnderflowException when fewer than four bytes remain.
                        buffer.get(s, 0, 4);
                        msgbody = CommonUtils.getInstance().ReadInt(s, 0);

                        // A zero or negative length consumes only the four header bytes, and the
                        // loop moves on to the next four.
                        if (msgbody > 0) {

                            int temp = buffer.position();
                            // Throws BufferUnderflowException when the body is shorter than its
                            // declared length. For example, remaining bytes {5,0,0,0,'a','b'}
                            // declare 5 but hold 2, so the handler rewinds to the header.
                            buffer.get(bd, buffer.position(), msgbody);

                            message = Charset.forName(nbc.getEncoding()).decode(ByteBuffer.wrap(bd, temp, msgbody)).toString();

                            msgbody = 0;

                            log.info("Message from client:" + remoteIp);
                            // A password-check message is logged as its id followed by "...", so
                            // the rest of the line, which holds the password field, stays out of
                            // the log.
                            log.info("Message: " + (message.startsWith(Functions.CUUP.getId() + "|") ? Functions.CUUP.getId() + "|..." : message));

                            try {
                                String rets = "";

                                // This exact message gets the fixed reply without going through
                                // ReqFactory.
                                if (message.equals("10001")) {
                                    rets = "19998";
                                } else {
                                    // A malformed line throws inside createRequest or a request
                                    // constructor; the catch below logs it, and that frame gets no
                                    // reply.
                                    rets = ReqFactory.getInstance().createRequest(message).process();
                                }

                                log.info("Server response：" + rets);

                                // Logout replies are never written back. Every other reply is
                                // framed like the input: "1|abc|0" in a one-byte-per-character
                                // encoding goes out as {7,0,0,0} followed by seven bytes.
                                if (!rets.startsWith(Functions.LOGOUT.getId() + "|")) {
                                    ByteBuffer bb = Charset.forName(nbc.getEncoding()).encode(rets);
                                    byte[] write = new byte[4];
                                    // The prefix holds the encoded byte count, not the character
                                    // count, so multi-byte characters are measured correctly.
                                    CommonUtils.getInstance().IntToByte(write, 0, bb.limit());

                                    nbc.write(ByteBuffer.wrap(write));
                                    nbc.write(bb);
                                }
                            } catch (Exception e) {
                                log.error(e);
                            }

                        }
                    }

                    if (buffer.position() >= buffer.limit())
                        if (buffer != null)
                            buffer.clear();

                } catch (BufferUnderflowException e) {
                    // the last frame is not all here yet: give it back, to be read again with the rest
                    buffer.reset();
                    nbc.unread(buffer);
                } catch (Exception e) {
                    log.error(e);
                }
            } catch (Exception e) {
                log.error(e);
            }

        } catch (Exception ex) {
            System.out.println("onData: " + ex.getMessage());
        }

        return true;

    }

    /**
     * Sends to at most one connection: the first open session whose remote address equals ip,
     * ignoring case. If none matches, the message is dropped silently, and null or empty messages
     * are ignored.
     */
    public void sendMessage(String ip, String msg) {
        if (msg == null || msg.length() == 0)
            return;

        System.out.println("Outgoing data: " + ip + ": " + msg);

        try {
            synchronized (sessions) {
                for (Iterator<INonBlockingConnection> iter = sessions.iterator(); iter.hasNext(); ) {
                    INonBlockingConnection nbConn = iter.next();
                    if (nbConn.isOpen() && nbConn.getRemoteAddress() != null && nbConn.getRemoteAddress().getHostAddress().equalsIgnoreCase(ip)) {

                        // Uses the encoding of the target connection, not of the sender.
                        ByteBuffer bb = Charset.forName(nbConn.getEncoding()).encode(msg);
                        byte[] write = new byte[4];
                        CommonUtils.getInstance().IntToByte(write, 0, bb.limit());

                        nbConn.write(ByteBuffer.wrap(write));
                        nbConn.write(bb);

                        System.out.println("Outgoing data: " + ip + ": " + msg);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("sendMessageToAll: " + ex.getMessage());
        }

    }


    /**
     * Each new connection joins the session set so sendMessage can later find it as a target;
     * onDisconnect removes it again.
     */
    public boolean onConnect(INonBlockingConnection nbc) throws IOException, BufferUnderflowException, MaxReadSizeExceededException {
        try {
            synchronized (sessions) {
                sessions.add(nbc);
            }

            System.out.println("onConnect");
        } catch (Exception ex) {
            System.out.println("onConnect: " + ex.getMessage());
        }
        return true;
    }

    public boolean onDisconnect(INonBlockingConnection nbc) throws IOException {
        try {

            synchronized (sessions) {
                sessions.remove(nbc);
            }

            System.out.println("onDisconnect");
        } catch (Exception ex) {
            System.out.println("onDisconnect: " + ex.getMessage());
        }
        return true;
    }
}
