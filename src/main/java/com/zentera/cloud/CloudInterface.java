package com.zentera.cloud;

import java.util.Set;

/**
 * A source of load-generator machines, as the console calls it. The executionId overloads fall
 * back to the plain ones for clouds that do not keep machines per execution.
 */
public interface CloudInterface {

    String getStatus();

    int startAMInstances(int num);

    /**
     * The defaults ignore executionId, so such clouds start, list and terminate all their
     * machines.
     */
    default int startAMInstances(int num, String executionId) {
        return startAMInstances(num);
    }

    String[] getAMInstances(int num);

    default String[] getAMInstances(int num, String executionId) {
        return getAMInstances(num);
    }

    String terminateAMIs();

    default String terminateAMIs(String executionId) {
        return terminateAMIs();
    }

    void setName(String lgName, String lgIp);

    Set<String> getOption(CloudOption option);
}
