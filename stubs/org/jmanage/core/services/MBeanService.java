/*
 * Stand-in for jManage's MBean service (jManage is not served): the MBean server calls, made on
 * the server a context names. Failures are unchecked and keep their cause.
 */
package org.jmanage.core.services;

import java.util.List;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

public interface MBeanService {

    /** The ObjectInstances matching the pattern. */
    List queryMBeans(ServiceContext context, String pattern);

    /** The ObjectNames matching the pattern. */
    Set queryNames(ServiceContext context, String pattern);

    MBeanInfo getMBeanInfo2(ServiceContext context, ObjectName name);

    /** The attribute's value as the server gives it; throws if the MBean has no such attribute. */
    Object getAttribute(ServiceContext context, ObjectName name, String attribute);
}
