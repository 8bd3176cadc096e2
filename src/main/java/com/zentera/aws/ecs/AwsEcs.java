/*
 * Runs, lists, names and stops ECS tasks of one cluster that stand for load generators. Every task
 * is launched with the same startedBy value derived from the account local id, plus an execution
 * id tag when one is given. findTasks lists by that startedBy value and, for one execution, keeps
 * only tasks whose tags hold the execution id. The client comes from AwsLoad.configure with the
 * same credential, region and endpoint rules as EC2, and the cluster and task definition come from
 * the block's instance element.
 */
package com.zentera.aws.ecs;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.ecs.AmazonECS;
import com.amazonaws.services.ecs.AmazonECSClientBuilder;
import com.amazonaws.services.ecs.model.Attachment;
import com.amazonaws.services.ecs.model.AwsVpcConfiguration;
import com.amazonaws.services.ecs.model.DescribeTasksRequest;
import com.amazonaws.services.ecs.model.Failure;
import com.amazonaws.services.ecs.model.KeyValuePair;
import com.amazonaws.services.ecs.model.ListTasksRequest;
import com.amazonaws.services.ecs.model.ListTasksResult;
import com.amazonaws.services.ecs.model.NetworkConfiguration;
import com.amazonaws.services.ecs.model.RunTaskRequest;
import com.amazonaws.services.ecs.model.RunTaskResult;
import com.amazonaws.services.ecs.model.StopTaskRequest;
import com.amazonaws.services.ecs.model.Tag;
import com.amazonaws.services.ecs.model.TagResourceRequest;
import com.amazonaws.services.ecs.model.Task;
import com.zentera.aws.core.AwsLoad;
import com.zentera.aws.core.CloudException;
import com.zentera.cloud.AbstractCloud;
import com.zentera.cloud.CloudOption;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Load generators as AWS ECS tasks of the block's task definition on its cluster. Tasks are
 * started by a UUID made from the account local id (startedBy takes at most 36 characters) and
 * tagged with the execution id. The instance type is the launch type (FARGATE or EC2).
 */
public class AwsEcs extends AbstractCloud {
    private static final Logger log = Logger.getLogger(AwsEcs.class.getName());
    /**
     * The per-call limit the start loop splits num by.
     */
    private static final int MAX_RUN = 10;

    private final AmazonECS ecs;
    /**
     * Read once from the instance element. When unset it stays null and requests carry no cluster,
     * which ECS takes to mean its default cluster.
     */
    private final String cluster;

    public AwsEcs(String cloudsDataXmlPath, String cloudName) {
        super(cloudsDataXmlPath, cloudName);
        ecs = AwsLoad.configure(AmazonECSClientBuilder.standard(), cl, cloudName, accessKey, secretKey).build();
        cluster = cl.getAttribute(cloudName, "instance", "cluster", "cluster");
    }

