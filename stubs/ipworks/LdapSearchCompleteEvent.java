/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** The end of a search (RFC 4511 result code). */
public class LdapSearchCompleteEvent extends java.util.EventObject {
    public int resultCode;
    public String description;

    public LdapSearchCompleteEvent(Object source, int resultCode, String description) {
        super(source);
        this.resultCode = resultCode;
        this.description = description;
    }
}
