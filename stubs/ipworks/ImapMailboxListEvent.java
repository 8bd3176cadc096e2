/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** One mailbox of a LIST or LSUB reply. */
public class ImapMailboxListEvent {
    public String mailbox;

    public ImapMailboxListEvent(String mailbox) {
        this.mailbox = mailbox;
    }
}
