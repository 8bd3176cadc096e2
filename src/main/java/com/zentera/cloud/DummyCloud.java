package com.zentera.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A cloud that allocates nothing outside this process: its machines are loopback addresses
 * 127.0.0.1, 127.0.0.2, ... (each a name for this host), kept per cloud and execution id for
 * the life of the JVM, so every instance of the same cloud sees them. A null execution id in
 * get and terminate means all of the cloud's machines. The machines are kept under the class
 * lock.
 */
public class DummyCloud extends AbstractCloud {
    private static final Logger log = Logger.getLogger(DummyCloud.class.getName());
    // {cloud name, execution id, address} per machine
    private static final List<String[]> machines = new ArrayList<>();
    /**
     * Counts addresses handed out over the JVM's life. It is never reset, not even when machines
     * are terminated.
     */
    private static int allocated;

    public DummyCloud(String cloudsDataXmlPath, String cloudName) {
        super(cloudsDataXmlPath, cloudName);
    }

    /**
     * Callers must hold the class lock, as machines is shared and unsynchronised.
     */
    private List<String[]> machinesOf(String executionId) {
        List<String[]> found = new ArrayList<>();
        for (String[] m : machines) {
            if (m[0].equals(cloudName) && (executionId == null || executionId.equals(m[1]))) {
                found.add(m);
            }
        }
        return found;
    }

    @Override
    public String getStatus() {
        synchronized (DummyCloud.class) {
            return "Dummy cloud " + cloudName + ". Running: " + machinesOf(null).size();
        }
    }

    @Override
    public int startAMInstances(int num) {
        return startAMInstances(num, null);
    }

    @Override
    public int startAMInstances(int num, String executionId) {
        synchronized (DummyCloud.class) {
            for (int i = 0; i < num; i++) {
                machines.add(new String[] {cloudName, executionId, "127.0.0." + (allocated++ % 254 + 1)});
            }
        }
        log.info("Started " + num + " execId : " + executionId);
        return num;
    }

    @Override
    public String[] getAMInstances(int num) {
        return getAMInstances(num, null);
    }

    @Override
    public String[] getAMInstances(int num, String executionId) {
        List<String> addresses = new ArrayList<>();
        synchronized (DummyCloud.class) {
            for (String[] m : machinesOf(executionId)) {
                // The first num matches, in start order, are returned.
                if (addresses.size() < num) {
                    addresses.add(m[2]);
                }
            }
        }
        return addresses.toArray(new String[0]);
    }

    @Override
    public String terminateAMIs() {
        return terminateAMIs(null);
    }

    @Override
    public String terminateAMIs(String executionId) {
        StringBuilder resp = new StringBuilder();
        synchronized (DummyCloud.class) {
            // machinesOf returns a new list, so removing from machines inside this loop does not
            // disturb the iteration.
            for (String[] m : machinesOf(executionId)) {
                // Arrays compare by identity, so only this entry goes even if another holds the
                // same address.
                machines.remove(m);
                resp.append("\t").append(m[2]).append(" terminated\n");
            }
        }
        return resp.toString();
    }

    @Override
    public void setName(String lgName, String lgIp) {

    }

    @Override
    public Set<String> getOption(CloudOption option) {
        return Collections.emptySet();
    }
}
