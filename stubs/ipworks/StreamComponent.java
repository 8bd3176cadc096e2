/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * The TCP connection that Ipport, Ipports and Telnet share: a java.net.Socket
 * and a reader thread.
 * - setConnected(true) connects in the calling thread and then fires exactly
 *   one connected event: statusCode 0, or -1 with the failure's description.
 *   It throws only when already connected, and then fires nothing.
 * - Every setConnected(false) closes the connection (if any) and fires one
 *   disconnected event; a close by the remote side fires one as well.
 * - dataIn comes from the reader thread; while AcceptData is false what is
 *   read is dropped. No lock of this class is held while a listener runs.
 * - LocalHost and LocalPort bind the socket. The firewall values are kept and
 *   returned as set: no proxy is reached from here.
 */
package ipworks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public abstract class StreamComponent<L, E extends Exception> extends NetComponent<L, E> {

    protected String remoteHost = "";
    protected int remotePort;
    protected int localPort;
    private volatile boolean acceptData = true;
    private Socket socket;
    private OutputStream out;

    protected abstract void fireConnectionStatus(String description);

    protected abstract void fireConnected(int statusCode, String description);

    protected abstract void fireReadyToSend();

    protected abstract void fireError();

    protected abstract void fireDisconnected(int statusCode);

    /** Bytes read from the connection, in a fresh array. */
    protected abstract void received(byte[] data);

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setAcceptData(boolean acceptData) throws E {
        this.acceptData = acceptData;
    }

    /** Opens the connection; Ipports lays TLS over it. */
    protected Socket open() throws Exception {
        Socket s = new Socket();
        try {
            s.bind(new InetSocketAddress(localAddress(), localPort));
            s.connect(new InetSocketAddress(remoteHost, remotePort));
            return s;
        } catch (Exception e) {
            s.close();
            throw e;
        }
    }

    public void setConnected(boolean connected) throws E {
        if (!connected) {
            Socket s;
            synchronized (this) {
                s = socket;
            }
            if (s != null && release(s)) {
                close(s);
            }
            fireDisconnected(0);
            return;
        }
        synchronized (this) {
            if (socket != null) {
                throw error("Already connected", null);
            }
        }
        fireConnectionStatus("Connecting to " + remoteHost + ":" + remotePort);
        Socket s;
        try {
            s = open();
            synchronized (this) {
                socket = s;
                out = s.getOutputStream();
            }
        } catch (Exception e) {
            fireConnected(-1, message(e));
            return;
        }
        fireConnected(0, "Connected to " + remoteHost + ":" + remotePort);
        fireReadyToSend();
        Thread reader = new Thread(() -> read(s), getClass().getSimpleName() + " reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void setDataToSend(byte[] data) throws E {
        OutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null) {
            throw error("Not connected", null);
        }
        try {
            synchronized (o) {
                o.write(data);
                o.flush();
            }
        } catch (IOException e) {
            throw error(message(e), e);
        }
    }

    private void read(Socket s) {
        int status = 0;
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; ) {
                // While AcceptData is false, bytes read here are lost. The library instead stops
                // reading, so the data waits and arrives later.
                if (acceptData && n > 0) {
                    received(Arrays.copyOf(buf, n));
                }
            }
        } catch (IOException e) {
            status = -1;
        }
        // A local setConnected(false) has released the socket already and fires its own event.
        if (release(s)) {
            close(s);
            if (status != 0) {
                fireError();
            }
            fireDisconnected(status);
        }
    }

    /** Gives up s as the current connection; false when it no longer is. */
    private synchronized boolean release(Socket s) {
        if (socket != s) {
            return false;
        }
        socket = null;
        out = null;
        return true;
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // closed either way
        }
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
