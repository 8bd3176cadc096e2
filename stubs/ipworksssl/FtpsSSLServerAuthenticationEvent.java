/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

/** Accept: the JDK trust managers' verdict on the server's chain; the listener may change it. */
public class FtpsSSLServerAuthenticationEvent {
    public boolean accept;

    public FtpsSSLServerAuthenticationEvent(boolean accept) {
        this.accept = accept;
    }
}
