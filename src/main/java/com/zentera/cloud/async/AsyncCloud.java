package com.zentera.cloud.async;

import com.zentera.aws.core.CloudException;
import com.zentera.cloud.CloudFactory;
import com.zentera.cloud.CloudInterface;
import com.zentera.cloud.CloudOption;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * Runs a cloud's start and terminate in the background, one after the other, so that they return
 * at once. The start also fetches the started machines, which getAMInstances gives once it has
 * finished. One wrapper is kept per clouds data file and cloud name, so its state outlives each
 * CloudFactory.getCloud call.
 */
public class AsyncCloud implements CloudInterface {
    private static final Logger log = Logger.getLogger(AsyncCloud.class.getName());
    /**
     * Keyed by file path and cloud name, and guarded by the static lock of asyncCloudFor.
     */
    private static final Map<String, AsyncCloud> clouds = new HashMap<>();

    private final CloudInterface cloud;
    /**
     * One thread runs jobs in submission order, so a terminate waits for an earlier start. It is a
     * daemon, so queued jobs do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AsyncCloud");
        t.setDaemon(true);
        return t;
    });
    // per execution id
    private final Map<String, Future<String[]>> starts = new LinkedHashMap<>();
    private final Map<String, Future<String>> terminations = new LinkedHashMap<>();

    private AsyncCloud(CloudInterface cloud) {
        this.cloud = cloud;
    }

    public static synchronized AsyncCloud asyncCloudFor(String cloudsDataXmlPath, String cloudName) {
        String key = cloudsDataXmlPath + "|" + cloudName;
        AsyncCloud async = clouds.get(key);
        if (async == null) {
            async = new AsyncCloud(CloudFactory.getCloud(cloudsDataXmlPath, cloudName, true));
            clouds.put(key, async);
        }
        return async;
    }

    /**
     * Says what is pending or done per execution id; the wrapped cloud's own status comes first
     * when nothing runs on it.
     */
    @Override
    public synchronized String getStatus() {
        StringBuilder resp = new StringBuilder();
        boolean pending = false;
        for (Map.Entry<String, Future<String[]>> start : starts.entrySet()) {
            resp.append("\nStart for ").append(start.getKey()).append(": ").append(describe(start.getValue()));
            pending |= !start.getValue().isDone();
        }
        for (Map.Entry<String, Future<String>> end : terminations.entrySet()) {
            resp.append("\nTermination for ").append(end.getKey()).append(": ").append(describe(end.getValue()));
            pending |= !end.getValue().isDone();
        }
        // While any job is pending, only the job lines are given and the wrapped cloud is not
        // asked. substring drops the leading newline.
        return pending ? resp.substring(1) : cloud.getStatus() + resp;
    }

    private static String describe(Future<?> job) {
        if (!job.isDone()) {
            return "pending";
        }
        try {
            // The job is done, so get returns at once.
            Object result = job.get();
            return "done " + (result instanceof String[] ? Arrays.toString((String[]) result) : result);
        } catch (InterruptedException | ExecutionException e) {
            return "failed " + e.getCause();
        }
    }

    @Override
    public int startAMInstances(int num) {
        return startAMInstances(num, null);
    }

    /**
     * @return num, at once: how many the wrapped cloud gives shows in getAMInstances once done
     */
    @Override
    public synchronized int startAMInstances(int num, String executionId) {
        log.info("Starting " + num + " in the background, execId : " + executionId);
        // A new start hides an older termination of the same id from the status.
        terminations.remove(executionId);
        starts.put(executionId, executor.submit(() -> {
            cloud.startAMInstances(num, executionId);
            // The job's result is the machine list, read right after the start in the same thread.
            return cloud.getAMInstances(num, executionId);
        }));
        return num;
    }

    @Override
    public String[] getAMInstances(int num) {
        return getAMInstances(num, null);
    }

    /**
     * @return the machines of the finished start for executionId, none while it is pending
     * @throws CloudException when the start failed
     */
    @Override
    public synchronized String[] getAMInstances(int num, String executionId) {
        // A null executionId is a key of its own here, not all executions.
        Future<String[]> start = starts.get(executionId);
        if (start == null || !start.isDone()) {
            return new String[0];
        }
        try {
            String[] machines = start.get();
            // Example: five machines and num 3 give the first three.
            return Arrays.copyOf(machines, Math.min(num, machines.length));
        } catch (InterruptedException | ExecutionException e) {
            throw new CloudException("Error starting machines." + e.getCause().getLocalizedMessage(), e.getCause());
        }
    }

    @Override
    public String terminateAMIs() {
        return terminateAMIs(null);
    }

    @Override
    public synchronized String terminateAMIs(String executionId) {
        if (executionId == null) {
            // A null id drops every recorded start; the termination is still recorded under null.
            starts.clear();
        } else {
            starts.remove(executionId);
        }
        terminations.put(executionId, executor.submit(() -> cloud.terminateAMIs(executionId)));
        return "Terminating in the background; see the status";
    }

    @Override
    public void setName(String lgName, String lgIp) {
        // Naming and options call the wrapped cloud directly, in the caller's thread, outside the
        // queue.
        cloud.setName(lgName, lgIp);
    }

    @Override
    public Set<String> getOption(CloudOption option) {
        return cloud.getOption(option);
    }

    @Override
    public String toString() {
        return "async " + cloud;
    }
}
