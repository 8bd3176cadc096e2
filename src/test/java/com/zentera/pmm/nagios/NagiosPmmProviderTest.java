package com.zentera.pmm.nagios;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Against Debian's nagios4 on this machine's apache2, as .ci/run sets it up. */
class NagiosPmmProviderTest {

    private static Map<String, String> connection(String cgiPath, String password) {
        Map<String, String> map = new HashMap<>();
        map.put("host", "127.0.0.1");
        map.put("cgi-path", cgiPath);
        map.put("username", "nagiosadmin");
        map.put("password", password);
        return map;
    }

    @Test
    void readsServicePerformanceDataPerHost() {
        NagiosPmmProvider provider = new NagiosPmmProvider(connection("/nagios4/cgi-bin", "nagiosadmin"));
        assertEquals(0, provider.init());
        assertTrue(Arrays.asList(provider.getHostObjList()).contains("localhost"));
        assertTrue(Arrays.asList(provider.getCounters("localhost")).contains("Current Load/load1"));
        String[] values = provider.getMBeanValue("localhost", new String[] {"Current Load/load1"});
        assertEquals(1, values.length);
        Double.parseDouble(values[0].substring("Current Load/load1=".length()));
    }

    @Test
    void aWrongPathOrARefusedLoginFailsInit() {
        assertNotEquals(0, new NagiosPmmProvider(connection("/nagios/cgi-bin", "nagiosadmin")).init());
        assertNotEquals(0, new NagiosPmmProvider(connection("/nagios4/cgi-bin", "wrong")).init());
    }
}
