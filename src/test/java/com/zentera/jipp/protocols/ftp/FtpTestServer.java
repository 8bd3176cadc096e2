/*
 * Starts an embedded FTP server on loopback, on a port the OS picks, with one user whose home is a
 * new folder under the given directory and who may write there. With TLS asked for, the
 * constructor runs the JDK's keytool to make a self-signed PKCS12 key pair. It gives that key to
 * the listener's SSL settings and points the JVM-wide trust store properties at the same file, so
 * clients in this JVM accept the certificate. close stops the server and, for TLS, puts back the
 * three trust properties saved when they were set.
 */
package com.zentera.jipp.protocols.ftp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on 127.0.0.1 and a free port, user "tester"/"secret" at home; with a keystore
 * it offers explicit TLS (AUTH TLS), and the JVM trusts that keystore until close.
 */
public class FtpTestServer implements AutoCloseable {

    public final Path home;
    public final int port;
    private final FtpServer server;
    /**
     * Property names, index-aligned with saved: saved[i] holds the value TRUST[i] had before trust
     * changed it.
     */
    private static final String[] TRUST = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    private final String[] saved = new String[3];
    private final boolean tls;

    public FtpTestServer(Path dir, boolean tls) throws Exception {
        this.tls = tls;
        home = Files.createDirectories(dir.resolve("home"));
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        // Port 0 asks the OS for a free port; the real number is only known after start.
        lf.setPort(0);
        if (tls) {
            File ks = dir.resolve("ftp.p12").toFile();
            // keytool is taken from the running JVM's java.home, so it need not be on the PATH;
            // inheritIO shows its output in the test log.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret123")
                    .inheritIO().start();
            // A non-zero exit stops construction before any server exists.
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(ks);
            ssl.setKeystorePassword("secret123");
            ssl.setKeystoreType("PKCS12");
            lf.setSslConfiguration(ssl.createSslConfiguration());
            trust(ks.getPath(), "secret123", "PKCS12");
        }
        Listener listener = lf.createListener();
        FtpServerFactory sf = new FtpServerFactory();
        sf.addListener("default", listener);
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        sf.setUserManager(users);
        server = sf.createServer();
        server.start();
        // Read after start, since the listener only holds its bound port once the server is
        // running.
        port = listener.getPort();
    }

    /**
     * For each of the three properties, a null value clears it and any other value sets it; the
     * previous value returned by clearProperty or setProperty goes into saved. Calling it with the
     * saved values therefore restores each property, clearing those that were unset before.
     */
    private void trust(String... values) {
        for (int i = 0; i < 3; i++) {
            saved[i] = values[i] == null ? System.clearProperty(TRUST[i]) : System.setProperty(TRUST[i], values[i]);
        }
    }

    @Override
    public void close() {
        // The server stops first, and the JVM's trust settings are put back after.
        server.stop();
        if (tls) {
            // The copy keeps the array being read apart from saved, which this same call writes.
            trust(saved.clone());
        }
    }
}
