/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** The size of fetched message data. */
public class ImapTransferEvent {
    public long bytesTransferred;

    public ImapTransferEvent(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }
}
