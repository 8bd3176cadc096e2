/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class PopEndTransferEvent extends java.util.EventObject {
    public PopEndTransferEvent(Object source) {
        super(source);
    }
}
