/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Ldap opened its connection. */
public class LdapConnectedEvent extends java.util.EventObject {
    public String description;

    public LdapConnectedEvent(Object source, String description) {
        super(source);
        this.description = description;
    }
}
