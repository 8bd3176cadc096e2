/*
 * Drives FtpControl against one FtpTestServer that all tests in the class share, started once
 * before them and closed after them. FtpControl's methods return an empty string on success and
 * the server's reply text otherwise. Each test logs on itself, and the after-each hook logs off
 * and expects an empty result there too. After the calls, the tests read the public fields holding
 * the reply codes, the listing entries, the transferred text and the byte count.
 */
package com.zentera.jipp.protocols.ftp;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.jipp.util.Utilities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpControlTest {

    /**
     * Static so the same directory serves the one-time server start and every test; files persist
     * between tests, so each test uses names of its own.
     */
    @TempDir
    static Path dir;
    static FtpTestServer server;
    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh FtpControl.
     */
    final FtpControl ftp = new FtpControl();

    @BeforeAll
    static void start() throws Exception {
        server = new FtpTestServer(dir, false);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @AfterEach
    void logoff() {
        assertEquals("", ftp.Logoff());
    }

    private void logon(boolean passive) {
        // Tests choose the mode: listing, append and directory work run passive, and upload and
        // download run active.
        assertEquals("", ftp.Logon("127.0.0.1", server.port, "tester", "secret", passive));
    }

    @Test
    void logonAndLongListing() throws Exception {
        // Creates list/sub and, as the sibling of sub, list/a.txt holding 5 bytes.
        Files.writeString(Files.createDirectories(server.home.resolve("list/sub")).resolveSibling("a.txt"), "hello");
        logon(true);
        // The reply codes of the logon are joined by "|": the greeting, then the user reply asking
        // for a password, then the logged-in reply.
        assertEquals("220|331|230", ftp.m_sCommandResponse);
        assertEquals("", ftp.Dir("list"));
        assertEquals(2, ftp.m_dirList.size());
        // The listing holds sub and a.txt, but only the file's name is returned here.
        assertArrayEquals(new String[] {"a.txt"}, ftp.getFilenamesFromDirEntries());
        FtpControl.DirEntry a = ftp.m_dirList.stream().filter(e -> !e.isDir).findFirst().get();
        assertEquals(5, a.fileSize);
        // fileAttributes keeps the whole raw listing line, and m_sDataText holds that same line
        // ended by CRLF.
        assertTrue(a.fileAttributes.endsWith(" a.txt") && ftp.m_sDataText.contains(a.fileAttributes + "\r\n"));
        assertTrue(a.fileTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"), a.fileTime);
    }

    @Test
    void uploadDownloadAndTail() throws Exception {
        // Uses 30,000 bytes of data.
        byte[] data = "0123456789".repeat(3000).getBytes();
        Path local = Files.write(dir.resolve("up.bin"), data);
        Path back = dir.resolve("back.bin");
        logon(false);
        assertEquals("", ftp.UploadFile(local.toString(), "same.bin", 0, 0));
        assertEquals(data.length, ftp.m_nDataSize);
        assertEquals("", ftp.DownloadFile("same.bin", back.toString(), 0, 0));
        assertArrayEquals(data, Files.readAllBytes(back));
        // from a start offset only the tail comes, written after the head the local file holds
        Files.write(back, Arrays.copyOf(data, 7));
        // The third argument is a start offset: the local file keeps its first 7 bytes, and the
        // 29,993 bytes from offset 7 are written after them, so the result equals the full data.
        assertEquals("", ftp.DownloadFile("same.bin", back.toString(), 7, 0));
        assertEquals(new String(data).substring(7), ftp.m_sDataText);
        assertArrayEquals(data, Files.readAllBytes(back));
    }

    @Test
    void append() throws Exception {
        logon(true);
        assertEquals("", ftp.UploadFile(Files.writeString(dir.resolve("1.txt"), "abc").toString(), "app.txt", 0, 0));
        assertEquals("", ftp.AppendFile(Files.writeString(dir.resolve("2.txt"), "def").toString(), "app.txt", 0, 0));
        // The appended text follows the uploaded text in the server's file.
        assertEquals("abcdef", Files.readString(server.home.resolve("app.txt")));
    }

    @Test
    void directoriesAndFiles() throws Exception {
        logon(true);
        assertEquals("", ftp.MakeDir("d1"));
        assertEquals("", ftp.ChangeDir("d1"));
        // After CWD, the current path is the server-side path "/d1".
        assertEquals("/d1", ftp.getCurrentPath());
        Files.writeString(server.home.resolve("d1/f.txt"), "x");
        assertEquals("", ftp.Rename("f.txt", "g.txt"));
        assertTrue(Files.exists(server.home.resolve("d1/g.txt")));
        assertEquals("", ftp.DeleteFile("g.txt"));
        String gone = ftp.DeleteFile("g.txt");
        assertTrue(gone.startsWith("450 "), gone); // a 4xx reply throws too
        assertEquals("", ftp.ChangeDir("/"));
        assertEquals("", ftp.RemoveDir("d1"));
        assertFalse(Files.exists(server.home.resolve("d1")));
    }

    @Test
    void refusedCommandGivesReply() {
        logon(true);
        String reply = ftp.SendCommand("XYZZY now");
        // The reply splits into a code and a text; the code matches m_sCommandResponse and starts
        // with 5, and the text is not empty.
        String[] err = Utilities.parseError(reply, "", true);
        assertEquals(ftp.m_sCommandResponse, err[0]);
        assertTrue(err[0].startsWith("5") && err[1].length() > 1, reply);
    }

    @Test
    void wrongPasswordGivesServerMessage() {
        // The logon fails with 530, and the after-each Logoff still has to return an empty string.
        String msg = ftp.Logon("127.0.0.1", server.port, "tester", "wrong", true);
        assertTrue(msg.startsWith("530 "), msg);
    }
}
