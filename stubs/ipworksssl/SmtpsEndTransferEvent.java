/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class SmtpsEndTransferEvent extends java.util.EventObject {
    public SmtpsEndTransferEvent(Object source) {
        super(source);
    }
}
