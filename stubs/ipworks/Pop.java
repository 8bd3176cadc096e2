/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * POP3 client component (port 110 by default); the work is in PopBase.
 */
package ipworks;

import java.util.TooManyListenersException;

import org.apache.commons.net.pop3.POP3Client;

public class Pop extends PopBase<PopEventListener, IPWorksException> {

    public Pop() {
        super(110);
    }

    public void addPopEventListener(PopEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    protected IPWorksException error(String message, Throwable cause) {
        return new IPWorksException(message, cause);
    }

    protected POP3Client newClient() {
        return new POP3Client();
    }

    protected void firePITrail(int direction, String message) {
        if (listener != null) {
            listener.PITrail(new PopPITrailEvent(this, direction, message));
        }
    }

    protected void fireStartTransfer() {
        if (listener != null) {
            listener.startTransfer(new PopStartTransferEvent(this));
        }
    }

    protected void fireTransfer(long bytesTransferred, byte[] text) {
        if (listener != null) {
            listener.transfer(new PopTransferEvent(this, bytesTransferred, text));
        }
    }

    protected void fireEndTransfer() {
        if (listener != null) {
            listener.endTransfer(new PopEndTransferEvent(this));
        }
    }

    protected void fireHeader(String field, String value) {
        if (listener != null) {
            listener.header(new PopHeaderEvent(this, field, value));
        }
    }

    protected void fireMessageList(int messageNumber, String messageUID, int messageSize) {
        if (listener != null) {
            listener.messageList(new PopMessageListEvent(this, messageNumber, messageUID, messageSize));
        }
    }

    protected void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
        if (listener != null) {
            listener.connectionStatus(new PopConnectionStatusEvent(this, connectionEvent, statusCode, description));
        }
    }
}
