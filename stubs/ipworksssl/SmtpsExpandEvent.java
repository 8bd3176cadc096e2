/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class SmtpsExpandEvent extends java.util.EventObject {
    public String address;

    public SmtpsExpandEvent(Object source, String address) {
        super(source);
        this.address = address;
    }
}
