/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * SMTP client component (port 25 by default); the work is in SmtpBase.
 * LocalHost is the local address to bind and the EHLO/HELO name.
 */
package ipworks;

import java.util.TooManyListenersException;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPClient;

public class Smtp extends SmtpBase<SmtpEventListener, IPWorksException> {

    public Smtp() {
        super(25);
    }

    public void addSmtpEventListener(SmtpEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    protected IPWorksException error(String message, Throwable cause) {
        return new IPWorksException(message, cause);
    }

    protected SMTPClient newClient(boolean auth, String charset) {
        return auth ? new AuthenticatingSMTPClient("TLS", false, charset) : new SMTPClient(charset);
    }

    protected void firePITrail(int direction, String message) {
        if (listener != null) {
            listener.PITrail(new SmtpPITrailEvent(this, direction, message));
        }
    }

    protected void fireStartTransfer() {
        if (listener != null) {
            listener.startTransfer(new SmtpStartTransferEvent(this));
        }
    }

    protected void fireTransfer(long bytesTransferred, byte[] text) {
        if (listener != null) {
            listener.transfer(new SmtpTransferEvent(this, bytesTransferred, text));
        }
    }

    protected void fireEndTransfer() {
        if (listener != null) {
            listener.endTransfer(new SmtpEndTransferEvent(this));
        }
    }

    protected void fireExpand(String address) {
        if (listener != null) {
            listener.expand(new SmtpExpandEvent(this, address));
        }
    }

    protected void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
        if (listener != null) {
            listener.connectionStatus(new SmtpConnectionStatusEvent(this, connectionEvent, statusCode, description));
        }
    }
}
