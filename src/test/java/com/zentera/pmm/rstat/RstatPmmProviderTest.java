/*
 * Tests the RSTAT provider on host "Default". It must list exactly eighteen counters, and after
 * waiting and refreshing the summed CPU time counters must be larger than before.
 */
package com.zentera.pmm.rstat;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.pmm.core.RootPmmProvider;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Against this machine's rpcbind and rpc.rstatd (started by .ci/run). */
class RstatPmmProviderTest
{
    private static final String[] CP_TIME = { "cp_time user", "cp_time nice", "cp_time system", "cp_time idle" };

    /**
     * Sums the user, nice, system and idle figures, parsing whatever follows '=' in each
     * "name=value" reply.
     */
    private static double cpTime(RootPmmProvider provider)
    {
        double sum = 0;
        for (String value : provider.getMBeanValue("Default", CP_TIME))
            sum += Double.parseDouble(value.substring(value.indexOf('=') + 1));
        return sum;
    }

    @Test
    void readsStatisticsFromRstatd() throws Exception
    {
        RootPmmProvider provider = new RootPmmProvider();
        assertEquals(0, provider.init("pmm_provider=RSTAT;host=127.0.0.1"));

        assertEquals(Set.of(CP_TIME[0], CP_TIME[1], CP_TIME[2], CP_TIME[3], "disk transfers", "pages in", "pages out",
                "swaps in", "swaps out", "interrupts", "packets in", "packets out", "errors", "collisions", "context switches",
                "load average 1 min", "load average 5 min", "load average 15 min"), Set.of(provider.getCounters("Default")));

        double before = cpTime(provider);
        assertTrue(before > 0);
        double after = before;
        // Polls up to 20 times, 500 ms apart (about 10 seconds), because two close reads may show
        // the same figures. refresh must return 0 on every round.
        for (int i = 0; i < 20 && after <= before; i++)
        {
            Thread.sleep(500);
            assertEquals(0, provider.refresh());
            after = cpTime(provider);
        }
        assertTrue(after > before, before + " -> " + after);
    }
}
