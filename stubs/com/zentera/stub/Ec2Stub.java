/*
 * Stand-in for AWS EC2, which cannot be had here: EC2's query protocol on loopback, answering only
 * the calls AwsLoad makes (RunInstances, DescribeInstances with tag and state filters,
 * TerminateInstances, CreateTags, DescribeRegions) and keeping the instances it was asked to run,
 * each given a loopback address. Run: Ec2Stub PORT ACCESS_KEY SECRET_KEY. See README, "Stand-ins".
 */
package com.zentera.stub;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Ec2Stub extends AwsStub {

    private static final String NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
    private static final Map<String, Integer> CODES = Map.of("running", 16, "terminated", 48);

    private static class Instance {
        String id, state, address;
        Map<String, String> tags = new LinkedHashMap<>();
    }

    private final Map<String, Instance> instances = new LinkedHashMap<>();

    public Ec2Stub(String accessKey, String secretKey) {
        super(accessKey, secretKey);
    }

    public static void main(String[] args) throws Exception {
        int port = new Ec2Stub(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("EC2 stand-in on http://127.0.0.1:" + port);
    }

    @Override
    protected Object[] authFailure() {
        return error(401, "AuthFailure", "AWS was not able to validate the provided access credentials");
    }

    @Override
    protected Object[] handle(HttpExchange ex, String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String action = p.getOrDefault("Action", "");
        StringBuilder xml = new StringBuilder();
        switch (action) {
            case "RunInstances":
                if (p.get("ImageId") == null) {
                    return error(400, "MissingParameter", "The request must contain the parameter ImageId");
                }
                xml.append("<reservationId>r-").append(UUID.randomUUID().toString().substring(0, 8)).append("</reservationId>")
                        .append("<ownerId>000000000000</ownerId><instancesSet>");
                // MinCount is ignored and exactly MaxCount instances are made. A missing MaxCount
                // throws here and comes back as a 500, where EC2 answers MissingParameter.
                for (int i = 0; i < Integer.parseInt(p.get("MaxCount")); i++) {
                    Instance in = new Instance();
                    in.id = "i-" + UUID.randomUUID().toString().replace("-", "").substring(0, 17);
                    // Instances are running at once, and TerminateInstances below sets terminated
                    // directly, whereas EC2 passes through pending (code 0) and shutting-down
                    // (code 32).
                    in.state = "running";
                    in.address = nextAddress();
                    for (int s = 1; p.containsKey("TagSpecification." + s + ".ResourceType"); s++) {
                        String prefix = "TagSpecification." + s + ".Tag.";
                        for (int t = 1; p.containsKey(prefix + t + ".Key"); t++) {
                            in.tags.put(p.get(prefix + t + ".Key"), p.getOrDefault(prefix + t + ".Value", ""));
                        }
                    }
                    instances.put(in.id, in);
                    item(xml, in);
                }
                xml.append("</instancesSet>");
                break;
            case "DescribeInstances":
                xml.append("<reservationSet>");
                List<Instance> found = new ArrayList<>();
                for (Instance in : instances.values()) {
                    if (matches(in, p)) {
                        found.add(in);
                    }
                }
                if (!found.isEmpty()) {
                    // Every matching instance comes back in a single reservation r-0, whereas EC2
                    // groups instances by the reservation that launched them.
                    xml.append("<item><reservationId>r-0</reservationId><ownerId>000000000000</ownerId><instancesSet>");
                    found.forEach(in -> item(xml, in));
                    xml.append("</instancesSet></item>");
                }
                xml.append("</reservationSet>");
                break;
            case "TerminateInstances":
                for (String id : indexed(p, "InstanceId.")) {
                    if (!instances.containsKey(id)) {
                        return error(400, "InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
                    }
                }
                xml.append("<instancesSet>");
                for (String id : indexed(p, "InstanceId.")) {
                    Instance in = instances.get(id);
                    xml.append("<item><instanceId>").append(id).append("</instanceId>");
                    state(xml.append("<previousState>"), in.state).append("</previousState>");
                    in.state = "terminated";
                    state(xml.append("<currentState>"), in.state).append("</currentState></item>");
                }
                xml.append("</instancesSet>");
                break;
            case "CreateTags":
                for (String id : indexed(p, "ResourceId.")) {
                    if (!instances.containsKey(id)) {
                        return error(400, "InvalidID", "The ID '" + id + "' is not valid");
                    }
                    for (int t = 1; p.containsKey("Tag." + t + ".Key"); t++) {
                        instances.get(id).tags.put(p.get("Tag." + t + ".Key"), p.getOrDefault("Tag." + t + ".Value", ""));
                    }
                }
                xml.append("<return>true</return>");
                break;
            case "DescribeRegions":
                // Only the region the request was signed for is listed, whereas EC2 lists every
                // region enabled for the account.
                xml.append("<regionInfo><item><regionName>").append(region(ex)).append("</regionName><regionEndpoint>")
                        .append(ex.getRequestHeaders().getFirst("Host")).append("</regionEndpoint></item></regionInfo>");
                break;
            default:
                return error(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
        }
        return new Object[] {200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + action + "Response xmlns=\"" + NS
                + "\"><requestId>" + UUID.randomUUID() + "</requestId>" + xml + "</" + action + "Response>"};
    }

    /** Filter.N.Name with Filter.N.Value.M: tag:KEY and instance-state-name, the ones AwsLoad uses. */
    private static boolean matches(Instance in, Map<String, String> p) {
        for (int f = 1; p.containsKey("Filter." + f + ".Name"); f++) {
            String name = p.get("Filter." + f + ".Name");
            List<String> values = indexed(p, "Filter." + f + ".Value.");
            String actual = name.equals("instance-state-name") ? in.state
                    : name.startsWith("tag:") ? in.tags.get(name.substring(4)) : null;
            if (!values.contains(actual)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> indexed(Map<String, String> p, String prefix) {
        List<String> values = new ArrayList<>();
        for (int i = 1; p.containsKey(prefix + i); i++) {
            values.add(p.get(prefix + i));
        }
        return values;
    }

    private static void item(StringBuilder xml, Instance in) {
        xml.append("<item><instanceId>").append(in.id).append("</instanceId>");
        state(xml.append("<instanceState>"), in.state).append("</instanceState>");
        xml.append("<privateIpAddress>").append(in.address).append("</privateIpAddress><tagSet>");
        in.tags.forEach((k, v) -> xml.append("<item><key>").append(esc(k)).append("</key><value>").append(esc(v)).append("</value></item>"));
        xml.append("</tagSet></item>");
    }

    private static StringBuilder state(StringBuilder xml, String state) {
        return xml.append("<code>").append(CODES.get(state)).append("</code><name>").append(state).append("</name>");
    }

    private static Object[] error(int status, String code, String message) {
        return new Object[] {status, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Errors><Error><Code>" + code
                + "</Code><Message>" + esc(message) + "</Message></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>"};
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
