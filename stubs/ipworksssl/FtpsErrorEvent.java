/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

/** A 4xx or 5xx reply: its code and text. */
public class FtpsErrorEvent {
    public int errorCode;
    public String description;

    public FtpsErrorEvent(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }
}
