package com.zentera.pmm.jmxpm;

import com.zentera.pmm.jmxpm.tree.TreeViewer;
import com.zentera.soapws.NativeLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;

import org.jmanage.core.services.MBeanService;
import org.jmanage.core.services.ServiceContext;

/**
 * jManage set-up and the unfiltered object map for JMXPMCore.
 */
public class JMXPMCoreHelper {

  private static NativeLogger logger = NativeLogger.getLogger();

  /** Attribute types JMXPMCore reads as plain numbers. */
  private static final Set<String> numericTypes = new HashSet<String>(Arrays.asList(
      "byte", "short", "int", "long", "float", "double",
      "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
      "java.lang.Float", "java.lang.Double"));

  /**
   * The jManage service used here keeps no files, so there is no root folder to prepare.
   */
  public static void initJmanageRoot(Map<String, String> connectionMap) {
  }

  /**
   * One object per MBean on the server (UI name and query = its ObjectName), with its readable
   * numeric attributes as counters, named as TreeViewer names them.
   */
  public static Map<String, ObjectBeanMap> buildFullObjectsMap(MBeanService mbeanService, ServiceContext context) {
    Map<String, ObjectBeanMap> result = new LinkedHashMap<String, ObjectBeanMap>();
    // The TreeSet sorts by ObjectName's natural order, so objects are listed in the same order on
    // every build.
    Set<ObjectName> names = new TreeSet<ObjectName>(mbeanService.queryNames(context, "*:*"));

    for (ObjectName name : names) {
      try {
        Map<String, String> counters = new LinkedHashMap<String, String>();

        // An attribute is kept only if it is readable and its type name is in numericTypes. Other
        // Number types, such as BigDecimal, never become counters.
        for (MBeanAttributeInfo attr : mbeanService.getMBeanInfo2(context, name).getAttributes()) {
          if (attr.isReadable() && numericTypes.contains(attr.getType()))
            counters.put(TreeViewer.splitName(attr.getName()), attr.getName());
        }

        // An MBean without a qualifying attribute gets no object.
        if (counters.isEmpty())
          continue;

        ObjectBeanMap obm = new ObjectBeanMap();
        obm.setObjectUIName(name.toString());
        obm.setRequest(name.toString());
        obm.setCounters(counters);
        result.put(name.toString(), obm);
      } catch (RuntimeException e) {
        // An MBean whose info cannot be read is logged and skipped, and the rest still load.
        logger.error("Cannot read MBean " + name + ". Skip it.", e);
      }
    }

    return result;
  }
}
