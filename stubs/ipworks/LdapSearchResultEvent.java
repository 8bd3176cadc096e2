/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** One entry of a search; the Attr properties describe it while this runs. */
public class LdapSearchResultEvent {
    public String DN;

    public LdapSearchResultEvent(String DN) {
        this.DN = DN;
    }
}
