/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** The bytes of this chunk and their count. */
public class FtpTransferEvent {
    public long bytesTransferred;
    public byte[] text;

    public FtpTransferEvent(long bytesTransferred, byte[] text) {
        this.bytesTransferred = bytesTransferred;
        this.text = text;
    }
}
