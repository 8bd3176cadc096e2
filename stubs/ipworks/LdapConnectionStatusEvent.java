/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Not fired by this stand-in: connected and disconnected are. */
public class LdapConnectionStatusEvent {
    public String description;
}
