package com.zentera.pmm.core;

/**
 * A performance-monitor provider, as the native monitor drives it: init, then the
 * host objects, their counters and values, refreshed on demand.
 */
public interface IPmmProvider {

    int init();

    String[] getHostObjList();

    String[] getCounters(String hostObj);

    String getExplanation(String objectUIName, String counterUIName);

    String[] getMBeanValue(String hostObj, String[] uiCounterNames);

    /**
     * Clears and rereads every value. The providers shown return 0 on success and a non-zero code
     * on failure.
     */
    int refresh();
}
