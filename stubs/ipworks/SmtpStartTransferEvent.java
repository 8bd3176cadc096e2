/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class SmtpStartTransferEvent extends java.util.EventObject {
    public SmtpStartTransferEvent(Object source) {
        super(source);
    }
}
