/*
 * Tests the Nagios provider through RootPmmProvider, which picks it from pmm_provider in the
 * connection string. init returns 0 on success and a non-zero value when the CGI login is refused.
 */
package com.zentera.pmm.nagios;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.pmm.core.RootPmmProvider;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Against Debian's nagios4 on this machine's apache2, as .ci/run sets it up. */
class NagiosPmmProviderTest {

    private static final String CONNECTION =
            "pmm_provider=Nagios;host=127.0.0.1;cgi-path=/nagios4/cgi-bin;username=nagiosadmin;password=";

    @Test
    void readsServicePerformanceDataPerHost() {
        RootPmmProvider provider = new RootPmmProvider();
        assertEquals(0, provider.init(CONNECTION + "nagiosadmin"));
        assertTrue(Arrays.asList(provider.getHostObjList()).contains("localhost"));
        assertTrue(Arrays.asList(provider.getCounters("localhost")).contains("Current Load/load1"));
        String[] values = provider.getMBeanValue("localhost", new String[] {"Current Load/load1"});
        assertEquals(1, values.length);
        // Values come back as "counter=number", and parsing the rest after that prefix throws
        // NumberFormatException when no number follows.
        Double.parseDouble(values[0].substring("Current Load/load1=".length()));
    }

    @Test
    void aRefusedLoginFailsInit() {
        assertNotEquals(0, new RootPmmProvider().init(CONNECTION + "wrong"));
    }
}
