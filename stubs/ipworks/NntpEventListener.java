/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** What Nntp fires, on the thread of the call that causes it. */
public interface NntpEventListener {
    void connectionStatus(NntpConnectionStatusEvent e);
    void endTransfer(NntpEndTransferEvent e);
    void error(NntpErrorEvent e);
    void groupList(NntpGroupListEvent e);
    void groupOverview(NntpGroupOverviewEvent e);
    void groupSearch(NntpGroupSearchEvent e);
    void header(NntpHeaderEvent e);
    void PITrail(NntpPITrailEvent e);
    void startTransfer(NntpStartTransferEvent e);
    void transfer(NntpTransferEvent e);
}
