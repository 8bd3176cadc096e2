/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Ldap opened its connection. */
public class LdapConnectedEvent {
    public String description;

    public LdapConnectedEvent(String description) {
        this.description = description;
    }
}
