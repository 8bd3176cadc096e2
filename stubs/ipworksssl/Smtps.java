/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * SMTP over implicit TLS (port 465 by default); the SMTP work is in
 * ipworks.SmtpBase, the certificate check in ServerTrust.
 */
package ipworksssl;

import ipworks.SmtpBase;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.TooManyListenersException;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPSClient;

public class Smtps extends SmtpBase<SmtpsEventListener, IPWorksSSLException> {

    public Smtps() {
        super(465);
    }

    public void addSmtpsEventListener(SmtpsEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    protected IPWorksSSLException error(String message, Throwable cause) {
        return new IPWorksSSLException(message, cause);
    }

    protected SMTPClient newClient(boolean auth, String charset) throws Exception {
        SMTPSClient client = auth ? new AuthenticatingSMTPClient("TLS", true, charset) : new SMTPSClient("TLS", true, charset);
        client.setTrustManager(new ServerTrust() {
            boolean decide(X509Certificate cert, boolean accept, String status) throws CertificateException {
                if (listener == null) {
                    return accept;
                }
                SmtpsSSLServerAuthenticationEvent e = new SmtpsSSLServerAuthenticationEvent(Smtps.this, cert.getEncoded(),
                        cert.getSubjectX500Principal().getName(), cert.getIssuerX500Principal().getName(), status, accept);
                listener.SSLServerAuthentication(e);
                listener.SSLStatus(new SmtpsSSLStatusEvent(Smtps.this, (e.accept ? "accepted: " : "rejected: ") + status));
                return e.accept;
            }
        });
        return client;
    }

    protected void firePITrail(int direction, String message) {
        if (listener != null) {
            listener.PITrail(new SmtpsPITrailEvent(this, direction, message));
        }
    }

    protected void fireStartTransfer() {
        if (listener != null) {
            listener.startTransfer(new SmtpsStartTransferEvent(this));
        }
    }

    protected void fireTransfer(long bytesTransferred, byte[] text) {
        if (listener != null) {
            listener.transfer(new SmtpsTransferEvent(this, bytesTransferred, text));
        }
    }

    protected void fireEndTransfer() {
        if (listener != null) {
            listener.endTransfer(new SmtpsEndTransferEvent(this));
        }
    }

    protected void fireExpand(String address) {
        if (listener != null) {
            listener.expand(new SmtpsExpandEvent(this, address));
        }
    }

    protected void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
        if (listener != null) {
            listener.connectionStatus(new SmtpsConnectionStatusEvent(this, connectionEvent, statusCode, description));
        }
    }
}
