/*
 * Each test connects NntpControl without credentials before it runs and disconnects after. The
 * main test posts a MIME article with a file attachment under a unique subject. It finds the
 * group's newest article number from the group list, fetches that article twice to check headers
 * don't pile up, and decodes it with Utilities as a script host would. The other tests feed
 * transfer events in directly and check the server's error replies.
 */
package com.zentera.jipp.protocols.nntp;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.jipp.util.PopHeadersContainer;
import com.zentera.jipp.util.Utilities;

import ipworks.NntpGroupListEvent;
import ipworks.NntpTransferEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Against inn2 on 127.0.0.1:119 with group jipp.test, as .ci/run sets it up. */
class NntpControlTest {

    static final String GROUP = "jipp.test";
    NntpControl nntp = new NntpControl();

    @BeforeEach
    void connect() {
        assertEquals("", nntp.Connect("127.0.0.1", 119, null, null));
    }

    @AfterEach
    void disconnect() {
        assertEquals("", nntp.Disconnect());
    }

    @Test
    void postCountListFetchAndDecode(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("notes.txt"), "first line\r\nsecond line\r\n");
        String mime = Utilities.getMimeMessage("This is the article text", new String[] {file.toString()},
                new boolean[] {true}, new int[] {2});
        // A random subject tells this run's article apart from those earlier runs left in the same
        // group.
        String subject = "jipp " + UUID.randomUUID();
        // Six header slots: the group first, the sender second, the subject fourth, and null for
        // those left out.
        assertEquals("", nntp.PostArticle(mime, 6, new String[] {GROUP, "Ann <ann@example.com>", null, subject, null, null}));

        assertEquals("", nntp.GetArticleCount(GROUP));
        assertTrue(nntp.m_nntp.getArticleCount() > 0);
        assertEquals("", nntp.ListGroups(null));
        int last = -1;
        for (Object o : nntp.m_data) {
            NntpGroupListEvent g = (NntpGroupListEvent) o;
            // Keeps the last article number of the entry named GROUP; -1 stays if the group is
            // missing, which the check below rejects.
            last = g.group.equals(GROUP) ? g.lastArticle : last;
        }
        assertTrue(last > 0);

        assertEquals("", nntp.GetArticle(String.valueOf(last), GROUP));
        int headers = nntp.m_headers.size();
        assertEquals("", nntp.GetArticle(String.valueOf(last), GROUP));
        // A second fetch gives the same header count, so headers are rebuilt for each article
        // rather than appended.
        assertEquals(headers, nntp.m_headers.size());
        // The headers are copied into PopHeadersContainer values, the form decodeMessage takes.
        PopHeadersContainer[] h = new PopHeadersContainer[headers];
        for (int i = 0; i < headers; i++) {
            NntpControl.HeaderContainer c = (NntpControl.HeaderContainer) nntp.m_headers.get(i);
            h[i] = new PopHeadersContainer();
            h[i].key = c.key;
            h[i].values = c.values.toArray();
        }
        Utilities.MessageInfo info = Utilities.decodeMessage(h, nntp.m_sDataText);
        assertTrue(info.headers.contains(subject), info.headers);
        assertTrue(info.messageText.startsWith("This is the article text"), info.messageText);
        assertEquals(1, info.attachments.length);
        Utilities.Attachment a = (Utilities.Attachment) info.attachments[0];
        assertEquals("notes.txt", a.fileName);
        assertEquals("first line\r\nsecond line\r\n", a.messageText);
    }

    @Test
    void blankBodyLinesAreKept() {
        for (String line : new String[] {"a", "", "b"}) {
            // Lines arrive without their CRLF, and the event size is the line length plus 2. The
            // control adds CRLF to each line, blank ones too, so "a", "", "b" becomes
            // "a\r\n\r\nb\r\n".
            nntp.transfer(new NntpTransferEvent(line.length() + 2, line.getBytes()));
        }
        assertEquals("a\r\n\r\nb\r\n", nntp.m_sDataText);
    }

    @Test
    void missingArticleAndGroupAreErrors() {
        // NNTP code 423 means no article with that number, and 411 means no such group.
        assertTrue(nntp.GetArticle("999999", GROUP).startsWith("423"));
        assertTrue(nntp.GetArticleCount("no.such.group").startsWith("411"));
        // The last code gathered is the 411 of the failing GROUP command.
        assertTrue(nntp.m_sCommandResponse.endsWith("411"));
    }
}
