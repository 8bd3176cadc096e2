/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Receives the Ftp component's events, on the thread that called the component. */
public interface FtpEventListener {
    void PITrail(FtpPITrailEvent e);
    void startTransfer(FtpStartTransferEvent e);
    void transfer(FtpTransferEvent e);
    void endTransfer(FtpEndTransferEvent e);
    void dirList(FtpDirListEvent e);
    void error(FtpErrorEvent e);
    void connectionStatus(FtpConnectionStatusEvent e);
}
