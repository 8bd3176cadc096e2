/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** The outcome of bind, add, delete, modify or compare (RFC 4511 result code). */
public class LdapResultEvent extends java.util.EventObject {
    public int resultCode;
    public String description;

    public LdapResultEvent(Object source, int resultCode, String description) {
        super(source);
        this.resultCode = resultCode;
        this.description = description;
    }
}
