/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * A TCP client connection; the connection itself, its events and threads are
 * StreamComponent's. The firewall values are kept and returned as set: no
 * proxy is reached from here.
 */
package ipworks;

import java.util.TooManyListenersException;

public class Ipport extends StreamComponent<IpportEventListener, IPWorksException> {

    public void addIpportEventListener(IpportEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    protected IPWorksException error(String message, Throwable cause) {
        return new IPWorksException(message, cause);
    }

    protected void fireConnectionStatus(String description) {
        if (listener != null) {
            listener.connectionStatus(new IpportConnectionStatusEvent(description));
        }
    }

    protected void fireConnected(int statusCode, String description) {
        if (listener != null) {
            listener.connected(new IpportConnectedEvent(statusCode, description));
        }
    }

    protected void fireReadyToSend() {
        if (listener != null) {
            listener.readyToSend(new IpportReadyToSendEvent());
        }
    }

    protected void fireError() {
        if (listener != null) {
            listener.error(new IpportErrorEvent());
        }
    }

    protected void fireDisconnected(int statusCode) {
        if (listener != null) {
            listener.disconnected(new IpportDisconnectedEvent(statusCode));
        }
    }

    protected void received(byte[] data) {
        if (listener != null) {
            listener.dataIn(new IpportDataInEvent(data));
        }
    }
}
