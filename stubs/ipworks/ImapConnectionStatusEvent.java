/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Imap connected or disconnected. */
public class ImapConnectionStatusEvent {
    public String description;

    public ImapConnectionStatusEvent(String description) {
        this.description = description;
    }
}
