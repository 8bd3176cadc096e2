/*
 * Stand-in for the lab service LabLgCloud talks to, which cannot be had here: written from
 * LabLgCloud's calls only. A loopback HTTP server holding the machines it is started with
 * (name, status, group); it allocates and releases them per console and execution id, checks
 * the bearer token and answers in the JSON LabLgCloud reads. See README, "Stand-ins".
 *
 * Run: java com.zentera.stub.LabLgService PORT TOKEN NAME:STATUS[:GROUP]...
 */
package com.zentera.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LabLgService {

    private static class Machine {
        String name, status, group, console, executionId;
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Machine> machines = new ArrayList<>();
    private final String token;
    private HttpServer server;

    /** @param machines each "name:status[:group]" */
    public LabLgService(String token, String... machines) {
        this.token = token;
        for (String m : machines) {
            String[] p = m.split(":", 3);
            Machine machine = new Machine();
            machine.name = p[0];
            machine.status = p[1];
            machine.group = p.length > 2 ? p[2] : null;
            this.machines.add(machine);
        }
    }

    /** Starts on 127.0.0.1 and the given port (0: any free one); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/lab_lgs/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, Map.of("message", "Invalid token"));
            } else if (method.equals("GET") && path.equals("/api/lab_lgs/")) {
                reply(ex, 200, list());
            } else if (method.equals("POST") && path.equals("/api/lab_lgs/allocate")) {
                reply(ex, 200, allocate(mapper.readValue(ex.getRequestBody(), Map.class)));
            } else if (method.equals("POST") && path.equals("/api/lab_lgs/release")) {
                reply(ex, 200, release(mapper.readValue(ex.getRequestBody(), Map.class)));
            } else {
                reply(ex, 404, Map.of("message", "No such call: " + method + " " + path));
            }
        } catch (IOException | RuntimeException e) {
            reply(ex, 400, Map.of("message", "Bad request: " + e.getMessage()));
        }
    }

    private synchronized List<Map<String, String>> list() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Machine m : machines) {
            Map<String, String> entry = named(m);
            entry.put("status", m.status);
            entry.put("group", m.group);
            out.add(entry);
        }
        return out;
    }

    /** Gives up to "number" Available machines of the group (any group when none is asked). */
    private synchronized List<Map<String, String>> allocate(Map<?, ?> req) {
        int number = ((Number) req.get("number")).intValue();
        String group = (String) req.get("group");
        List<Map<String, String>> out = new ArrayList<>();
        for (Machine m : machines) {
            if (out.size() == number) {
                break;
            }
            if (m.status.equalsIgnoreCase("Available")
                    && (group == null || group.isEmpty() || group.equalsIgnoreCase(m.group))) {
                m.status = "Busy";
                m.console = (String) req.get("console");
                m.executionId = (String) req.get("execution_id");
                out.add(named(m));
            }
        }
        return out;
    }

    /** Frees the console's machines of that execution id (all of the console's when none); null if none. */
    private synchronized List<Map<String, String>> release(Map<?, ?> req) {
        String executionId = (String) req.get("execution_id");
        List<Map<String, String>> out = new ArrayList<>();
        for (Machine m : machines) {
            if (m.console != null && m.console.equals(req.get("console"))
                    && (executionId == null || executionId.equals(m.executionId))) {
                m.status = "Available";
                m.console = null;
                m.executionId = null;
                out.add(named(m));
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static Map<String, String> named(Machine m) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("Name", m.name);
        return entry;
    }

    private void reply(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] machines = java.util.Arrays.copyOfRange(args, 2, args.length);
        int port = new LabLgService(args[1], machines).start(Integer.parseInt(args[0]));
        System.out.println("Lab service on http://127.0.0.1:" + port + " with " + machines.length + " machines");
    }
}
