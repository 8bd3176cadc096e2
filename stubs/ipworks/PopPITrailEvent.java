/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class PopPITrailEvent {
    public int direction;
    public String message;

    public PopPITrailEvent(int direction, String message) {
        this.direction = direction;
        this.message = message;
    }
}
