/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class PopsEndTransferEvent extends java.util.EventObject {
    public PopsEndTransferEvent(Object source) {
        super(source);
    }
}
