/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class SmtpPITrailEvent {
    public int direction;
    public String message;

    public SmtpPITrailEvent(int direction, String message) {
        this.direction = direction;
        this.message = message;
    }
}
