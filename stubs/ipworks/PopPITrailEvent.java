/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class PopPITrailEvent extends java.util.EventObject {
    public int direction;
    public String message;

    public PopPITrailEvent(Object source, int direction, String message) {
        super(source);
        this.direction = direction;
        this.message = message;
    }
}
