package com.zentera.pmm.jmxpm;

import com.zentera.soapws.NativeLogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.ini4j.Ini;

/**
 * Settings checks and filter INI parsing for JMXPMCore.
 */
public class MiscUtils {

  private static NativeLogger logger = NativeLogger.getLogger();

  /**
   * servertype is always required; host and port only where the service URL (the given one or
   * the default) has their placeholders.
   */
  public static boolean checkMinimalRequiredSettings(Map<String, String> connectionMap) {
    if (connectionMap == null) {
      logger.log("No connection settings given.");
      return false;
    }

    String url = connectionMap.get("jmx-service-url");
    boolean result = checkSetting(connectionMap, "servertype");

    // &= is used rather than && so that every missing setting is logged, not only the first.
    if (url == null || url.indexOf("{host}") >= 0)
      result &= checkSetting(connectionMap, "host");
    if (url == null || url.indexOf("{port}") >= 0)
      result &= checkSetting(connectionMap, "port");

    return result;
  }

  private static boolean checkSetting(Map<String, String> connectionMap, String key) {
    if (connectionMap.get(key) == null) {
      logger.log("Required setting '" + key + "' not found.");
      return false;
    }
    return true;
  }

  /**
   * True if every class file or package folder can be found by the class loader.
   */
  public static boolean checkPackagesClasses(String[] paths) {
    boolean result = true;

    // Checking continues after a miss, so every missing path is logged.
    for (int i = 0; i < paths.length; i++) {
      // Paths are class loader resource names, slash-separated with no leading slash, for example
      // org/ini4j/Ini.class or org/ini4j/.
      if (MiscUtils.class.getClassLoader().getResource(paths[i]) == null) {
        logger.log("Required class or package not found: " + paths[i]);
        result = false;
      }
    }

    return result;
  }

  /**
   * Each section with Domain and Filter is one object: the section name is its UI name,
   * Domain + ":" + Filter its MBean query, every other key a counter (UI name = attribute path).
   */
  public static Map<String, ObjectBeanMap> parseIniFile(Ini ini) {
    Map<String, ObjectBeanMap> result = new LinkedHashMap<String, ObjectBeanMap>();

    for (Ini.Section section : ini.values()) {
      String domain = section.get("Domain");
      String filter = section.get("Filter");

      // ini4j also makes an empty parent section for a name with '/' in it.
      if (domain == null || filter == null)
        continue;

      // For example, Domain java.lang and Filter type=Memory give java.lang:type=Memory.
      String request = domain + ":" + filter;

      try {
        // The name is parsed only to reject bad syntax. Patterns such as type=* are accepted.
        new ObjectName(request);
      } catch (MalformedObjectNameException e) {
        logger.log("Section '" + section.getName() + "': bad query '" + request + "'. Skipping.");
        continue;
      }

      // A section with only Domain and Filter gets an empty counter map, and removeEmptyObjects
      // drops it.
      Map<String, String> counters = new LinkedHashMap<String, String>();

      for (String key : section.keySet()) {
        if (!key.equals("Domain") && !key.equals("Filter"))
          counters.put(key, section.get(key));
      }

      ObjectBeanMap obm = new ObjectBeanMap();
      obm.setObjectUIName(section.getName());
      obm.setRequest(request);
      obm.setCounters(counters);
      // A later section with the same name replaces the earlier entry.
      result.put(section.getName(), obm);
    }

    return result;
  }

  /**
   * Drops objects whose counters are null or empty. Removal goes through the iterator, so the map
   * is never changed outside it while it is being walked.
   */
  public static void removeEmptyObjects(Map<String, ObjectBeanMap> objectsMap) {
    Iterator<ObjectBeanMap> it = objectsMap.values().iterator();

    while (it.hasNext()) {
      Map counters = it.next().getCounters();

      if (counters == null || counters.isEmpty())
        it.remove();
    }
  }
}
