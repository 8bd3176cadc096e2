/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Whole lines of a fetched article body, the last line break left off. */
public class NntpTransferEvent extends java.util.EventObject {
    public long bytesTransferred;
    public byte[] text;

    public NntpTransferEvent(Object source, long bytesTransferred, byte[] text) {
        super(source);
        this.bytesTransferred = bytesTransferred;
        this.text = text;
    }
}
