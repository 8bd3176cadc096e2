/*
 * Tests the TLS line client TcpsControl against a loopback TLS server whose key pair is generated
 * on each run by the JDK's keytool into a temporary PKCS12 store. The same keystore is the
 * server's key material. In the trusted test it also becomes the client's trust store through the
 * javax.net.ssl system properties, so the handshake succeeds there and is refused in the untrusted
 * test. The static setup must run first because both tests read the shared server port and
 * keystore path.
 */
package com.zentera.jipp.protocols.tcps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zentera.jipp.protocols.tcp.TcpControlTest;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs on a separate thread, so a socket read that blocks fails the test instead of
 * hanging the run.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TcpsControlTest {

    @TempDir
    static Path dir;
    private static Path keystore;
    private static ServerSocket server;

    /** A TLS line server on loopback with a key made here by keytool; lines are answered with "echo: LINE\r\n> ". */
    @BeforeAll
    static void startServer() throws Exception {
        keystore = dir.resolve("server.p12");
        // keytool is taken from the running JDK's java.home, so nothing else needs to be
        // installed. Its output goes to a log file in the temp dir, and a one-day validity is
        // enough for one run.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start();
        // A nonzero exit means no keystore was written, so setup stops here instead of failing
        // later when the store is loaded.
        assertEquals(0, keytool.waitFor());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the platform defaults; the server
        // only needs its own key.
        context.init(factory.getKeyManagers(), null, null);
        // Port 0 picks a free port, which the tests read with getLocalPort; the socket has a
        // backlog of 50 and is bound to loopback only.
        server = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The listening socket goes to the line server shared with the plain TCP test, so both
        // protocols are checked against the same answers.
        TcpControlTest.serveLines(server);
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.close();
    }

    @Test
    void exchangesLinesWithATrustedServer() {
        // Points the default trust store at the server's own keystore so its self-signed
        // certificate is accepted; the finally block clears both properties again.
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            TcpsControl control = new TcpsControl();
            // An empty string means success for connect, send, receive and disconnect, as every
            // assertion here expects.
            assertEquals("", control.connect("127.0.0.1", server.getLocalPort(), -1, -1, -1));
            // The echo reply ends with "> ", so receive stops at the end of the first answer.
            control.m_nextPrompt = "> ";
            assertEquals("", control.send("hello\r\n"));
            assertEquals("", control.receive());
            assertEquals("echo: hello\r\n> ", control.m_document);
            assertEquals("Prompt was found", control.m_receiveTerminationReason);
            // The non-ASCII character checks that the text goes out and comes back in the same
            // character encoding; any mismatch would change the echoed string.
            control.send("caf\u00e9\r\n");
            control.receive();
            assertEquals("echo: caf\u00e9\r\n> ", control.m_document);
            assertEquals("", control.disconnect());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void anUntrustedServerIsRefused() {
        TcpsControl control = new TcpsControl();
        // No trust store properties are set here, so the self-signed certificate is not trusted
        // and connect returns a nonempty error.
        assertFalse(control.connect("127.0.0.1", server.getLocalPort(), -1, -1, -1).isEmpty());
        // After the failed connect the control is not connected, so send reports that instead of
        // writing.
        assertEquals("Not connected", control.send("hello\r\n"));
    }
}
