/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * A UDP port over java.net.DatagramSocket. setActive(true) binds LocalHost and
 * LocalPort and starts a receive thread that fires one dataIn per datagram;
 * setActive(false) closes the socket and is a no-op when inactive.
 * setDataToSend sends one datagram to RemoteHost:RemotePort. The firewall
 * values (from NetComponent) are kept and returned as set: no proxy is
 * reached from here.
 */
package ipworks;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.TooManyListenersException;

public class Udpport extends NetComponent<UdpportEventListener, IPWorksException> {

    private String remoteHost = "";
    private int remotePort;
    private int localPort;
    private DatagramSocket socket;

    public void addUdpportEventListener(UdpportEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    protected IPWorksException error(String message, Throwable cause) {
        return new IPWorksException(message, cause);
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public synchronized boolean isActive() {
        return socket != null;
    }

    public void setActive(boolean active) throws IPWorksException {
        DatagramSocket s;
        synchronized (this) {
            s = socket;
            if (active == (s != null)) {
                return;
            }
            socket = null;
        }
        if (!active) {
            s.close();
            return;
        }
        try {
            s = new DatagramSocket(new InetSocketAddress(localAddress(), localPort));
        } catch (IOException e) {
            throw error(e.getMessage(), e);
        }
        synchronized (this) {
            socket = s;
        }
        DatagramSocket bound = s;
        Thread receiver = new Thread(() -> receive(bound), "Udpport receiver");
        receiver.setDaemon(true);
        receiver.start();
        if (listener != null) {
            listener.readyToSend(new UdpportReadyToSendEvent());
        }
    }

    public void setDataToSend(byte[] data) throws IPWorksException {
        DatagramSocket s;
        synchronized (this) {
            s = socket;
        }
        if (s == null) {
            throw error("Not active", null);
        }
        try {
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteHost), remotePort));
        } catch (IOException e) {
            throw error(e.getMessage(), e);
        }
    }

    private void receive(DatagramSocket s) {
        byte[] buf = new byte[65536];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                if (listener != null) {
                    listener.dataIn(new UdpportDataInEvent(p.getAddress().getHostAddress(), p.getPort(),
                            Arrays.copyOf(p.getData(), p.getLength())));
                }
            }
        } catch (IOException e) {
            // setActive(false) closed the socket; anything else is an error
            if (!s.isClosed() && listener != null) {
                listener.error(new UdpportErrorEvent());
            }
        }
    }
}
