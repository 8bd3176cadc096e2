/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

/** Receives the Ftps component's events, on the thread that called the component. */
public interface FtpsEventListener {
    void PITrail(FtpsPITrailEvent e);
    void startTransfer(FtpsStartTransferEvent e);
    void transfer(FtpsTransferEvent e);
    void endTransfer(FtpsEndTransferEvent e);
    void dirList(FtpsDirListEvent e);
    void error(FtpsErrorEvent e);
    void connectionStatus(FtpsConnectionStatusEvent e);
    void SSLServerAuthentication(FtpsSSLServerAuthenticationEvent e);
    void SSLStatus(FtpsSSLStatusEvent e);
}
