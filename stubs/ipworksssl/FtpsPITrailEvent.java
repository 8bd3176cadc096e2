/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

/** 0 a command sent, 1 a reply received (the whole reply). */
public class FtpsPITrailEvent {
    public int direction;
    public String message;

    public FtpsPITrailEvent(int direction, String message) {
        this.direction = direction;
        this.message = message;
    }
}
