/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class SmtpTransferEvent extends java.util.EventObject {
    public long bytesTransferred;
    public byte[] text;

    public SmtpTransferEvent(Object source, long bytesTransferred, byte[] text) {
        super(source);
        this.bytesTransferred = bytesTransferred;
        this.text = text;
    }
}
