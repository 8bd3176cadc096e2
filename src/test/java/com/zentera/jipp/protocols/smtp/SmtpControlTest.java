/*
 * Runs GreenMail's SMTP server alone on a free port with three users, so mail to to, cc and bcc
 * each reaches a mailbox. One test logs on with authentication and sends a multipart message with
 * carbon and blind copies, a reply-to address, an extra header and two attachments, then inspects
 * every copy received. Other tests check VRFY and a refused password. The control is disconnected
 * and the server stopped after each test.
 */
package com.zentera.jipp.protocols.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zentera.jipp.util.Utilities;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmtpControlTest {

    GreenMail mail;
    SmtpControl smtp = new SmtpControl();

    @BeforeEach
    void start() {
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.SMTP}));
        mail.start();
        mail.setUser("to@localhost", "to", "secret");
        mail.setUser("cc@localhost", "cc", "secret");
        mail.setUser("bcc@localhost", "bcc", "secret");
    }

    @AfterEach
    void stop() {
        smtp.Disconnect();
        mail.stop();
    }

    @Test
    void sendWithCcBccAndTwoAttachmentsReachesEveryRecipient(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("report.txt"), "file attachment\r\n");
        // true with a user name and password asks for authentication. The codes start with the
        // greeting 220, 250 for EHLO, 334 for the challenge and 235 for success.
        assertEquals("", smtp.Connect("127.0.0.1", mail.getSmtp().getPort(), true, "to", "secret"));
        assertTrue(smtp.m_sCommandResponse.startsWith("220|250|334|235"), smtp.m_sCommandResponse);
        String mime = Utilities.getMimeMessage("Hello body", new String[]{file.toString(), "string attachment"},
                new boolean[]{true, false}, new int[]{2, 1});
        // Header slots: To with a display name, From, Cc, Bcc, Reply-To, Subject, and an extra
        // header line.
        String result = smtp.Send(mime, new String[]{"To <to@localhost>", "from@localhost", "cc@localhost",
                "bcc@localhost", "reply@localhost", "Parts", "X-Test: yes"});

        assertEquals("", result);
        // The codes cover Send alone: 250 for MAIL FROM, three 250s for the RCPT TO of to, cc and
        // bcc, then 354 for DATA and 250 once the data is accepted.
        assertEquals("250|250|250|250|354|250", smtp.m_sCommandResponse);
        // The data sent is longer than the MIME text alone, since the header lines are added to
        // it.
        assertTrue(smtp.m_nDataSize > mime.length(), "data size " + smtp.m_nDataSize);
        MimeMessage[] got = mail.getReceivedMessages();
        // GreenMail keeps one copy for each recipient, the blind copy included.
        assertEquals(3, got.length);
        for (MimeMessage m : got) {
            assertEquals("Parts", m.getSubject());
            assertEquals("cc@localhost", m.getRecipients(Message.RecipientType.CC)[0].toString());
            // The bcc recipient got a copy, but no Bcc header appears in any of them.
            assertNull(m.getHeader("Bcc"));
            assertEquals("yes", m.getHeader("X-Test")[0]);
            MimeMultipart parts = (MimeMultipart) m.getContent();
            // Three parts: the body text, the file and the string attachment, in that order.
            assertEquals(3, parts.getCount());
            assertEquals("Hello body", parts.getBodyPart(0).getContent());
            BodyPart attached = parts.getBodyPart(1);
            assertEquals("report.txt", attached.getFileName());
            assertEquals("file attachment\r\n", new String(attached.getInputStream().readAllBytes()));
            assertEquals("string attachment", new String(parts.getBodyPart(2).getInputStream().readAllBytes()));
        }
    }

    @Test
    void verifyOfAKnownAddress() {
        assertEquals("", smtp.Connect("127.0.0.1", mail.getSmtp().getPort(), false, null, null));
        assertEquals("", smtp.Verify("to@localhost"));
        // GreenMail answers every VRFY with 252 (cannot verify, will accept)
        assertEquals("252", smtp.m_sCommandResponse);
        // The trace starts with the command sent, then " | " and the server's reply.
        assertTrue(smtp.m_sText.startsWith("VRFY to@localhost | 252 "), smtp.m_sText);
    }

    @Test
    void wrongPasswordReturnsTheServerReply() {
        String result = smtp.Connect("127.0.0.1", mail.getSmtp().getPort(), true, "to", "wrong");
        // The server's 535 rejection is returned as the result.
        assertTrue(result.startsWith("535"), result);
    }
}
