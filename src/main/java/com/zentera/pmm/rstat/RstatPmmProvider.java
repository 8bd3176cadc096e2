package com.zentera.pmm.rstat;

import com.zentera.pmm.core.AbstractPmmProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Reads a host's statistics from its rstatd (ONC RPC program 100001, version 3, RSTATPROC_STATS over
 * UDP; the port comes from the portmapper on 111). The counters are the daemon's cumulative sums,
 * except the load averages.
 * Keys: host, plus pmm-extensions-dir and filter-filename read by AbstractPmmProvider.
 */
public class RstatPmmProvider extends AbstractPmmProvider
{
    private static final int PMAP_PROG = 100000;
    private static final int RSTAT_PROG = 100001;
    private static final String[] CP_TIME = { "cp_time user", "cp_time nice", "cp_time system", "cp_time idle" };

    /**
     * Seeded from the clock so that separate provider instances are unlikely to reuse transaction
     * ids; the cast keeps the low 32 bits.
     */
    private int xid = (int) System.nanoTime();

    public RstatPmmProvider(Map<String, String> connectionMap)
    {
        super(connectionMap);
    }

    @Override
    public int init()
    {
        int res = super.init();
        if (res != 0)
            return res;

        return this.refresh();
    }

    @Override
    public int refresh()
    {
        // Values from the previous refresh are dropped first; if a read fails partway, the values
        // added before the failure remain.
        this.clear();
        String host = this.connectionMap.get("host");
        try
        {
            // PMAPPROC_GETPORT(prog, vers, prot = UDP, port) of portmapper version 2
            ByteBuffer reply = this.call(host, 111, PMAP_PROG, 2, 3, RSTAT_PROG, 3, 17, 0);
            // The portmapper returns a single XDR int port; 0 means version 3 of the program is
            // not registered.
            int port = reply.getInt();
            if (port == 0)
            {
                this.logger.log("rstatd version 3 is not registered on " + host);
                return 1;
            }

            // statstime: cp_time[4], dk_xfer[4], pgpgin, pgpgout, pswpin, pswpout, intr, ipackets,
            // ierrors, oerrors, collisions, swtch, avenrun[3], boottime, curtime, opackets
            ByteBuffer stats = this.call(host, port, RSTAT_PROG, 3, 1);
            for (String name : CP_TIME)
                this.addValue(name, unsigned(stats));
            // The four dk_xfer counters are added into one value.
            this.addValue("disk transfers", unsigned(stats) + unsigned(stats) + unsigned(stats) + unsigned(stats));
            this.addValue("pages in", unsigned(stats));
            this.addValue("pages out", unsigned(stats));
            this.addValue("swaps in", unsigned(stats));
            this.addValue("swaps out", unsigned(stats));
            this.addValue("interrupts", unsigned(stats));
            this.addValue("packets in", unsigned(stats));
            // ierrors and oerrors are added into one value.
            this.addValue("errors", unsigned(stats) + unsigned(stats));
            this.addValue("collisions", unsigned(stats));
            this.addValue("context switches", unsigned(stats));
            // avenrun is fixed point scaled by 256, so a raw 384 gives a load average of 1.5.
            this.addValue("load average 1 min", stats.getInt() / 256.0);
            this.addValue("load average 5 min", stats.getInt() / 256.0);
            this.addValue("load average 15 min", stats.getInt() / 256.0);
            // Skips boottime and curtime, two ints each (16 bytes), to reach opackets.
            stats.position(stats.position() + 16);
            this.addValue("packets out", unsigned(stats));
        }
        catch (IOException | RuntimeException e)
        {
            this.logger.error("Error reading rstatd on " + host, e);
            return 2;
        }
        return 0;
    }

    /**
     * XDR unsigned ints are read into a long so that counters above 2^31-1 stay positive;
     * 0xFFFFFFFF gives 4294967295.
     */
    private static long unsigned(ByteBuffer buffer)
    {
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    /**
     * Sends one ONC RPC call (AUTH_NULL) with the given int arguments over UDP and returns the
     * reply positioned at the results.
     */
    private ByteBuffer call(String host, int port, int prog, int vers, int proc, int... args) throws IOException
    {
        // The ten header ints take 40 bytes, and each argument adds 4.
        ByteBuffer request = ByteBuffer.allocate(40 + 4 * args.length);
        int id = ++this.xid;
        // xid, CALL, RPC version 2, program, version, procedure, null credential, null verifier
        request.putInt(id).putInt(0).putInt(2).putInt(prog).putInt(vers).putInt(proc).putInt(0).putInt(0).putInt(0).putInt(0);
        for (int arg : args)
            request.putInt(arg);

        try (DatagramSocket socket = new DatagramSocket())
        {
            // The 5 s timeout applies to each receive, so every discarded datagram restarts the
            // wait; a timeout surfaces as an IOException.
            socket.setSoTimeout(5000);
            socket.connect(new InetSocketAddress(host, port));
            socket.send(new DatagramPacket(request.array(), request.capacity()));

            // Any datagram longer than 8192 bytes is cut to this size.
            DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            ByteBuffer reply;
            // Replies whose xid differs, such as late answers to earlier calls, are skipped; a
            // datagram shorter than 4 bytes throws BufferUnderflowException, which refresh reports
            // as code 2.
            do
            {
                socket.receive(packet);
                reply = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
            }
            while (reply.getInt() != id);

            // REPLY, MSG_ACCEPTED, verifier (flavor, padded body), SUCCESS
            if (reply.getInt() != 1 || reply.getInt() != 0)
                throw new IOException("RPC call to program " + prog + " was denied");
            // The verifier flavor is not checked.
            reply.getInt();
            // An XDR opaque is padded to a multiple of 4, so a length of 5 skips 8 bytes.
            int verifierLength = (reply.getInt() + 3) & ~3;
            reply.position(reply.position() + verifierLength);
            int acceptStat = reply.getInt();
            if (acceptStat != 0)
                throw new IOException("RPC call to program " + prog + " failed, accept_stat " + acceptStat);
            return reply;
        }
    }
}
