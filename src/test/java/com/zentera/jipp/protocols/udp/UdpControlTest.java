/*
 * Tests UdpControl's bind, send and receive against a one-shot loopback echo thread that answers a
 * single datagram with two suffixed copies. One receive call stops once m_numberOfPackets
 * datagrams are collected, storing each as a DataInfo with its text and source address and port,
 * in arrival order. A second receive with m_timeOut set ends on the timeout with an empty
 * document. Fields set before receive decide how it ends, and results are read from m_document
 * afterwards.
 */
package com.zentera.jipp.protocols.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UdpControlTest {

    @Test
    void receivesDatagramsInOrderWithTheirSource() throws Exception {
        // A free loopback port, closed by try-with-resources; the close makes the thread's receive
        // throw, and that exception is swallowed.
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // answers one datagram with two: "TEXT-1" and "TEXT-2"
            Thread server = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[100], 100);
                    echo.receive(p);
                    // Decoded with the datagram's length, not the 100-byte buffer's, so "ping"
                    // carries no trailing zero bytes.
                    String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                    for (String reply : new String[] {text + "-1", text + "-2"}) {
                        // Replies go back to the sender's socket address, which is UdpControl's
                        // bound socket; reply.length() equals the byte count because the text is
                        // ASCII.
                        echo.send(new DatagramPacket(reply.getBytes(StandardCharsets.US_ASCII), reply.length(), p.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // socket closed
                }
            });
            server.start();

            UdpControl control = new UdpControl();
            // Local port 0 picks a free port; the remaining arguments are passed as given.
            assertEquals("", control.bind(0, "127.0.0.1", 0, 0, 0));
            assertEquals("", control.send("127.0.0.1", echo.getLocalPort(), "ping"));
            // The echo thread sends exactly two replies, so receive can end on the count.
            control.m_numberOfPackets = 2;
            assertEquals("", control.receive());
            assertEquals("Number of packets reached", control.m_recieveTerminationReason);
            assertEquals(2, control.m_document.size());
            for (int i = 0; i < 2; i++) {
                UdpControl.DataInfo info = (UdpControl.DataInfo) control.m_document.get(i);
                // Index i holds the reply suffixed i + 1, so the arrival order is kept.
                assertEquals("ping-" + (i + 1), info.datagram);
                assertEquals("127.0.0.1", info.address);
                assertEquals(echo.getLocalPort(), info.port);
            }
            // 12 is the total length of the two replies, "ping-1" and "ping-2" being 6 characters
            // each.
            assertEquals(12, control.m_documentSize);

            // nothing more comes: the timeout ends the wait with an empty document
            control.m_timeOut = 200;
            // The echo thread has already exited after its single exchange, so nothing arrives and
            // the 200 ms timeout ends the wait; the earlier two entries are gone from the
            // document.
            assertEquals("", control.receive());
            assertTrue(control.m_document.isEmpty());
            assertEquals("TimeOut", control.m_recieveTerminationReason);

            // After unbind, send reports "Not bound" instead of sending.
            assertEquals("", control.unbind());
            assertEquals("Not bound", control.send("127.0.0.1", echo.getLocalPort(), "late"));
        }
    }
}
