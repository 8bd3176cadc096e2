/*
 * Stand-in for AWS ECS, which cannot be had here: ECS's JSON 1.1 protocol on loopback, answering
 * only the calls AwsEcs makes (RunTask, ListTasks, DescribeTasks, StopTask, TagResource) and
 * keeping the tasks it was asked to run, per cluster, each given a loopback address.
 * Run: EcsStub PORT ACCESS_KEY SECRET_KEY. See README, "Stand-ins".
 */
package com.zentera.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EcsStub extends AwsStub {

    private static final String JSON = "application/x-amz-json-1.1";
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Map<String, Object>> tasks = new LinkedHashMap<>();

    public EcsStub(String accessKey, String secretKey) {
        super(accessKey, secretKey);
    }

    public static void main(String[] args) throws Exception {
        int port = new EcsStub(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("ECS stand-in on http://127.0.0.1:" + port);
    }

    @Override
    protected Object[] authFailure() {
        return error(403, "UnrecognizedClientException", "The security token included in the request is invalid.");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object[] handle(HttpExchange ex, String body) throws Exception {
        String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
        String op = target.substring(target.lastIndexOf('.') + 1);
        Map<String, Object> in = mapper.readValue(body.isEmpty() ? "{}" : body, Map.class);
        String cluster = (String) in.getOrDefault("cluster", "default");
        String arn = "arn:aws:ecs:" + region(ex) + ":000000000000:";
        Map<String, Object> out = new LinkedHashMap<>();
        switch (op) {
            case "RunTask":
                int count = ((Number) in.getOrDefault("count", 1)).intValue();
                if (in.get("taskDefinition") == null || count < 1 || count > 10) {
                    return error(400, "InvalidParameterException", "taskDefinition is required and count must be between 1 and 10");
                }
                List<Object> started = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    Map<String, Object> task = new LinkedHashMap<>();
                    task.put("taskArn", arn + "task/" + cluster + "/" + UUID.randomUUID().toString().replace("-", ""));
                    task.put("clusterArn", arn + "cluster/" + cluster);
                    // Tasks are RUNNING as soon as RunTask returns in this stub, whereas ECS first
                    // reports a new task as PROVISIONING or PENDING.
                    task.put("lastStatus", "RUNNING");
                    task.put("desiredStatus", "RUNNING");
                    task.put("startedBy", in.get("startedBy"));
                    task.put("tags", new ArrayList<>((List<Object>) in.getOrDefault("tags", List.of())));
                    task.put("attachments", List.of(Map.of("type", "ElasticNetworkInterface",
                            "details", List.of(Map.of("name", "privateIPv4Address", "value", nextAddress())))));
                    tasks.put((String) task.get("taskArn"), task);
                    started.add(task);
                }
                out.put("tasks", started);
                out.put("failures", List.of());
                break;
            case "ListTasks":
                List<Object> arns = new ArrayList<>();
                for (Map<String, Object> task : tasks.values()) {
                    if (task.get("clusterArn").toString().endsWith("/" + cluster)
                            && (in.get("startedBy") == null || in.get("startedBy").equals(task.get("startedBy")))
                            && in.getOrDefault("desiredStatus", "RUNNING").equals(task.get("desiredStatus"))) {
                        arns.add(task.get("taskArn"));
                    }
                }
                out.put("taskArns", arns);
                break;
            case "DescribeTasks":
                List<Object> found = new ArrayList<>();
                for (Object id : (List<Object>) in.get("tasks")) {
                    // An unknown ARN adds null to tasks here, whereas ECS leaves it out and
                    // reports it under failures with reason MISSING.
                    found.add(tasks.get(id));
                }
                out.put("tasks", found);
                break;
            case "StopTask":
                Map<String, Object> task = tasks.get(in.get("task"));
                if (task == null) {
                    return error(400, "InvalidParameterException", "The referenced task was not found.");
                }
                task.put("desiredStatus", "STOPPED");
                // The stub stops the task at once, whereas ECS only sets desiredStatus to STOPPED
                // and moves lastStatus there later.
                task.put("lastStatus", "STOPPED");
                out.put("task", task);
                break;
            case "TagResource":
                Map<String, Object> tagged = tasks.get(in.get("resourceArn"));
                if (tagged == null) {
                    return error(400, "ResourceNotFoundException", "The specified resource could not be found.");
                }
                ((List<Object>) tagged.get("tags")).addAll((List<Object>) in.get("tags"));
                break;
            default:
                return error(400, "UnknownOperationException", "Unknown operation " + target);
        }
        return new Object[] {200, JSON, mapper.writeValueAsString(out)};
    }

    private Object[] error(int status, String type, String message) {
        return new Object[] {status, JSON, "{\"__type\":\"" + type + "\",\"message\":\"" + message + "\"}"};
    }
}
