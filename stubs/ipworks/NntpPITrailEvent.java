/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** A protocol line: direction 0 sent, 1 a server reply. */
public class NntpPITrailEvent {
    public int direction;
    public String message;

    public NntpPITrailEvent(int direction, String message) {
        this.direction = direction;
        this.message = message;
    }
}
