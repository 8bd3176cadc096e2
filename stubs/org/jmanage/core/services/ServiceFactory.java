/*
 * Stand-in for jManage's service factory (jManage is not served): local mode only, where the
 * MBean service runs in this JVM and reaches the servers over the JDK's JMX remote client.
 */
package org.jmanage.core.services;

public class ServiceFactory {

    public static final int MODE_LOCAL = 0;

    private static MBeanService mbeanService;

    public static synchronized void init(int mode) {
        if (mbeanService == null)
            mbeanService = new LocalMBeanService();
    }

    public static synchronized MBeanService getMBeanService() {
        return mbeanService;
    }
}
