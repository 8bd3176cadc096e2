/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Ldap closed its connection. */
public class LdapDisconnectedEvent {
    public String description;

    public LdapDisconnectedEvent(String description) {
        this.description = description;
    }
}
