/*
 * Stand-in base for the AWS services our clouds call (EC2, ECS), which cannot be had here: a loopback
 * HTTP server (JDK com.sun.net.httpserver) that checks each request's Signature Version 4 against
 * the one access key and secret key it was started with, then hands the body to the service.
 * See README, "Stand-ins".
 */
package com.zentera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class AwsStub {

    private final String accessKey;
    private final String secretKey;
    private HttpServer server;
    private int next;

    protected AwsStub(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /** Starts on 127.0.0.1 (port 0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers one signed request: {status, content type, body}. */
    protected abstract Object[] handle(HttpExchange ex, String body) throws Exception;

    /** The reply when the signature does not match. */
    protected abstract Object[] authFailure();

    /** The region the request was signed for: the one region served. */
    protected static String region(HttpExchange ex) {
        return field(ex.getRequestHeaders().getFirst("Authorization"), "Credential=").split("/")[2];
    }

    /** The next loopback address handed to a machine: 127.0.0.2, 127.0.0.3, ... */
    protected synchronized String nextAddress() {
        next++;
        return "127.0." + (next / 250) + "." + (next % 250 + 1);
    }

    private synchronized void exchange(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Object[] reply;
        try {
            reply = signed(ex, body) ? handle(ex, new String(body, StandardCharsets.UTF_8)) : authFailure();
        } catch (Exception e) {
            reply = new Object[] {500, "text/plain", e.toString()};
        }
        byte[] out = ((String) reply[2]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (String) reply[1]);
        ex.sendResponseHeaders((Integer) reply[0], out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Signature Version 4: rebuilds the canonical request and signs it with our secret key. */
    private boolean signed(HttpExchange ex, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // X-Amz-Date is signed but never compared with the clock here, unlike AWS, which rejects
        // requests signed too long ago.
        String date = ex.getRequestHeaders().getFirst("X-Amz-Date");
        if (auth == null || date == null || !auth.startsWith("AWS4-HMAC-SHA256 ")) {
            return false;
        }
        String credential = field(auth, "Credential="), signedHeaders = field(auth, "SignedHeaders=");
        String[] scope = credential.split("/", 2);
        if (!scope[0].equals(accessKey)) {
            return false;
        }
        StringBuilder canonical = new StringBuilder(ex.getRequestMethod()).append('\n')
                .append(ex.getRequestURI().getRawPath()).append('\n');
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            String[] pairs = query.split("&");
            // Whole name=value pairs are sorted as text here, while Signature Version 4 sorts by
            // name; the orders differ when a name holds a character below '='.
            Arrays.sort(pairs);
            canonical.append(String.join("&", pairs));
        }
        canonical.append('\n');
        for (String name : signedHeaders.split(";")) {
            List<String> values = ex.getRequestHeaders().get(name);
            canonical.append(name).append(':')
                    .append(values == null ? "" : String.join(",", values).trim().replaceAll("\\s+", " ")).append('\n');
        }
        canonical.append('\n').append(signedHeaders).append('\n').append(hex(sha256(body)));
        String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + scope[1] + "\n"
                + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        for (String part : scope[1].split("/")) {
            key = hmac(key, part);
        }
        return hex(hmac(key, toSign)).equals(field(auth, "Signature="));
    }

    private static String field(String auth, String name) {
        int start = auth.indexOf(name);
        if (start < 0) {
            return "";
        }
        start += name.length();
        int end = auth.indexOf(',', start);
        return auth.substring(start, end < 0 ? auth.length() : end).trim();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        return HexFormat.of().formatHex(data);
    }
}
