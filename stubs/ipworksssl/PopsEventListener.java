/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public interface PopsEventListener extends java.util.EventListener {

    void connectionStatus(PopsConnectionStatusEvent e);

    void endTransfer(PopsEndTransferEvent e);

    void error(PopsErrorEvent e);

    void header(PopsHeaderEvent e);

    void messageList(PopsMessageListEvent e);

    void PITrail(PopsPITrailEvent e);

    void SSLServerAuthentication(PopsSSLServerAuthenticationEvent e);

    void SSLStatus(PopsSSLStatusEvent e);

    void startTransfer(PopsStartTransferEvent e);

    void transfer(PopsTransferEvent e);
}
