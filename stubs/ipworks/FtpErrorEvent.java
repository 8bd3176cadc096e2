/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** A 4xx or 5xx reply: its code and text. */
public class FtpErrorEvent {
    public int errorCode;
    public String description;

    public FtpErrorEvent(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }
}
