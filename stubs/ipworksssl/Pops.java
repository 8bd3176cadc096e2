/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * POP3 over implicit TLS (port 995 by default); the POP3 work is in
 * ipworks.PopBase, the certificate check in ServerTrust.
 */
package ipworksssl;

import ipworks.PopBase;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.TooManyListenersException;

import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3SClient;

public class Pops extends PopBase<PopsEventListener, IPWorksSSLException> {

    public Pops() {
        super(995);
    }

    public void addPopsEventListener(PopsEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    protected IPWorksSSLException error(String message, Throwable cause) {
        return new IPWorksSSLException(message, cause);
    }

    protected POP3Client newClient() throws Exception {
        POP3SClient client = new POP3SClient(true);
        client.setTrustManager(new ServerTrust() {
            boolean decide(X509Certificate cert, boolean accept, String status) throws CertificateException {
                if (listener == null) {
                    return accept;
                }
                PopsSSLServerAuthenticationEvent e = new PopsSSLServerAuthenticationEvent(Pops.this, cert.getEncoded(),
                        cert.getSubjectX500Principal().getName(), cert.getIssuerX500Principal().getName(), status, accept);
                listener.SSLServerAuthentication(e);
                listener.SSLStatus(new PopsSSLStatusEvent(Pops.this, (e.accept ? "accepted: " : "rejected: ") + status));
                return e.accept;
            }
        });
        return client;
    }

    protected void firePITrail(int direction, String message) {
        if (listener != null) {
            listener.PITrail(new PopsPITrailEvent(this, direction, message));
        }
    }

    protected void fireStartTransfer() {
        if (listener != null) {
            listener.startTransfer(new PopsStartTransferEvent(this));
        }
    }

    protected void fireTransfer(long bytesTransferred, byte[] text) {
        if (listener != null) {
            listener.transfer(new PopsTransferEvent(this, bytesTransferred, text));
        }
    }

    protected void fireEndTransfer() {
        if (listener != null) {
            listener.endTransfer(new PopsEndTransferEvent(this));
        }
    }

    protected void fireHeader(String field, String value) {
        if (listener != null) {
            listener.header(new PopsHeaderEvent(this, field, value));
        }
    }

    protected void fireMessageList(int messageNumber, String messageUID, int messageSize) {
        if (listener != null) {
            listener.messageList(new PopsMessageListEvent(this, messageNumber, messageUID, messageSize));
        }
    }

    protected void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
        if (listener != null) {
            listener.connectionStatus(new PopsConnectionStatusEvent(this, connectionEvent, statusCode, description));
        }
    }
}
