/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Whole lines of a fetched article body, the last line break left off. */
public class NntpTransferEvent {
    public long bytesTransferred;
    public byte[] text;

    public NntpTransferEvent(long bytesTransferred, byte[] text) {
        this.bytesTransferred = bytesTransferred;
        this.text = text;
    }
}
