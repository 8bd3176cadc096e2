/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Fetched message data. */
public class ImapTransferEvent {
    public long bytesTransferred;
    public byte[] text;

    public ImapTransferEvent(long bytesTransferred, byte[] text) {
        this.bytesTransferred = bytesTransferred;
        this.text = text;
    }
}
