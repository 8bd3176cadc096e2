/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** The outcome of bind, add, delete, modify or compare (RFC 4511 result code). */
public class LdapResultEvent {
    public int resultCode;
    public String description;

    public LdapResultEvent(int resultCode, String description) {
        this.resultCode = resultCode;
        this.description = description;
    }
}
