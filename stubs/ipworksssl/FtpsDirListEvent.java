/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

/** One listing entry; dirEntry is the raw line. */
public class FtpsDirListEvent {
    public String dirEntry;
    public String fileName;
    public long fileSize;
    public String fileTime;
    public boolean isDir;

    public FtpsDirListEvent(String dirEntry, String fileName, long fileSize, String fileTime, boolean isDir) {
        this.dirEntry = dirEntry;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileTime = fileTime;
        this.isDir = isDir;
    }
}
