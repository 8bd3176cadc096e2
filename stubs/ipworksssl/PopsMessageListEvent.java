/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class PopsMessageListEvent extends java.util.EventObject {
    public int messageNumber;
    public String messageUID;
    public int messageSize;

    public PopsMessageListEvent(Object source, int messageNumber, String messageUID, int messageSize) {
        super(source);
        this.messageNumber = messageNumber;
        this.messageUID = messageUID;
        this.messageSize = messageSize;
    }
}
