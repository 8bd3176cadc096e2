/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class SmtpsSSLStatusEvent extends java.util.EventObject {
    public String message;

    public SmtpsSSLStatusEvent(Object source, String message) {
        super(source);
        this.message = message;
    }
}
