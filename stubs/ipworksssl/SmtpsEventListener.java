/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public interface SmtpsEventListener extends java.util.EventListener {

    void connectionStatus(SmtpsConnectionStatusEvent e);

    void endTransfer(SmtpsEndTransferEvent e);

    void error(SmtpsErrorEvent e);

    void expand(SmtpsExpandEvent e);

    void PITrail(SmtpsPITrailEvent e);

    void SSLServerAuthentication(SmtpsSSLServerAuthenticationEvent e);

    void SSLStatus(SmtpsSSLStatusEvent e);

    void startTransfer(SmtpsStartTransferEvent e);

    void transfer(SmtpsTransferEvent e);
}
