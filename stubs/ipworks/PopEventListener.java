/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public interface PopEventListener extends java.util.EventListener {

    void connectionStatus(PopConnectionStatusEvent e);

    void endTransfer(PopEndTransferEvent e);

    void error(PopErrorEvent e);

    void header(PopHeaderEvent e);

    void messageList(PopMessageListEvent e);

    void PITrail(PopPITrailEvent e);

    void startTransfer(PopStartTransferEvent e);

    void transfer(PopTransferEvent e);
}
