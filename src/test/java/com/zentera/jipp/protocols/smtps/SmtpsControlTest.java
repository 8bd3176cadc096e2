/*
 * Runs GreenMail's SMTPS and POP3S servers on free ports. The test first shows a connect failing
 * on the server's certificate. It then points the JVM trust store at the keystore shipped inside
 * GreenMail, sends a message over SMTPS and reads it back over POP3S. Teardown clears both trust
 * properties so later tests in the same JVM use the default trust again.
 */
package com.zentera.jipp.protocols.smtps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zentera.jipp.protocols.pops.PopsControl;
import com.zentera.jipp.util.Utilities;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmtpsControlTest {

    GreenMail mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.SMTPS, ServerSetupTest.POP3S}));

    @AfterEach
    void stop() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        mail.stop();
    }

    @Test
    void sendOverSmtpsAndRetrieveOverPop3s(@TempDir Path dir) throws Exception {
        // The server starts inside the test, since this class has no setup method.
        mail.start();
        mail.setUser("to@localhost", "to", "secret");
        SmtpsControl smtps = new SmtpsControl();
        int smtpsPort = mail.getSmtps().getPort();

        // GreenMail's self-signed certificate is not in the JVM's trust store: the handshake fails
        String untrusted = smtps.Connect("127.0.0.1", smtpsPort, true, "to", "secret");
        assertTrue(untrusted.contains("certificate"), untrusted);

        Path trust = dir.resolve("greenmail.p12");
        // The keystore is a resource in GreenMail's jar; it is copied to a file because the
        // trustStore property takes a path.
        try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
            Files.copy(in, trust);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The same control connects again after the failed handshake, once the trust properties
        // name GreenMail's keystore.
        assertEquals("", smtps.Connect("127.0.0.1", smtpsPort, true, "to", "secret"));
        assertEquals("", smtps.Send(Utilities.getMimeMessage("Secret body", new String[]{"inline text"}, new boolean[]{false},
                new int[]{0}), new String[]{"to@localhost", "from@localhost", null, null, null, "TLS", null}));
        // Only Send's codes are left: MAIL FROM, one RCPT TO, 354 for DATA and the final 250.
        assertEquals("250|250|354|250", smtps.m_sCommandResponse);
        smtps.Disconnect();

        PopsControl pops = new PopsControl();
        assertEquals("", pops.Connect("127.0.0.1", mail.getPop3s().getPort(), "to", "secret"));
        // Even with 0 as the second argument, the body comes back, as the checks below show.
        assertEquals("", pops.Retrieve(1, 0));
        // The body text is followed by CRLF and the first multipart delimiter, built from
        // Utilities.BOUNDARY.
        assertTrue(pops.m_sDataText.contains("Secret body\r\n--" + Utilities.BOUNDARY), pops.m_sDataText);
        assertTrue(pops.m_sDataText.contains("inline text"), pops.m_sDataText);
        pops.Disconnect();
    }
}
