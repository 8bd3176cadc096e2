/*
 * Stand-in for New Relic's REST API (v2), which cannot be had here: a plain loopback
 * server answering GET /v2/applications.json in the same shape, from the applications
 * it is started with, and refusing a wrong X-Api-Key with 401.
 *
 * Start: java NewRelicStub PORT API-KEY "Name:field=number,field=number" ...
 */
package com.zentera.stub.newrelic;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

public class NewRelicStub {

    /** Serves the applications ("Name:field=number,...") on 127.0.0.1:port (0 for any free port). */
    public static HttpServer start(int port, String apiKey, String... applications) throws Exception {
        List<Map<String, Object>> apps = new ArrayList<>();
        for (String spec : applications) {
            int colon = spec.indexOf(':');
            Map<String, Object> summary = new LinkedHashMap<>();
            for (String pair : spec.substring(colon + 1).split(",")) {
                String[] kv = pair.split("=");
                summary.put(kv[0], Double.valueOf(kv[1]));
            }
            Map<String, Object> app = new LinkedHashMap<>();
            app.put("id", apps.size() + 1);
            app.put("name", spec.substring(0, colon));
            app.put("application_summary", summary);
            apps.add(app);
        }
        byte[] body = new ObjectMapper().writeValueAsBytes(Map.of("applications", apps));
        byte[] refused = "{\"error\":{\"title\":\"The API key provided is invalid\"}}".getBytes();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/applications.json", exchange -> {
            // Query parameters such as filter[name] and page are ignored here, unlike the New
            // Relic API, which filters and pages the list by them.
            byte[] answer = apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key")) ? body : refused;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == body ? 200 : 401, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        String[] applications = new String[args.length - 2];
        System.arraycopy(args, 2, applications, 0, applications.length);
        HttpServer server = start(Integer.parseInt(args[0]), args[1], applications);
        System.out.println("New Relic stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
