/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** One message of a SEARCH or fetchMessageInfo; messageId is its sequence number. */
public class ImapMessageInfoEvent {
    public String messageId;
    public String subject;
    public String messageDate;
    public String from;

    public ImapMessageInfoEvent(String messageId, String subject, String messageDate, String from) {
        this.messageId = messageId;
        this.subject = subject;
        this.messageDate = messageDate;
        this.from = from;
    }
}
