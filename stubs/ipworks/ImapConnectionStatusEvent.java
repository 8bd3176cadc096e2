/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Imap connected or disconnected. */
public class ImapConnectionStatusEvent extends java.util.EventObject {
    public String description;

    public ImapConnectionStatusEvent(Object source, String description) {
        super(source);
        this.description = description;
    }
}
