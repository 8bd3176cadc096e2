/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class SmtpsStartTransferEvent extends java.util.EventObject {
    public SmtpsStartTransferEvent(Object source) {
        super(source);
    }
}
