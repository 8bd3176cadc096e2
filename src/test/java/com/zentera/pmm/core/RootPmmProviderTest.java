/*
 * Tests RootPmmProvider's connection-string handling through a New Relic stub HTTP server. A
 * percent-escaped api-key must get through to the provider, the password must appear only masked
 * in NativeLogger's log, an unknown provider name gives code 6, and malformed strings throw
 * PmmException without revealing the secret. A java.util.logging handler on the NativeLogger
 * logger captures messages and is removed in finally so it does not affect other tests.
 */
package com.zentera.pmm.core;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.zentera.soapws.NativeLogger;
import com.zentera.stub.newrelic.NewRelicStub;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class RootPmmProviderTest {

    @Test
    void routesAnEscapedConnectionStringMasksThePasswordAndRefusesAnUnknownProvider() throws Exception {
        List<String> logged = new ArrayList<>();
        Handler capture = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger logger = Logger.getLogger(NativeLogger.class.getName());
        logger.addHandler(capture);
        // Port 0 gives a free port; the stub gets the key "k=1;2" and one host object "Store"
        // whose throughput is 300.
        HttpServer server = NewRelicStub.start(0, "k=1;2", "Store:throughput=300");
        try {
            RootPmmProvider root = new RootPmmProvider();
            // %3D and %3B escape '=' and ';', so the key k=1;2 survives the semicolon-separated,
            // '='-split connection string.
            assertEquals(0, root.init("pmm_provider=newrelic;url=http://127.0.0.1:" + server.getAddress().getPort()
                    + ";api-key=k%3D1%3B2;password=hush"));
            assertArrayEquals(new String[] {"Store"}, root.getHostObjList());
            // Values come back as "name=value" with the number printed as a double.
            assertArrayEquals(new String[] {"throughput=300.0"}, root.getMBeanValue("Store", new String[] {"throughput"}));
            assertTrue(logged.stream().anyMatch(m -> m.contains("password=****")));
            assertTrue(logged.stream().noneMatch(m -> m.contains("hush")));

            // A provider name that matches none is reported as code 6, not thrown.
            assertEquals(6, new RootPmmProvider().init("pmm_provider=Nothing"));
            // A bare key without '=' is thrown rather than answered with a code.
            assertThrows(PmmException.class, () -> new RootPmmProvider().init("pmm_provider"));
            // A password value holding a second '=' also throws; the message is passed to the
            // assertion so a failure shows what leaked.
            PmmException e = assertThrows(PmmException.class, () -> new RootPmmProvider().init("password=se=cret"));
            assertFalse(e.getMessage().contains("cret"), e.getMessage());
        } finally {
            server.stop(0);
            logger.removeHandler(capture);
        }
    }
}
