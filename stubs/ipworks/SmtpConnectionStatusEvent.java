/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class SmtpConnectionStatusEvent extends java.util.EventObject {
    public String connectionEvent;
    public int statusCode;
    public String description;

    public SmtpConnectionStatusEvent(Object source, String connectionEvent, int statusCode, String description) {
        super(source);
        this.connectionEvent = connectionEvent;
        this.statusCode = statusCode;
        this.description = description;
    }
}
