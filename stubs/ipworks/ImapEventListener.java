/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** What Imap fires, on the thread of the call that causes it. */
public interface ImapEventListener {
    void connectionStatus(ImapConnectionStatusEvent e);
    void endTransfer(ImapEndTransferEvent e);
    void error(ImapErrorEvent e);
    void mailboxACL(ImapMailboxACLEvent e);
    void mailboxList(ImapMailboxListEvent e);
    void messageInfo(ImapMessageInfoEvent e);
    void messagePart(ImapMessagePartEvent e);
    void PITrail(ImapPITrailEvent e);
    void startTransfer(ImapStartTransferEvent e);
    void transfer(ImapTransferEvent e);
}
