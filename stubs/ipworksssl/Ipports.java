/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * A TCP client connection under TLS, which it always starts at connect (no
 * other start mode is asked for by our code). The connection itself, its
 * events and threads are StreamComponent's. During the handshake
 * SSLServerAuthentication fires with accept set to whether the JVM's default
 * trust store trusts the server's chain (javax.net.ssl.trustStore); the
 * listener may change it, and a false accept fails the connect. The server's
 * host name is not checked. The firewall values are kept and returned as
 * set: no proxy is reached from here.
 */
package ipworksssl;

import ipworks.StreamComponent;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.TooManyListenersException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class Ipports extends StreamComponent<IpportsEventListener, IPWorksSSLException> {

    public void addIpportsEventListener(IpportsEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    protected IPWorksSSLException error(String message, Throwable cause) {
        return new IPWorksSSLException(message, cause);
    }

    protected void fireConnectionStatus(String description) {
        if (listener != null) {
            listener.connectionStatus(new IpportsConnectionStatusEvent(description));
        }
    }

    protected void fireConnected(int statusCode, String description) {
        if (listener != null) {
            listener.connected(new IpportsConnectedEvent(statusCode, description));
        }
    }

    protected void fireReadyToSend() {
        if (listener != null) {
            listener.readyToSend(new IpportsReadyToSendEvent());
        }
    }

    protected void fireError() {
        if (listener != null) {
            listener.error(new IpportsErrorEvent());
        }
    }

    protected void fireDisconnected(int statusCode) {
        if (listener != null) {
            listener.disconnected(new IpportsDisconnectedEvent(statusCode));
        }
    }

    protected void received(byte[] data) {
        if (listener != null) {
            listener.dataIn(new IpportsDataInEvent(data));
        }
    }

    protected Socket open() throws Exception {
        Socket plain = super.open();
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new ServerTrust() {
                boolean decide(X509Certificate cert, boolean accept) {
                    IpportsSSLServerAuthenticationEvent event = new IpportsSSLServerAuthenticationEvent(accept);
                    if (listener != null) {
                        listener.SSLServerAuthentication(event);
                    }
                    return event.accept;
                }
            }}, null);
            SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(plain, remoteHost, remotePort, true);
            s.startHandshake();
            if (listener != null) {
                listener.SSLStatus(new IpportsSSLStatusEvent());
            }
            return s;
        } catch (Exception e) {
            plain.close();
            throw e;
        }
    }
}
