/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class PopsPITrailEvent extends java.util.EventObject {
    public int direction;
    public String message;

    public PopsPITrailEvent(Object source, int direction, String message) {
        super(source);
        this.direction = direction;
        this.message = message;
    }
}
