/*
 * Drives FtpsControl against FtpTestServer with TLS. It logs on, lists the home folder, downloads
 * a file and logs off, with an empty string meaning success at each step. A second test feeds
 * server lines straight to the control's notifier to check how reply codes are gathered.
 */
package com.zentera.jipp.protocols.ftps;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.jipp.protocols.ftp.FtpTestServer;

import ipworksssl.FtpsPITrailEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpsControlTest {

    @TempDir
    Path dir;

    @Test
    void logonListAndDownloadOverExplicitTls() throws Exception {
        // try-with-resources stops the server and restores the JVM trust properties even when an
        // assertion fails.
        try (FtpTestServer server = new FtpTestServer(dir, true)) {
            Files.writeString(server.home.resolve("s.txt"), "secret data");
            FtpsControl ftps = new FtpsControl();
            assertEquals("", ftps.Logon("127.0.0.1", server.port, "tester", "secret", true));
            // mode 2: AUTH TLS on the plain port, then the data channel protected
            assertTrue(ftps.m_sText.contains("AUTH TLS") && ftps.m_sText.contains("PROT P"), ftps.m_sText);
            assertEquals("", ftps.Dir(""));
            // The listing holds only the file written above, since the home folder is new for each
            // test.
            assertArrayEquals(new String[] {"s.txt"}, ftps.getFilenamesFromDirEntries());
            Path local = dir.resolve("s.txt");
            assertEquals("", ftps.DownloadFile("s.txt", local.toString(), 0, 0));
            assertEquals("secret data", Files.readString(local));
            assertEquals("", ftps.Logoff());
        }
    }

    @Test
    void aMultiLineReplyGivesOneCode() {
        FtpsControl ftps = new FtpsControl();
        // line by line, blank and short lines too, and as one message
        for (String reply : new String[] {"220-Welcome", "", " to us", "220 Ready", "331 Password", "230-Hi\r\n\r\n230 In"}) {
            // Continuation lines ("220-"), blank lines and lines with no code add nothing. Each
            // final "NNN " line adds its code, joined with "|". The last event carries a whole
            // multi-line reply in one message and still adds 230 only once.
            ftps.m_Notifier.PITrail(new FtpsPITrailEvent(1, reply));
        }
        assertEquals("220|331|230", ftps.m_sCommandResponse);
    }
}
