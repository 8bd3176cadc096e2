/* Stand-in for the ipworks component library, written from this project's callers only: the listener. */
package ipworks;

public interface IpportEventListener {
    void connected(IpportConnectedEvent event);

    void connectionStatus(IpportConnectionStatusEvent event);

    void dataIn(IpportDataInEvent event);

    void disconnected(IpportDisconnectedEvent event);

    void error(IpportErrorEvent event);

    void readyToSend(IpportReadyToSendEvent event);
}
