/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Not fired by this stand-in: connected and disconnected are. */
public class LdapConnectionStatusEvent extends java.util.EventObject {
    public String description;

    public LdapConnectionStatusEvent(Object source, String description) {
        super(source);
        this.description = description;
    }
}
