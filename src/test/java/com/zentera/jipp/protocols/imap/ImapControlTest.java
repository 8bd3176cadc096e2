/*
 * Runs GreenMail's IMAP server on a free port. Before each test it delivers two text messages,
 * "first" and "second", to user ann and connects ImapControl as ann. After each test it
 * disconnects and stops the server, so every test starts logged in with exactly two messages in
 * INBOX. The tests cover mailbox creation and listing, counting through SELECT, searching,
 * fetching sources, deleting, reply-code parsing and the error for an unknown mailbox.
 */
package com.zentera.jipp.protocols.imap;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import ipworks.ImapPITrailEvent;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImapControlTest {

    /**
     * The IMAP entry of GreenMail's SMTP+IMAP setups, moved to a free port.
     */
    GreenMail mail = new GreenMail(ServerSetupTest.SMTP_IMAP[1].dynamicPort());
    ImapControl imap = new ImapControl();

    @BeforeEach
    void start() {
        mail.start();
        GreenMailUser ann = mail.setUser("ann@localhost", "ann", "secret");
        for (String subject : new String[] {"first", "second"}) {
            // deliver puts the message straight into the mailbox without an SMTP exchange;
            // ServerSetupTest.SMTP only serves to build the message.
            ann.deliver(GreenMailUtil.createTextEmail("ann@localhost", "bob@localhost", subject, "body of " + subject,
                    ServerSetupTest.SMTP));
        }
        assertEquals("", imap.Connect("127.0.0.1", mail.getImap().getPort(), "ann", "secret"));
    }

    @AfterEach
    void stop() {
        assertEquals("", imap.Disconnect());
        mail.stop();
    }

    @Test
    void listSelectSearchRetrieveDelete() {
        assertEquals("", imap.CreateMailbox("Work"));
        assertEquals("", imap.ListMailboxes());
        assertTrue(imap.m_mailboxesSet.containsAll(List.of("INBOX", "Work")), imap.m_mailboxesSet.toString());

        assertEquals("", imap.GetMessageCount("INBOX"));
        // m_sText is a protocol trace with " | " between parts, so the SELECT command and its "* 2
        // EXISTS" reply can be found in it.
        assertTrue(imap.m_sText.contains(" SELECT \"INBOX\" | ") && imap.m_sText.contains(" | * 2 EXISTS | "), imap.m_sText);
        assertEquals("", imap.Search("INBOX", "SUBJECT second"));
        // Message numbers come back as strings; "second" was delivered second, so it is number 2.
        assertEquals(List.of("2"), imap.m_messageSet);

        assertEquals("", imap.Retrieve("INBOX", "1:2"));
        assertEquals(List.of("1", "2"), imap.m_messageSet);
        assertEquals(2, imap.m_wlSource.size());
        String second = imap.m_wlSource.get(1);
        assertTrue(second.contains("Subject: second\r\n"), second);
        assertTrue(second.contains("\r\n\r\nbody of second"), second);
        assertFalse(second.contains("first"), second);
        // The data size counts at least every character of the fetched source.
        assertTrue(imap.m_nDataSize >= second.length());

        assertEquals("", imap.Delete("INBOX", "1"));
        assertEquals("", imap.Search("INBOX", "ALL"));
        // Only number 1 remains, so Delete removed the message for good and the old number 2 moved
        // down to 1.
        assertEquals(List.of("1"), imap.m_messageSet);
        assertEquals("", imap.Retrieve("INBOX", "1"));
        assertTrue(imap.m_wlSource.get(0).contains("body of second"));
    }

    @Test
    void theClosingLineOfAFetchIsNoResponse() {
        String codes = imap.m_sCommandResponse;
        // A lone ")" that closes a FETCH response must leave the collected codes unchanged.
        imap.m_Notifier.PITrail(new ImapPITrailEvent(1, ")"));
        assertEquals(codes, imap.m_sCommandResponse);
    }

    @Test
    void unknownMailboxIsAnError() {
        String error = imap.GetMessageCount("Nowhere");
        // The server's NO reply comes back as the error text.
        assertTrue(error.startsWith("NO"), error);
    }
}
