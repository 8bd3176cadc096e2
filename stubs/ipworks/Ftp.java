/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * The FTP client component: the FtpEngine over a plain FTPClient, events to one FtpEventListener.
 */
package ipworks;

import java.io.IOException;
import java.net.Socket;
import java.util.TooManyListenersException;

import org.apache.commons.net.ftp.FTPClient;

public class Ftp extends FtpEngine<FtpEventListener, IPWorksException> {

    /** Gives the engine the data connections FTPClient keeps to itself. */
    private static class Client extends FTPClient {
        Socket open(String command, String arg) throws IOException {
            return _openDataConnection_(command, arg);
        }
    }

    public void addFtpEventListener(FtpEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    protected IPWorksException error(String message, Throwable cause) {
        return new IPWorksException(message, cause);
    }

    protected FTPClient newClient() {
        return new Client();
    }

    protected Socket openData(String command, String arg) throws IOException {
        return ((Client) client).open(command, arg);
    }

    protected void firePITrail(int direction, String message) {
        if (listener != null) listener.PITrail(new FtpPITrailEvent(direction, message));
    }

    protected void fireStartTransfer() {
        if (listener != null) listener.startTransfer(new FtpStartTransferEvent());
    }

    protected void fireTransfer(long bytes, byte[] text) {
        if (listener != null) listener.transfer(new FtpTransferEvent(bytes, text));
    }

    protected void fireEndTransfer() {
        if (listener != null) listener.endTransfer(new FtpEndTransferEvent());
    }

    protected void fireDirList(String entry, String name, long size, String time, boolean isDir) {
        if (listener != null) listener.dirList(new FtpDirListEvent(entry, name, size, time, isDir));
    }

    protected void fireError(int code, String description) {
        if (listener != null) listener.error(new FtpErrorEvent(code, description));
    }

    protected void fireConnectionStatus(String event, String description) {
        if (listener != null) listener.connectionStatus(new FtpConnectionStatusEvent(event, description));
    }
}
