/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class SmtpErrorEvent extends java.util.EventObject {
    public int errorCode;
    public String description;

    public SmtpErrorEvent(Object source, int errorCode, String description) {
        super(source);
        this.errorCode = errorCode;
        this.description = description;
    }
}
