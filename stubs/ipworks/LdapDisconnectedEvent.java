/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Ldap closed its connection. */
public class LdapDisconnectedEvent extends java.util.EventObject {
    public String description;

    public LdapDisconnectedEvent(Object source, String description) {
        super(source);
        this.description = description;
    }
}
