/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** The end of a search (RFC 4511 result code). */
public class LdapSearchCompleteEvent {
    public int resultCode;
    public String description;

    public LdapSearchCompleteEvent(int resultCode, String description) {
        this.resultCode = resultCode;
        this.description = description;
    }
}
