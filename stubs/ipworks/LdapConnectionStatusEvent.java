/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Not fired by this stand-in: connected and disconnected are. */
public class LdapConnectionStatusEvent {
    public String description;

    public LdapConnectionStatusEvent(String description) {
        this.description = description;
    }
}
