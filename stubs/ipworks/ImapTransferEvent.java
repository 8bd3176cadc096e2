/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Fetched message data. */
public class ImapTransferEvent extends java.util.EventObject {
    public long bytesTransferred;
    public byte[] text;

    public ImapTransferEvent(Object source, long bytesTransferred, byte[] text) {
        super(source);
        this.bytesTransferred = bytesTransferred;
        this.text = text;
    }
}
