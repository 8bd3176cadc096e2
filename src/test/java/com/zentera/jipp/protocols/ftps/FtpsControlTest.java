package com.zentera.jipp.protocols.ftps;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.jipp.protocols.ftp.FtpTestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpsControlTest {

    @TempDir
    Path dir;

    @Test
    void logonListAndDownloadOverExplicitTls() throws Exception {
        try (FtpTestServer server = new FtpTestServer(dir, true)) {
            Files.writeString(server.home.resolve("s.txt"), "secret data");
            FtpsControl ftps = new FtpsControl();
            assertEquals("", ftps.Logon("127.0.0.1", server.port, "tester", "secret", true));
            // mode 2: AUTH TLS on the plain port, then the data channel protected
            assertTrue(ftps.m_sText.contains("AUTH TLS") && ftps.m_sText.contains("PROT P"), ftps.m_sText);
            assertEquals("", ftps.Dir(""));
            assertArrayEquals(new String[] {"s.txt"}, ftps.getFilenamesFromDirEntries());
            Path local = dir.resolve("s.txt");
            assertEquals("", ftps.DownloadFile("s.txt", local.toString(), 0, 0));
            assertEquals("secret data", Files.readString(local));
            assertEquals("", ftps.Logoff());
        }
    }
}
