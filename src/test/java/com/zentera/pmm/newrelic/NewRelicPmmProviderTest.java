/*
 * Drives the provider through RootPmmProvider against a NewRelicStub HTTP server. The server is
 * started on a free port before each test and stopped after it, and it serves two applications
 * with fixed metrics behind one API key. Each application shows up as a host object.
 */
package com.zentera.pmm.newrelic;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.zentera.pmm.core.RootPmmProvider;
import com.zentera.stub.newrelic.NewRelicStub;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NewRelicPmmProviderTest {

    private HttpServer server;

    @BeforeEach
    void startStandIn() throws Exception {
        server = NewRelicStub.start(0, "secret", "Store:response_time=12.5,throughput=300", "Billing:apdex_score=0.9");
    }

    @AfterEach
    void stopStandIn() {
        server.stop(0);
    }

    private String connection(String key) {
        return "pmm_provider=NewRelic;url=http://127.0.0.1:" + server.getAddress().getPort() + ";api-key=" + key;
    }

    @Test
    void applicationsAreHostObjectsWithTheirSummaryNumbers() {
        RootPmmProvider provider = new RootPmmProvider();
        assertEquals(0, provider.init(connection("secret")));
        String[] hosts = provider.getHostObjList();
        // Host order is not fixed, so the hosts are sorted before comparing.
        Arrays.sort(hosts);
        assertArrayEquals(new String[] {"Billing", "Store"}, hosts);
        String[] values = provider.getMBeanValue("Store", new String[] {"response_time", "throughput", "none"});
        Arrays.sort(values);
        // The unknown counter "none" is left out rather than reported, and throughput 300 comes
        // back in double form as "300.0".
        assertArrayEquals(new String[] {"response_time=12.5", "throughput=300.0"}, values);
    }

    @Test
    void aWrongKeyFailsInit() {
        assertNotEquals(0, new RootPmmProvider().init(connection("wrong")));
    }
}
