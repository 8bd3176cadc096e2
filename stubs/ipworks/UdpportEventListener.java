/* Stand-in for the ipworks component library, written from this project's callers only: the listener. */
package ipworks;

public interface UdpportEventListener {
    void dataIn(UdpportDataInEvent event);

    void error(UdpportErrorEvent event);

    void readyToSend(UdpportReadyToSendEvent event);
}
