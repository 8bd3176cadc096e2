/*
 * Checks that FtpEventListenerImpl, registered on an IPWorks Ftp client, collects the entries of a
 * long directory listing from a local test server. The test looks at each entry's directory flag,
 * its name and its size.
 */
package com.zentera.aws.ftp;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.jipp.protocols.ftp.FtpTestServer;

import ipworks.FtpDirListEvent;
import ipworks.Ftp;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpEventListenerImplTest {

    @TempDir
    Path dir;

    @Test
    void collectsListing() throws Exception {
        // The server is closed by try-with-resources even when an assertion fails.
        try (FtpTestServer server = new FtpTestServer(dir, false)) {
            // The file holds 8 bytes, the size expected from its listing entry further down.
            Files.writeString(server.home.resolve("x.log"), "12345678");
            Files.createDirectory(server.home.resolve("logs"));
            FtpEventListenerImpl listener = new FtpEventListenerImpl("127.0.0.1");
            Ftp ftp = new Ftp();
            ftp.addFtpEventListener(listener);
            ftp.setRemoteHost("127.0.0.1");
            ftp.setRemotePort(server.port);
            ftp.setUser("tester");
            ftp.setPassword("secret");
            ftp.logon();
            ftp.setPassive(true);
            // Before any listing has arrived, the list is null rather than empty.
            assertNull(listener.getFileList());
            ftp.listDirectoryLong();
            ftp.logoff();
            assertEquals(2, listener.getFileList().size());
            // The entries are picked out by isDir rather than by position, so the order of the
            // listing does not matter.
            FtpDirListEvent logs = listener.getFileList().stream().filter(e -> e.isDir).findFirst().get();
            FtpDirListEvent x = listener.getFileList().stream().filter(e -> !e.isDir).findFirst().get();
            assertEquals("logs", logs.fileName);
            assertEquals("x.log", x.fileName);
            assertEquals(8, x.fileSize);
        }
    }
}
