/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * The FTP client component over TLS: ipworks.FtpEngine over commons-net's FTPSClient, events to
 * one FtpsEventListener.
 * SSLStartMode: 1 is implicit TLS (the handshake comes first, as on port 990); 2 (the default,
 * and any other value) is explicit TLS: AUTH TLS on the plain port (21 by default), then after
 * login PBSZ 0 and PROT P, so the data connections are encrypted too.
 * Each server certificate chain fires SSLServerAuthentication with accept set to the JDK's
 * default trust managers' verdict (javax.net.ssl.trustStore, else the JDK's cacerts); the
 * handshake goes on only when accept is still true after the listener, and SSLStatus then fires.
 * Host names are not checked.
 */
package ipworksssl;

import ipworks.FtpEngine;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.TooManyListenersException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class Ftps extends FtpEngine<FtpsEventListener, IPWorksSSLException> {

    private int sslStartMode = 2;

    /** Gives the engine the data connections FTPSClient keeps to itself. */
    private static class Client extends FTPSClient {
        Client(boolean implicit) {
            super(implicit);
        }

        Socket open(String command, String arg) throws IOException {
            return _openDataConnection_(command, arg);
        }
    }

    public void addFtpsEventListener(FtpsEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    public void setSSLStartMode(int sslStartMode) throws IPWorksSSLException {
        this.sslStartMode = sslStartMode;
    }

    protected IPWorksSSLException error(String message, Throwable cause) {
        return new IPWorksSSLException(message, cause);
    }

    protected FTPClient newClient() {
        // Any mode but 1 gives explicit TLS here, including 3, which in the library means no TLS.
        Client c = new Client(sslStartMode == 1);
        c.setTrustManager(new ServerTrust() {
            boolean decide(X509Certificate cert, boolean accept) {
                FtpsSSLServerAuthenticationEvent e = new FtpsSSLServerAuthenticationEvent(accept);
                if (listener != null) listener.SSLServerAuthentication(e);
                if (e.accept && listener != null) listener.SSLStatus(new FtpsSSLStatusEvent());
                return e.accept;
            }
        });
        return c;
    }

    protected Socket openData(String command, String arg) throws IOException {
        return ((Client) client).open(command, arg);
    }

    protected void secure() throws IOException {
        ((FTPSClient) client).execPBSZ(0);
        ((FTPSClient) client).execPROT("P");
    }

    protected void firePITrail(int direction, String message) {
        if (listener != null) listener.PITrail(new FtpsPITrailEvent(direction, message));
    }

    protected void fireStartTransfer() {
        if (listener != null) listener.startTransfer(new FtpsStartTransferEvent());
    }

    protected void fireTransfer(long bytes, byte[] text) {
        if (listener != null) listener.transfer(new FtpsTransferEvent(bytes, text));
    }

    protected void fireEndTransfer() {
        if (listener != null) listener.endTransfer(new FtpsEndTransferEvent());
    }

    protected void fireDirList(String entry, String name, long size, String time, boolean isDir) {
        if (listener != null) listener.dirList(new FtpsDirListEvent(entry, name, size, time, isDir));
    }

    protected void fireError(int code, String description) {
        // The code and description are dropped here, unlike the library's Error event, which
        // carries both.
        if (listener != null) listener.error(new FtpsErrorEvent());
    }

    protected void fireConnectionStatus(String event, String description) {
        // The event argument is dropped here, unlike the library's ConnectionStatus event, which
        // carries it.
        if (listener != null) listener.connectionStatus(new FtpsConnectionStatusEvent(description));
    }
}
