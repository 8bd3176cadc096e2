/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class PopsStartTransferEvent extends java.util.EventObject {
    public PopsStartTransferEvent(Object source) {
        super(source);
    }
}
