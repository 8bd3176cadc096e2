/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

/** The bytes of this chunk and their count. */
public class FtpsTransferEvent {
    public long bytesTransferred;
    public byte[] text;

    public FtpsTransferEvent(long bytesTransferred, byte[] text) {
        this.bytesTransferred = bytesTransferred;
        this.text = text;
    }
}
