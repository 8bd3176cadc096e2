/*
 * Stand-in part (jManage is not served): the MBean service of local mode, calling the MBean
 * server over the connection each ServiceContextImpl keeps.
 */
package org.jmanage.core.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

class LocalMBeanService implements MBeanService {

    public List queryMBeans(ServiceContext context, String pattern) {
        try {
            return new ArrayList<Object>(connection(context).queryMBeans(new ObjectName(pattern), null));
        } catch (Exception e) {
            throw new RuntimeException("queryMBeans " + pattern + " failed", e);
        }
    }

    public Set queryNames(ServiceContext context, String pattern) {
        try {
            return connection(context).queryNames(new ObjectName(pattern), null);
        } catch (Exception e) {
            throw new RuntimeException("queryNames " + pattern + " failed", e);
        }
    }

    public MBeanInfo getMBeanInfo2(ServiceContext context, ObjectName name) {
        try {
            return connection(context).getMBeanInfo(name);
        } catch (Exception e) {
            throw new RuntimeException("getMBeanInfo " + name + " failed", e);
        }
    }

    public Object getAttribute(ServiceContext context, ObjectName name, String attribute) {
        try {
            return connection(context).getAttribute(name, attribute);
        } catch (Exception e) {
            throw new RuntimeException("getAttribute " + name + " " + attribute + " failed", e);
        }
    }

    private MBeanServerConnection connection(ServiceContext context) throws Exception {
        return ((ServiceContextImpl) context).getConnection();
    }
}
