/*
 * Tests the HTTP provider against an in-process HttpServer serving an Apache-style status page of
 * "key: value" lines. Only lines with numeric values become counters, and the access count rises
 * on every fetch, which shows that refresh fetches the page again. Once the AtomicBoolean is set
 * the page answers 404, refresh fails and the provider then lists no host objects.
 */
package com.zentera.pmm.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.zentera.pmm.core.RootPmmProvider;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class HttpPmmProviderTest
{
    @Test
    void readsNumericLinesOfAStatusPage() throws Exception
    {
        // Shared with the handler thread; each fetch increments it, so the first read shows 1 and
        // the read after refresh shows 2.
        AtomicInteger accesses = new AtomicInteger();
        AtomicBoolean gone = new AtomicBoolean();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/server-status", exchange -> {
            if (gone.get())
            {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Mixes ": " and "=" separators, a number with a leading dot, and the non-numeric
            // ServerVersion and Scoreboard lines.
            byte[] body = ("Total Accesses: " + accesses.incrementAndGet() + "\nCPULoad: .25\nServerVersion: Apache/2.4\n"
                    + "Scoreboard: __W_\nbusy=3\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        try
        {
            RootPmmProvider provider = new RootPmmProvider();
            assertEquals(0, provider.init("pmm_provider=HTTP;url=http://127.0.0.1:" + server.getAddress().getPort()
                    + "/server-status?auto"));

            // Only the three numeric lines become counters; keys may contain spaces, and "busy=3"
            // is split on '='.
            assertEquals(Set.of("Total Accesses", "CPULoad", "busy"), Set.of(provider.getCounters("Default")));
            // Values are returned as the page wrote them (".25" stays unchanged), and the
            // non-numeric Scoreboard request is dropped.
            assertEquals(Set.of("Total Accesses=1", "CPULoad=.25", "busy=3"),
                    Set.of(provider.getMBeanValue("Default", new String[] { "Total Accesses", "CPULoad", "busy", "Scoreboard" })));
            // init fetched the page once and refresh fetches it again, so the count becomes 2.
            assertEquals(0, provider.refresh());
            assertArrayEquals(new String[] { "Total Accesses=2" }, provider.getMBeanValue("Default", new String[] { "Total Accesses" }));

            gone.set(true);
            assertNotEquals(0, provider.refresh());
            // After the failed refresh no host objects remain.
            assertArrayEquals(new String[0], provider.getHostObjList());
        }
        finally
        {
            server.stop(0);
        }
    }
}
