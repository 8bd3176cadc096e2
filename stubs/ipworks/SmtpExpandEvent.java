/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class SmtpExpandEvent extends java.util.EventObject {
    public String address;

    public SmtpExpandEvent(Object source, String address) {
        super(source);
        this.address = address;
    }
}
