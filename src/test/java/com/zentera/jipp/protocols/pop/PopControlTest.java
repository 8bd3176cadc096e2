/*
 * Before each test, GreenMail starts SMTP and POP3 on free ports and creates user "to".
 * SmtpControl then sends one message built by Utilities.getMimeMessage with a file attachment and
 * a string attachment, so every test finds exactly one message. The tests log on with PopControl
 * and retrieve the whole message and decode it, retrieve headers plus a few body lines, delete
 * with and without reset, and check a refused logon. decode and assertAttachments stand in for
 * what a script host does with the control's results.
 */
package com.zentera.jipp.protocols.pop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zentera.jipp.protocols.smtp.SmtpControl;
import com.zentera.jipp.util.PopHeadersContainer;
import com.zentera.jipp.util.Utilities;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PopControlTest {

    GreenMail mail;
    PopControl pop = new PopControl();

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        // dynamicPort moves both setups to free ports, so runs don't clash over fixed ones.
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.SMTP, ServerSetupTest.POP3}));
        mail.start();
        mail.setUser("to@localhost", "to", "secret");
        Path file = Files.writeString(dir.resolve("data.csv"), "a;b\r\n1;2\r\n");
        SmtpControl smtp = new SmtpControl();
        assertEquals("", smtp.Connect("127.0.0.1", mail.getSmtp().getPort(), true, null, null));
        // true marks an attachment as a file path and false as inline text. The encodings 2 and 1
        // come back below as Base64 and Quoted-Printable. In the header array, index 0 is To, 1
        // From and 5 the Subject, "Hi".
        assertEquals("", smtp.Send(Utilities.getMimeMessage("Line one\r\nLine two", new String[]{file.toString(), "note = text"},
                new boolean[]{true, false}, new int[]{2, 1}), new String[]{"to@localhost", "from@localhost", null, null, null, "Hi", null}));
        // The disconnect result is not checked; the message is already accepted.
        smtp.Disconnect();
    }

    @AfterEach
    void stop() {
        pop.Disconnect();
        mail.stop();
    }

    /** The script host's part: m_headers handed to decodeMessage. */
    static Utilities.MessageInfo decode(PopControl pop) {
        // Each header's key and value list are copied into a PopHeadersContainer, keeping the
        // order of m_headers.
        PopHeadersContainer[] headers = pop.m_headers.stream().map(h -> {
            PopHeadersContainer c = new PopHeadersContainer();
            c.key = h.key;
            c.values = h.values.toArray();
            return c;
        }).toArray(PopHeadersContainer[]::new);
        return Utilities.decodeMessage(headers, pop.m_sDataText);
    }

    static void assertAttachments(Utilities.MessageInfo info) {
        // Attachments come back in the order they were given to getMimeMessage: the file first,
        // then the string.
        assertEquals(2, info.attachments.length);
        Utilities.Attachment file = (Utilities.Attachment) info.attachments[0];
        assertEquals("data.csv", file.fileName);
        assertEquals("Base64", file.contentEncoding);
        assertEquals("a;b\r\n1;2\r\n", file.messageText);
        Utilities.Attachment text = (Utilities.Attachment) info.attachments[1];
        assertEquals("Quoted-Printable", text.contentEncoding);
        assertEquals("note = text", text.messageText);
    }

    @Test
    void retrieveWholeMessageAndDecodeIt() {
        assertEquals("", pop.Connect("127.0.0.1", mail.getPop3().getPort(), "to", "secret"));
        // One "+OK" for each reply of the logon exchange, joined with "|".
        assertEquals("+OK|+OK|+OK", pop.m_sCommandResponse);
        // -1 sets no line limit, so the whole message arrives, as the full body decoded below
        // shows.
        assertEquals("", pop.Retrieve(1, -1));

        PopControl.HeadersContainer type = pop.m_headers.stream().filter(h -> h.key.equals("Content-Type")).findFirst().get();
        // The Content-Type header is folded over two lines, and each line is kept as a separate
        // value.
        assertEquals(2, type.values.size(), "folded boundary line");
        Utilities.MessageInfo info = decode(pop);
        assertEquals("Line one\r\nLine two", info.messageText);
        assertAttachments(info);
        // The size is the text length plus 2 for every piece the CRLF split gives, a trailing
        // empty piece included. For example "x\r\ny" (length 4, two pieces) would need a size of
        // 8.
        assertEquals(pop.m_sDataText.length() + 2 * pop.m_sDataText.split("\r\n", -1).length, pop.m_nDataSize);
    }

    @Test
    void retrieveWithMaxLinesGivesHeadersAndThatManyBodyLines() {
        assertEquals("", pop.Connect("127.0.0.1", mail.getPop3().getPort(), "to", "secret"));
        assertEquals("", pop.Retrieve(1, 3));
        assertTrue(pop.m_sText.contains("TOP 1 3"), pop.m_sText);
        // Three body lines give exactly three pieces, so the last line has no trailing CRLF.
        assertEquals(3, pop.m_sDataText.split("\r\n", -1).length, pop.m_sDataText);
        assertTrue(pop.m_headers.stream().anyMatch(h -> h.key.equals("Subject") && h.values.get(0).equals("Hi")));
    }

    @Test
    void deleteThenResetKeepsTheMessage() {
        int port = mail.getPop3().getPort();
        assertEquals("", pop.Connect("127.0.0.1", port, "to", "secret"));
        assertEquals("", pop.Delete(1));
        // Reset removes the deletion mark, so the message survives the disconnect that follows.
        assertEquals("", pop.Reset());
        pop.Disconnect();
        assertEquals(1, mail.getReceivedMessages().length);

        assertEquals("", pop.Connect("127.0.0.1", port, "to", "secret"));
        assertEquals("", pop.Delete(1));
        // With no reset, the deletion takes effect when the session ends, leaving the mailbox
        // empty.
        pop.Disconnect();
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    void wrongPasswordReturnsTheServerReply() {
        String result = pop.Connect("127.0.0.1", mail.getPop3().getPort(), "to", "wrong");
        // The server's -ERR reply is returned as the result instead of an empty string.
        assertTrue(result.startsWith("-ERR"), result);
    }
}
