/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** A protocol line: direction 0 sent, 1 a server reply. */
public class NntpPITrailEvent extends java.util.EventObject {
    public int direction;
    public String message;

    public NntpPITrailEvent(Object source, int direction, String message) {
        super(source);
        this.direction = direction;
        this.message = message;
    }
}
