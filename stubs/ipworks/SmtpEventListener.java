/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public interface SmtpEventListener extends java.util.EventListener {

    void connectionStatus(SmtpConnectionStatusEvent e);

    void endTransfer(SmtpEndTransferEvent e);

    void error(SmtpErrorEvent e);

    void expand(SmtpExpandEvent e);

    void PITrail(SmtpPITrailEvent e);

    void startTransfer(SmtpStartTransferEvent e);

    void transfer(SmtpTransferEvent e);
}
