/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Ldap closed its connection. */
public class LdapDisconnectedEvent {
    public String description;

    public LdapDisconnectedEvent(String description) {
        this.description = description;
    }
}
