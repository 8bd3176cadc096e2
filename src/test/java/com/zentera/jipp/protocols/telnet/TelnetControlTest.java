/*
 * Tests TelnetControl's option negotiation and prompt matching against a scripted telnet server
 * running on its own thread over a loopback socket. The server opens with three option requests
 * and a prompt that has a command byte pair inside it. It then records the client's bytes up to
 * the first newline and completes a future with them, which the test thread checks after send. The
 * steps must alternate: receive sees the prompt before send, and the script only answers "Welcome"
 * once the client's line has arrived.
 */
package com.zentera.jipp.protocols.telnet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs on a separate thread so a blocked accept or read fails the test.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TelnetControlTest {

    /**
     * Telnet command bytes from the telnet standard: IAC introduces every command, 251 to 254 are
     * the four negotiation verbs, and 241 is a no-op.
     */
    private static final byte IAC = (byte) 255;
    private static final byte DONT = (byte) 254;
    private static final byte DO = (byte) 253;
    private static final byte WONT = (byte) 252;
    private static final byte WILL = (byte) 251;
    private static final byte NOP = (byte) 241;

    @Test
    void answersOptionsAndMatchesPromptsWithoutCommands() throws Exception {
        // Backlog 1 on loopback, since only one client connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Carries the client's bytes from the script thread to the test thread; it is
            // completed exceptionally if the script fails, so get rethrows that error.
            CompletableFuture<byte[]> fromClient = new CompletableFuture<>();
            // scripted server: DO 24, WILL 1, WILL 38, then "login: " with a command inside;
            // records what the client sends up to its first line, then answers "Welcome\r\n$ "
            Thread script = new Thread(() -> {
                try (Socket s = server.accept()) {
                    OutputStream out = s.getOutputStream();
                    // One DO request and two WILL offers, each written as IAC, verb, option.
                    out.write(new byte[] {IAC, DO, 24, IAC, WILL, 1, IAC, WILL, 38});
                    // The IAC NOP inside the prompt must be stripped, since the document is
                    // expected to read exactly "login: ".
                    out.write(new byte[] {'l', 'o', 'g', IAC, NOP, 'i', 'n', ':', ' '});
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream got = new ByteArrayOutputStream();
                    // Reads one byte at a time until '\n' or end of stream; the newline itself is
                    // not recorded.
                    for (int c; (c = in.read()) != -1 && c != '\n'; ) {
                        got.write(c);
                    }
                    fromClient.complete(got.toByteArray());
                    out.write("Welcome\r\n$ ".getBytes());
                    // Blocks until another byte or a close arrives, keeping the socket open until
                    // the client disconnects.
                    in.read();
                } catch (Exception e) {
                    fromClient.completeExceptionally(e);
                }
            });
            script.start();

            TelnetControl control = new TelnetControl();
            assertEquals("", control.connect("127.0.0.1", server.getLocalPort()));
            control.m_nextPrompt = "login: ";
            assertEquals("", control.receive());
            assertEquals("login: ", control.m_document);
            assertEquals("Prompt was found", control.m_receiveTerminationReason);

            // The script completes the future only after the client's newline arrives, so get can
            // only succeed after this send. The line goes out ending in '\r', after the pending
            // option answers.
            assertEquals("", control.send("user"));
            // WONT for each DO, DONT only for WILL 38, then the line
            assertArrayEquals(new byte[] {IAC, WONT, 24, IAC, DONT, 38, 'u', 's', 'e', 'r', '\r'},
                    fromClient.get(10, TimeUnit.SECONDS));
            // The reply starts with "Welcome\r\n", so the prompt has to change to "$ " for the
            // read to end at the end of the reply.
            control.m_nextPrompt = "$ ";
            assertEquals("", control.receive());
            // The document holds only this receive's text, without the earlier "login: ".
            assertEquals("Welcome\r\n$ ", control.m_document);

            assertEquals("", control.disconnect());
            // Once disconnected, send refuses instead of writing.
            assertEquals("Not connected", control.send("ls"));
        }
    }
}