    private String startedBy() {
        // nameUUIDFromBytes hashes the id's bytes into a fixed UUID string. The same account id
        // gives the same value on every call and in every process, which lets findTasks match
        // tasks started earlier.
        return UUID.nameUUIDFromBytes(getAccountLocalId().getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public String getStatus() {
        try {
            // Passes every task of this account, across executions, with each one's last reported
            // status such as PROVISIONING or RUNNING.
            return statusOf("Connected to AWS ECS cluster " + cluster + ".", findTasks(null), Task::getLastStatus);
        } catch (AmazonClientException e) {
            log.log(Level.WARNING, "Error getting ECS status", e);
            throw new CloudException("Error getting ECS status." + e.getMessage(), e);
        }
    }

    @Override
    public int startAMInstances(int num) {
        return startAMInstances(num, null);
    }

    @Override
    public int startAMInstances(int num, String executionId) {
        try {
            RunTaskRequest request = new RunTaskRequest().withCluster(cluster)
                    .withTaskDefinition(cl.getAttribute(cloudName, "instance", "taskDefinition", "taskDefinition"))
                    .withLaunchType(instanceType)
                    .withStartedBy(startedBy());
            if (executionId != null) {
                // The execution id goes in as a tag because startedBy already carries the account
                // value. findTasks reads it back by asking DescribeTasks for tags.
                request.withTags(new Tag().withKey(AwsLoad.EXECUTION_TAG).withValue(executionId));
            }
            String subnet = cl.getAttribute(cloudName, "instance", "subnet", "subnet");
            // With a subnet attribute, tasks get an awsvpc network interface in that subnet, whose
            // private address getAMInstances later reads. Without one, the request carries no
            // network configuration.
            if (subnet != null) {
                request.withNetworkConfiguration(new NetworkConfiguration()
                        .withAwsvpcConfiguration(new AwsVpcConfiguration().withSubnets(subnet)));
            }
            int started = 0;
            // RunTask starts at most ten tasks per call.
            for (int left = num; left > 0; left -= MAX_RUN) {
                // The same request object is reused and only its count changes. For num 25 the
                // counts sent are 10, 10 and 5, each with the same tags and subnet; a num of zero
                // or less sends nothing and returns 0.
                RunTaskResult result = ecs.runTask(request.withCount(Math.min(left, MAX_RUN)));
                // Tasks that could not be placed come back as failures, not as an exception. They
                // are only logged, so the returned count can be below num.
                started += result.getTasks().size();
                for (Failure failure : result.getFailures()) {
                    log.warning("Task not started: " + failure.getArn() + " " + failure.getReason());
                }
            }
            log.info("Requested " + num + " execId : " + executionId + ". Started " + started);
            return started;
        } catch (AmazonClientException e) {
            log.log(Level.WARNING, "Error starting tasks", e);
            throw new CloudException("Error starting tasks." + e.getMessage(), e);
        }
    }

    @Override
    public String[] getAMInstances(int num) {
        return getAMInstances(num, null);
    }

    @Override
    public String[] getAMInstances(int num, String executionId) {
        try {
            List<String> addresses = new ArrayList<>();
            for (Task task : findTasks(executionId)) {
                // Only the private IPv4 address from the task's attachments is offered; a task
                // with no such detail is left out.
                String address = privateAddress(task);
                if (address != null) {
                    addresses.add(address);
                }
            }
            return addresses.toArray(new String[0]);
        } catch (AmazonClientException e) {
            log.log(Level.WARNING, "Error listing tasks", e);
            throw new CloudException("Error listing tasks." + e.getMessage(), e);
        }
    }

    @Override
    public String terminateAMIs() {
        return terminateAMIs(null);
    }

    @Override
    public String terminateAMIs(String executionId) {
        try {
            StringBuilder resp = new StringBuilder();
            // Each matching task gets its own StopTask call. The returned task shows its desired
            // status, so each line holds a tab, the task ARN and STOPPED, and the stop reason
            // carries the inherited machine signature.
            for (Task task : findTasks(executionId)) {
                Task stopped = ecs.stopTask(new StopTaskRequest().withCluster(cluster).withTask(task.getTaskArn())
                        .withReason("Terminated by " + getMachineSignature())).getTask();
                resp.append("\t").append(stopped.getTaskArn()).append(' ').append(stopped.getDesiredStatus()).append("\n");
            }
            // An empty buffer means no task matched, so the caller gets a message rather than an
            // empty string.
            return resp.length() == 0 ? "No tasks to stop" : resp.toString();
        } catch (AmazonClientException e) {
            log.log(Level.WARNING, "Error stopping tasks", e);
            throw new CloudException("Error stopping tasks." + e.getMessage(), e);
        }
    }

    /**
     * Tags the task holding lgIp with Name = lgName.
     */
    @Override
    public void setName(String lgName, String lgIp) {
        try {
            for (Task task : findTasks(null)) {
                // Tasks are matched on their private address only, the same one getAMInstances
                // hands out. Every matching task is tagged, each with its own TagResource call.
                if (lgIp.equals(privateAddress(task))) {
                    ecs.tagResource(new TagResourceRequest().withResourceArn(task.getTaskArn())
                            .withTags(new Tag().withKey("Name").withValue(lgName)));
                }
            }
        } catch (AmazonClientException e) {
            log.log(Level.WARNING, "Error naming task " + lgIp, e);
            throw new CloudException("Error naming task " + lgIp + "." + e.getMessage(), e);
        }
    }

    @Override
    public Set<String> getOption(CloudOption option) {
        // No options are offered for ECS, so the set is always empty.
        return Collections.emptySet();
    }

    /**
     * This console's tasks meant to run, of one execution or, with a null executionId, of all.
     */
    private List<Task> findTasks(String executionId) {
        List<Task> found = new ArrayList<>();
        // With a null executionId the tag's value is null, but it is never compared because the
        // test below short-circuits. SDK model tags compare by key and value, so contains matches
        // only that exact pair.
        Tag execution = new Tag().withKey(AwsLoad.EXECUTION_TAG).withValue(executionId);
        // Filtering by startedBy limits the listing to tasks launched under this account's value,
        // across all executions.
        ListTasksRequest list = new ListTasksRequest().withCluster(cluster).withStartedBy(startedBy());
        do {
            // A page holds at most 100 tasks, as many as DescribeTasks takes.
            ListTasksResult page = ecs.listTasks(list);
            // Empty pages skip the describe step, so DescribeTasks is never called with an empty
            // task list.
            if (!page.getTaskArns().isEmpty()) {
                // Including TAGS is what fills getTags. Without it the execution test below could
                // never match.
                for (Task task : ecs.describeTasks(new DescribeTasksRequest().withCluster(cluster)
                        .withTasks(page.getTaskArns()).withInclude("TAGS")).getTasks()) {
                    if (executionId == null || task.getTags().contains(execution)) {
                        found.add(task);
                    }
                }
            }
            // The first call always runs without a token, and the loop ends when a page returns
            // none. For example, 250 tasks take three pages of at most 100.
            list.setNextToken(page.getNextToken());
        } while (list.getNextToken() != null);
        return found;
    }

    private static String privateAddress(Task task) {
        // Returns the first privateIPv4Address detail found across all attachments, or null for a
        // task with no attachment carrying one.
        for (Attachment attachment : task.getAttachments()) {
            for (KeyValuePair detail : attachment.getDetails()) {
                if ("privateIPv4Address".equals(detail.getName())) {
                    return detail.getValue();
                }
            }
        }
        return null;
    }
}
