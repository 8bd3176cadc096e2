/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** One listing entry; dirEntry is the raw line. */
public class FtpDirListEvent {
    public String dirEntry;
    public String fileName;
    public long fileSize;
    public String fileTime;
    public boolean isDir;

    public FtpDirListEvent(String dirEntry, String fileName, long fileSize, String fileTime, boolean isDir) {
        this.dirEntry = dirEntry;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileTime = fileTime;
        this.isDir = isDir;
    }
}
