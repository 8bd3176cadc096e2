/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class SmtpsTransferEvent extends java.util.EventObject {
    public long bytesTransferred;
    public byte[] text;

    public SmtpsTransferEvent(Object source, long bytesTransferred, byte[] text) {
        super(source);
        this.bytesTransferred = bytesTransferred;
        this.text = text;
    }
}
