/* Stand-in for the ipworksssl component library, written from this project's callers only: the listener. */
package ipworksssl;

public interface IpportsEventListener {
    void connected(IpportsConnectedEvent event);

    void connectionStatus(IpportsConnectionStatusEvent event);

    void dataIn(IpportsDataInEvent event);

    void disconnected(IpportsDisconnectedEvent event);

    void error(IpportsErrorEvent event);

    void readyToSend(IpportsReadyToSendEvent event);

    void SSLServerAuthentication(IpportsSSLServerAuthenticationEvent event);

    void SSLStatus(IpportsSSLStatusEvent event);
}
