/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** A protocol line: direction 0 sent, 1 a server reply line. */
public class ImapPITrailEvent {
    public int direction;
    public String message;

    public ImapPITrailEvent(int direction, String message) {
        this.direction = direction;
        this.message = message;
    }
}
