/*
 * Answers the MBeanService calls from the running JVM's platform MBean server and ignores the
 * context argument. Each call wraps any exception it meets, including a malformed pattern, in a
 * RuntimeException; buildFullObjectsMap catches these and skips the MBean.
 */
package com.zentera.pmm.jmxpm.tree.mock;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jmanage.core.services.MBeanService;
import org.jmanage.core.services.ServiceContext;

/**
 * MBean service over this JVM's own MBean server, so TreeViewer.main runs with no server.
 */
public class MBeanServiceMock implements MBeanService {

    /**
     * The JVM's own server, so the tree shows the platform MBeans, such as memory, threads and
     * class loading.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    public List queryMBeans(ServiceContext context, String pattern) {
        try {
            // The null query adds no filter beyond the pattern; the server's set is copied into a
            // list.
            return new ArrayList<Object>(server.queryMBeans(new ObjectName(pattern), null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Set queryNames(ServiceContext context, String pattern) {
        try {
            return server.queryNames(new ObjectName(pattern), null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public MBeanInfo getMBeanInfo2(ServiceContext context, ObjectName name) {
        try {
            // getMBeanInfo2 maps to the server's plain getMBeanInfo.
            return server.getMBeanInfo(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object getAttribute(ServiceContext context, ObjectName name, String attribute) {
        try {
            return server.getAttribute(name, attribute);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
