package com.d2.tools.uoservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the CAS stand-in of stubs/ and the service through Main with the shipped uo.ini, and talks to the service
 * over a real socket, as the game server does.
 */
public class MainTest {
    private static int port;
    private static IniReader ini;

    private Socket game;

    @BeforeAll
    public static void startService() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed so that Main can bind
        // the same number.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        ini = new IniReader("uo.ini");
        CasStub.main(new String[0]);
        new Thread(new Runnable() {
            public void run() {
                Main.main(new String[]{String.valueOf(port)});
            }
        }).start();
        // Main runs on its own thread, so connecting before srv exists and is open would be
        // refused; this polls every 50 ms.
        while (Main.srv == null || !Main.srv.isOpen()) {
            Thread.sleep(50);
        }
    }

    @AfterAll
    public static void stopService() {
        Main.shutdownServer();
    }

    @BeforeEach
    public void connectGameServer() throws IOException {
        game = connect("Interior");
    }

    @AfterEach
    public void disconnectGameServer() throws IOException {
        game.close();
    }

    /** connects from the ip that uo.ini gives in the section */
    private static Socket connect(String section) throws IOException {
        InetAddress address = InetAddress.getByName(ini.getValue(section, "ip"));
        // Binding the local end to the section's ip makes the service see that ip as the
        // connection's source; local port 0 means any port.
        Socket socket = new Socket(address, port, address, 0);
        // A missing reply then fails the read after 5 seconds instead of hanging the test.
        socket.setSoTimeout(5000);
        return socket;
    }

    private static byte[] frame(String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        // For example, "10001" becomes 9 bytes: 05 00 00 00, then the five ASCII digits.
        return ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).put(body).array();
    }

    private String read() throws IOException {
        DataInputStream in = new DataInputStream(game.getInputStream());
        byte[] length = new byte[4];
        in.readFully(length);
        byte[] body = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(body);
        return new String(body, "UTF-8");
    }

    private String ask(String text) throws IOException {
        game.getOutputStream().write(frame(text));
        return read();
    }

    @Test
    public void heartbeatIsAnswered() throws IOException {
        assertEquals("19998", ask("10001"));
    }

    @Test
    public void checkUserIsAcknowledged() throws IOException {
        assertEquals("2|src|0", ask("2|src|m|1|1|alice|1.2.3.4"));
    }

    @Test
    public void checkUserByKeyRefusesAKeyThatIsNoCookie() throws IOException {
        // Neither plain "garbage" nor an unencrypted name@@id@@1 string decrypts as a cookie key,
        // so both get -99001.
        assertEquals("9001|s||-99001", ask("9001|s|1|1|garbage|1.2.3.4"));
        assertEquals("9001|s||-99001", ask("9001|s|1|1|bob@@1002@@1|1.2.3.4"));
    }

    @Test
    public void logoutIsNotAnswered() throws IOException {
        // Logout gets no reply, so the heartbeat reply read next must be 19998, which shows the
        // stream is still in step.
        game.getOutputStream().write(frame("9003|s|1|1|alice|1.2.3.4"));
        assertEquals("19998", ask("10001"));
    }

    @Test
    public void textFromTheServiceIpIsPassedOnToTheGameServer() throws IOException {
        // One round trip on the game socket completes before the service connection opens.
        assertEquals("19998", ask("10001"));
        Socket service = connect("Service");
        try {
            // The text is sent raw, with no length prefix, yet it arrives on the game socket as a
            // framed message.
            service.getOutputStream().write("6|1|hello".getBytes("UTF-8"));
            assertEquals("6|1|hello", read());
        } finally {
            service.close();
        }
    }

    @Test
    public void framesAreAnsweredInOrderHoweverThePacketsSplitThem() throws Exception {
        OutputStream out = game.getOutputStream();
        ByteBuffer packet = ByteBuffer.allocate(64);
        packet.put(frame("10001")).put(frame("2|src|m|1|1|alice|1.2.3.4"));
        out.write(packet.array(), 0, packet.position());
        assertEquals("19998", read());
        assertEquals("2|src|0", read());
        // The frames total 9 + 29 = 38 bytes. The first 15 bytes hold the whole heartbeat frame
        // plus the second frame's length and 2 body bytes, and the sleep lets that part arrive on
        // its own.
        out.write(packet.array(), 0, 15);
        Thread.sleep(300);
        out.write(packet.array(), 15, packet.position() - 15);
        assertEquals("19998", read());
        assertEquals("2|src|0", read());
    }

    @Test
    public void activationCodeIsUsedOnce() throws IOException {
        assertEquals("1|src|0|5", ask("1|src|m|1|1|alice|1.2.3.4|GIFT-0001|1"));
        assertEquals("1|src|-2", ask("1|src|m|1|1|alice|1.2.3.4|GIFT-0001|1"));
    }

    @Test
    public void checkUserByKeyAcceptsTheCasCookieKey() throws IOException {
        String key = HttpClient.requestWebByPost(CommonUtils.getServerUrl(), "func=9002&loginName=alice&password=wonderland&ip=1.2.3.4");
        assertEquals("9001|src|alice|0|1001", ask("9001|src|1|1|" + key + "|1.2.3.4"));
    }

    @Test
    public void checkUserByPasswordAsksTheCas() throws IOException {
        assertEquals("9001|src|alice|0|1001", ask("9002|src|1|1|alice|wonderland|1.2.3.4"));
        assertEquals("9001|src||-99001", ask("9002|src|1|1|alice|wrong|1.2.3.4"));
    }
}
