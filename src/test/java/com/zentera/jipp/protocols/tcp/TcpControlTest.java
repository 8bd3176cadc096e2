/*
 * Runs one loopback line server for the whole class, on a free port, that answers each line with
 * an echo followed by a "> " prompt and no newline. The tests drive TcpControl's connect, send,
 * receive and disconnect. Receive can end on the prompt, on a byte count or on a timeout, and the
 * tests also cover a refused connect and a reset from the peer. Tests read and set the control's
 * public fields for the prompt, size, timeout and results directly.
 */
package com.zentera.jipp.protocols.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test runs in its own thread with a 20-second limit, so a receive that blocks fails the test
 * instead of hanging the build.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class TcpControlTest {

    private static ServerSocket server;
    private final TcpControl control = new TcpControl();

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 with a backlog of 50, bound to loopback only.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        serveLines(server);
    }

    /** Makes server a line server (TcpsControlTest's too): every line is answered with "echo: LINE\r\n> ". */
    public static void serveLines(ServerSocket server) {
        // Each accepted socket gets its own thread, so several clients are served at once. accept
        // throws once stopServer closes the socket, which ends the loop.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> echo(s)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void echo(Socket s) {
        try (s) {
            // ISO-8859-1 maps each byte to one char and back, so bytes above 127 round-trip
            // unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            // readLine strips the CR and LF. The reply puts CRLF back and ends with the prompt, so
            // the client can only tell the message is complete by finding the prompt.
            for (String line; (line = in.readLine()) != null; ) {
                out.write(("echo: " + line + "\r\n> ").getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // client gone, or a TLS handshake refused
        }
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.close();
    }

    @AfterEach
    void disconnect() {
        control.disconnect();
    }

    private void connect() {
        // Connects to the shared echo server; an empty string means connected.
        assertEquals("", control.connect("127.0.0.1", server.getLocalPort(), -1, -1, -1));
    }

    @Test
    void receivesUntilThePromptAndDisconnects() {
        connect();
        control.m_nextPrompt = "> ";
        assertEquals("", control.send("hello\r\n"));
        assertEquals("", control.receive());
        assertEquals("echo: hello\r\n> ", control.m_document);
        assertEquals("Prompt was found", control.m_receiveTerminationReason);
        // bytes above 127 come back as sent (ISO-8859-1), one char each
        control.send("caf\u00e9\r\n");
        control.receive();
        assertEquals("echo: caf\u00e9\r\n> ", control.m_document);

        assertEquals("", control.disconnect());
        // After disconnect, send reports "Not connected" rather than throwing.
        assertEquals("Not connected", control.send("again\r\n"));
    }

    @Test
    void theShorterOfSizeAndPromptEndsTheMessage() {
        connect();
        control.m_nextPrompt = "> ";
        // The reply "echo: hello\r\n> " is 15 chars, so a size of 4 ends the message at "echo",
        // well before the prompt.
        control.m_nextSize = 4;
        control.send("hello\r\n");
        assertEquals("", control.receive());
        assertEquals("echo", control.m_document);
        assertEquals("Byte length reached", control.m_receiveTerminationReason);

        // the rest stays pending for the next receive, here by prompt alone
        control.m_nextSize = 0;
        control.receive();
        assertEquals(": hello\r\n> ", control.m_document);

        // a size reached exactly at the prompt reports both
        control.m_nextSize = "echo: x\r\n> ".length();
        control.send("x\r\n");
        control.receive();
        assertEquals("echo: x\r\n> ", control.m_document);
        assertEquals("Prompt was found, Byte length reached", control.m_receiveTerminationReason);
    }

    @Test
    void aTimeoutReturnsWhatArrived() {
        connect();
        control.m_nextPrompt = "never";
        // The prompt never arrives, so receive waits out the 300 ms timeout, returns what came in,
        // and still reports success.
        control.m_timeout = 300;
        control.send("hi\r\n");
        long start = System.currentTimeMillis();
        assertEquals("", control.receive());
        // 250 rather than 300 leaves room for timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 250);
        assertEquals("echo: hi\r\n> ", control.m_document);
        assertEquals("TimeOut", control.m_receiveTerminationReason);
    }

    @Test
    void aRefusedConnectReturnsItsMessageAndALaterConnectWorks() throws IOException {
        int closedPort;
        // Opening and closing a socket yields a loopback port that nothing listens on.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        String message = control.connect("127.0.0.1", closedPort, -1, -1, -1);
        // The message text comes from the platform, so only a non-empty result is checked.
        assertFalse(message.isEmpty());
        assertEquals("Not connected", control.send("x\r\n"));

        connect();
        control.m_nextPrompt = "> ";
        control.send("after\r\n");
        control.receive();
        assertEquals("echo: after\r\n> ", control.m_document);
    }

    @Test
    void aResetByThePeerLetsTheControlReconnect() throws Exception {
        try (ServerSocket resetting = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = resetting.accept()) {
                    // Linger 0 makes the close send a TCP reset instead of a normal close.
                    s.setSoLinger(true, 0); // the close sends a reset
                } catch (IOException e) {
                    // closed
                }
            }).start();
            assertEquals("", control.connect("127.0.0.1", resetting.getLocalPort(), -1, -1, -1));
            String message = "";
            // Up to 50 tries, 100 ms apart (about five seconds), for a connect to the echo server
            // to return an empty string.
            for (int i = 0; i < 50 && !(message = control.connect("127.0.0.1", server.getLocalPort(), -1, -1, -1)).isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals("", message);
        }
    }
}
