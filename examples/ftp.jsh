// The script host's part against an FTP server on this machine (README, "FTP and FTPS controls"):
// Logon, Dir, UploadFile, DownloadFile of the same file, DeleteFile, Logoff.
// FTP_HOST, FTP_PORT, FTP_USER and FTP_PASS choose the server (default 127.0.0.1:2121, ftpuser/ftppass).
import com.zentera.jipp.protocols.ftp.FtpControl;
import java.nio.file.*;

String env(String name, String dflt) { String v = System.getenv(name); return v == null ? dflt : v; }
FtpControl ftp = new FtpControl();
void show(String step, String result) {
    System.out.println(step + ": " + (result.isEmpty() ? "ok" : result) + "  replies " + ftp.m_sCommandResponse);
}

Path local = Files.writeString(Files.createTempFile("ftp-example", ".txt"), "Hello over FTP\n".repeat(100));
Path back = Paths.get(local + ".back");
show("Logon", ftp.Logon(env("FTP_HOST", "127.0.0.1"), Integer.parseInt(env("FTP_PORT", "2121")),
        env("FTP_USER", "ftpuser"), env("FTP_PASS", "ftppass"), true));
show("UploadFile", ftp.UploadFile(local.toString(), "example.txt", 0, 0));
show("Dir", ftp.Dir(""));
for (FtpControl.DirEntry e : ftp.m_dirList)
    System.out.println("  " + (e.isDir ? "dir  " : "file ") + e.fileName + " " + e.fileSize + " " + e.fileTime);
show("DownloadFile", ftp.DownloadFile("example.txt", back.toString(), 0, 0));
System.out.println("  same bytes back: " + Arrays.equals(Files.readAllBytes(local), Files.readAllBytes(back)));
show("DeleteFile", ftp.DeleteFile("example.txt"));
show("Logoff", ftp.Logoff());
Files.delete(local);
Files.delete(back);
/exit
