/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Imap connected or disconnected. */
public class ImapConnectionStatusEvent {
    public String description;

    public ImapConnectionStatusEvent(String description) {
        this.description = description;
    }
}
