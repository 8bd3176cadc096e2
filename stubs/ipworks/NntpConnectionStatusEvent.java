/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Nntp connected or disconnected. */
public class NntpConnectionStatusEvent {
    public String description;

    public NntpConnectionStatusEvent(String description) {
        this.description = description;
    }
}
