/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** 0 a command sent, 1 a reply received (the whole reply). */
public class FtpPITrailEvent {
    public int direction;
    public String message;

    public FtpPITrailEvent(int direction, String message) {
        this.direction = direction;
        this.message = message;
    }
}
