/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class SmtpEndTransferEvent extends java.util.EventObject {
    public SmtpEndTransferEvent(Object source) {
        super(source);
    }
}
