/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Ldap opened its connection. */
public class LdapConnectedEvent {
    public String description;

    public LdapConnectedEvent(String description) {
        this.description = description;
    }
}
