/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class PopTransferEvent {
    public long bytesTransferred;
    public byte[] text;

    public PopTransferEvent(long bytesTransferred, byte[] text) {
        this.bytesTransferred = bytesTransferred;
        this.text = text;
    }
}
