/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Nntp connected or disconnected. */
public class NntpConnectionStatusEvent {
    public String description;

    public NntpConnectionStatusEvent(String description) {
        this.description = description;
    }
}
