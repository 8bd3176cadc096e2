/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** One entry of a search; the Attr properties describe it while this runs. */
public class LdapSearchResultEvent extends java.util.EventObject {
    public String DN;

    public LdapSearchResultEvent(Object source, String DN) {
        super(source);
        this.DN = DN;
    }
}
