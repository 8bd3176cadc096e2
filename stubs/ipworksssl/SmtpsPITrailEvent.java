/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class SmtpsPITrailEvent {
    public int direction;
    public String message;

    public SmtpsPITrailEvent(int direction, String message) {
        this.direction = direction;
        this.message = message;
    }
}
