/*
 * Connects to a Java application server's MBean server through jManage's MBeanService, finds which
 * performance counters can be read there, and serves their names, descriptions and current numeric
 * values. init(String) or init() must run first: it fills connectionMap, builds the
 * ServiceContext, and probes the connection with a query meant to match nothing. Then
 * discoveryMBeans fills objectsMap from the filter INI file or, for a generic JSR-160 server
 * without one, from every MBean the helper finds. getHostObjList, getCounters, getExplanation and
 * getMBeanValue only read objectsMap and its ObjectBeanMap entries, and getMBeanValue re-runs the
 * object's query on every call. init returns 0 on success and a nonzero code that depends on the
 * step that failed.
 */
package com.zentera.pmm.jmxpm;

import com.zentera.pmm.core.IPmmProvider;
import com.zentera.pmm.core.RootPmmProvider;
import com.zentera.pmm.jmxpm.common.JMXPMJniInterface;
import com.zentera.pmm.jmxpm.tree.TreeViewer;
import com.zentera.soapws.NativeLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.management.openmbean.CompositeData;

import org.ini4j.Ini;
import org.ini4j.InvalidIniFormatException;
import org.jmanage.core.auth.User;
import org.jmanage.core.services.MBeanService;
import org.jmanage.core.services.ServiceContext;
import org.jmanage.core.services.ServiceContextImpl;
import org.jmanage.core.services.ServiceFactory;

public class JMXPMCore implements JMXPMJniInterface, IPmmProvider{

  /**
   * Matched in init by substring, so a value such as "Apache Tomcat 9" selects the Tomcat branch.
   */
  private String serverType;
  /**
   * Directory of the filter INI; when null, new File(null, name) resolves the file name against
   * the working directory.
   */
  private String filterFilePath;
  /**
   * Defaults to "JMX-<servertype>-FilterSettings.ini" when the "filter-filename" setting is
   * absent.
   */
  private String filterFileName;

  /**
   * Created once by init and used by every later query, always together with context.
   */
  private MBeanService mbeanService;
  /**
   * Carries the application server type, the module configuration with host, port and URL, and for
   * WebSphere the user; every query passes it.
   */
  private ServiceContext context;

	/**
	 * Discovered objects, keyed by the name that getCounters, getExplanation and getMBeanValue
	 * receive; null until discoveryMBeans runs, then pruned to objects whose query matched exactly
	 * one MBean.
	 */
	private Map<String, ObjectBeanMap> objectsMap; 
	
	private NativeLogger logger = NativeLogger.getLogger();
  /**
   * Settings keyed by names such as "host", "port", "servertype", "login" and "password"; null
   * until set by the constructor or parsed in init(String).
   */
  private Map<String, String> connectionMap = null;
	
	public JMXPMCore(){

	}
	
	/**
	 * Supplying the settings here makes a later init(String) skip parsing and ignore its argument.
	 */
	public JMXPMCore(Map<String, String> connectionMap){

    this.connectionMap = connectionMap;
	}

  public void initNativeLogger(){
    NativeLogger.initNativeLogger();
  }

  /**
   * This takes the connection String and parses it into a map
   * (unless a map was already given) and then delegates to init()
   *
   * @param connectionString
   * @return
   */
	public int init(String connectionString) {
    logger.log("JMXPMCore::init()");
		logger.log("connectionString = " + RootPmmProvider.maskPassword(connectionString));
    logger.log("instance = " + this);

    if (connectionMap == null) {
      connectionMap = new HashMap<String, String>();

      // Pairs are split on ';' and then at '=', so "host=srv1;port=9999" yields {host=srv1,
      // port=9999}; a later duplicate key overwrites an earlier one, and a token with nothing
      // after '=' makes the second nextToken throw NoSuchElementException.
      StringTokenizer tokens = new StringTokenizer(connectionString, ";");

      while (tokens.hasMoreTokens()) {
        String token = tokens.nextToken();
        StringTokenizer st = new StringTokenizer(token, "=");
        String key = st.nextToken();
        String value = st.nextToken();
        connectionMap.put(key, value);
      }
    }

    return init();
  }

  public int init() {
    // Returns 5 before anything is created, so context and mbeanService stay unset after this
    // failure.
    if (!MiscUtils.checkMinimalRequiredSettings(this.connectionMap)) {
      logger.log("Some of required settings not available. Stopping.");
      return 5;
    }

    this.context = new ServiceContextImpl();
    HashMap<String, String> moduleConfiguration = new HashMap<String, String>();

    ServiceFactory.init(ServiceFactory.MODE_LOCAL);
    this.mbeanService = ServiceFactory.getMBeanService();

    this.serverType = this.connectionMap.get("servertype");
    this.filterFilePath = this.connectionMap.get("pmm-extensions-dir");
    this.filterFileName = this.connectionMap.get("filter-filename");

    // Example: servertype "Tomcat" with no "filter-filename" gives
    // "JMX-Tomcat-FilterSettings.ini", looked up in the "pmm-extensions-dir" directory.
    if (this.filterFileName == null)
      this.filterFileName = "JMX-" + this.serverType + "-FilterSettings.ini";

    // Branches are tried in order and the first substring match wins; JBoss and WebSphere first
    // check that their client classes are on the classpath and return 2 if not, and any type
    // matching no branch returns 1.
    if (this.serverType.indexOf("JBoss") >= 0) {
      boolean result = MiscUtils.checkPackagesClasses(
          new String[]{"org/jboss/jmx/adaptor/rmi/RMIAdaptor.class"});

      if (!result)
        return 2;

      this.context.setAppServerType("jboss");

    } else if (this.serverType.indexOf("WebSphere") >= 0) {
      boolean result = MiscUtils.checkPackagesClasses(new String[]{
              "com/ibm/websphere/management/AdminClient.class",
              "com/ibm/ws/pmi/j2ee/",
              "com/ibm/CORBA/iiop/ObjectURL.class"
          });

      if (!result)
        return 2;

      // Only WebSphere passes credentials through a User in the context; the other types get login
      // and password through the module configuration further down.
      String login = this.connectionMap.get("login");
      String password = this.connectionMap.get("password");

      User user = new User();
      user.setUsername(login);
      user.setPlaintextPassword(password);

      this.context.setUser(user);
      this.context.setAppServerType("websphere");

    } else if (this.serverType.indexOf("Tomcat") >= 0) {
      this.context.setAppServerType("jsr160");

    } else if (this.serverType.indexOf("JSR-160 Enabled Server") >= 0) {
      this.context.setAppServerType("jsr160");

    } else if (this.serverType.indexOf("Geronimo") >= 0) {
      this.context.setAppServerType("jsr160");
      this.filterFilePath = this.connectionMap.get("pmm-extensions-dir");

    } else if (this.serverType.indexOf("LiveCycle") >= 0) {
      this.context.setAppServerType("jsr160");
      this.filterFilePath = this.connectionMap.get("pmm-extensions-dir");

    } else if (this.serverType.indexOf("WebLogic") >= 0) {
      this.context.setAppServerType("weblogic");
      this.filterFilePath = this.connectionMap.get("pmm-extensions-dir");

    } else if (this.serverType.indexOf("SAP") >= 0) {
      MiscUtils.checkPackagesClasses(new String[]{
              "com/sap/jmx/remote/JmxConnectionFactory.class",
              "com/sap/engine/services/jmx/connector/p4/ConnectorFactory.class",
              "com/sap/exception/io/SAPIOException.class",
              "com/sap/tc/logging/Formatter.class"
          });

      this.context.setAppServerType("sap");
      this.filterFilePath = this.connectionMap.get("pmm-extensions-dir");

    } else {
      this.logger.error("Not supported type of AS = " + this.serverType);
      return 1;
    }

    logger.log("filterFilePath = " + this.filterFilePath);

    JMXPMCoreHelper.initJmanageRoot(this.connectionMap);

    String host = this.connectionMap.get("host");
    String port = this.connectionMap.get("port");

    String jndiPath = this.connectionMap.get("jndi-path");
    String jmxServiceUrl = this.connectionMap.get("jmx-service-url");

    String login = this.connectionMap.get("login");
    String password = this.connectionMap.get("password");

    moduleConfiguration.put("host", host);
    moduleConfiguration.put("port", port);

    // A missing "jndi-path" defaults to "jmxrmi" and fills the {jndipath} placeholder.
    if (jndiPath == null) {
      jndiPath = "jmxrmi";
    }

    moduleConfiguration.put("jndi-path", jndiPath);

    if (jmxServiceUrl == null) {
      jmxServiceUrl = "service:jmx:rmi:///jndi/rmi://{host}:{port}/{jndipath}";
    }

    jmxServiceUrl = jmxServiceUrl.replaceAll("\\{host\\}", host);
    jmxServiceUrl = jmxServiceUrl.replaceAll("\\{port\\}", port);
    jmxServiceUrl = jmxServiceUrl.replaceAll("\\{jndipath\\}", jndiPath);

    moduleConfiguration.put("jmx-service-url", jmxServiceUrl);

    // Credentials are added only when present, so the configuration never holds null login or
    // password entries.
    if (login != null)
      moduleConfiguration.put("login", login);

    if (password != null)
      moduleConfiguration.put("password", password);

    this.context.setModuleConfiguration(moduleConfiguration);

    String showTree = this.connectionMap.get("show-tree");

    // The tree viewer is shown only for "true" in any letter case, and init continues only after
    // showJMXTree returns.
    if (showTree != null && showTree.equalsIgnoreCase("true")) {
      TreeViewer.showJMXTree(this.mbeanService, this.context);
      this.logger.log("tree closed");
    }

    // do fake request to trigger connection initialization.
    List mbeanDataList = null;

    try {
      // A working connection returns an empty list for this pattern; the query forces the
      // connection to open so that connection and classpath errors surface here and not during
      // discovery.
      mbeanDataList = this.mbeanService.queryMBeans(this.context, "Z:Z=You-Will-Never-Find-Such-MBean");
    } catch (Throwable t) {
      Throwable cause = t;

      // The cause chain is walked so a NoClassDefFoundError wrapped in another exception still
      // gives code 2; any other throwable gives 6.
      while (cause != null) {
        if (cause instanceof NoClassDefFoundError) {
          this.logger.error("Required Library not found :" + cause.getMessage(), t);
          this.logger.showError("Required Library not found :" + cause.getMessage(), t);
          return 2;
        }

        cause = cause.getCause();
      }

      this.logger.error("Connection error", t);
      this.logger.showError("Connection Error", t);
      return 6;
    }

    // Any MBean matching the probe pattern is treated as a failed initialization and returns 6.
    if (mbeanDataList.size() == 0) {
      this.logger.log("INITIALIZATION FINISHED SUCCESSFULLY");
    } else {
      this.logger.log("INITIALIZATION FINISHED UNSUCCESSFULLY");
      return 6;
    }

    // Discovery's own code (0, 4, 6 or 7) is passed through unchanged as init's result.
    int result = this.discoveryMBeans();
    
    if (result == 0) {
      this.logger.log("DISCOVERY FINISHED SUCCESSFULLY");
      return 0;
    } else {
      this.logger.log("DISCOVERY FINISHED UNSUCCESSFULLY. Result Code:" + result);
    }
      
    return result;
  }
 
  /**
   * read the ini file and perform the needed quieries to prepare the
   * local object map
   * @return
   */
  private int discoveryMBeans() {
    logger.log("JMXPMCore::discoveryMBeans");

    // prepare the filters
    // read ini file
    Ini ini = null;
    File iniFile = new File(this.filterFilePath, this.filterFileName);

    // A missing file is fatal with code 4 except for the "JSR-160 Enabled Server" type, which
    // carries on with ini left null.
    if (!iniFile.isFile()) {
      if (this.serverType.indexOf("JSR-160 Enabled Server") < 0) {
        logger.error("INI file " + this.filterFileName + " not found.");
        return 4;
      } else {
        logger.log("General JMX ini file not found. Not using filter.");
      }
    } else {
      // try-with-resources closes the reader; a malformed INI or a read error gives 6, and a file
      // gone between the isFile check and the open gives 4.
      try (FileReader reader = new FileReader(iniFile)) {
        ini = new Ini(reader);
      } catch (InvalidIniFormatException e) {
        logger.error("Error during INI file parsing: " + e.getMessage(), e);
        return 6;
      } catch (FileNotFoundException e) {
        logger.log("INI file " + this.filterFileName + " not found.");
        return 4;
      } catch (IOException e) {
        logger.error("IOException occured while parsing INI file " + this.filterFileName + ".", e);
        return 6;
      }

      logger.log("Filter file  = " + iniFile.getAbsolutePath());
    }

    // Without an INI every MBean the helper finds becomes an object; with one, only the objects
    // the file describes.
    if (ini == null) {
      this.objectsMap = JMXPMCoreHelper.buildFullObjectsMap(this.mbeanService, this.context);
    } else {
      this.objectsMap = MiscUtils.parseIniFile(ini);
    }

    // Code 7 covers both a null map and one with no objects.
    if (this.objectsMap == null || this.objectsMap.isEmpty()) {
      this.logger.log("No Counters found.");
      return 7;
    }

    // execute the queries per object, keep only objects that are found in the AS
    MiscUtils.removeEmptyObjects(this.objectsMap);
 
    // Removing through the key-set iterator also removes the entry from objectsMap, letting the
    // loop drop objects while iterating without a ConcurrentModificationException.
    Iterator it = this.objectsMap.keySet().iterator();

    while (it.hasNext()) {
      String key = (String) it.next();
      ObjectBeanMap obm = this.objectsMap.get(key);

      // select only existing objects
      String request = obm.getRequest();
      // Queries the server once per object; the set is read only for its size and its single name.
      Set objectNameSet = mbeanService.queryNames(context, request);

      if (objectNameSet.isEmpty() || objectNameSet.size() > 1) {
        // if there is not a unique object, then continue thru quieries;
        // for this object, unique is considered to be only ONE-instance objects
        logger.log("Request '" + request + "' retuns empty or >1 objects. Skipping.");
        logger.log("size = " + objectNameSet.size());
        it.remove();
        continue;
      }

      // remove counters repond invalid attributes.
      Iterator aloneObjIt = objectNameSet.iterator();
      // Exactly one name is in the set at this point.
      ObjectName name = (ObjectName) aloneObjIt.next();
      Map<String, String> descriptionsMap = new HashMap<String, String>();
      Map<String, String> counters = obm.getCounters();
      Iterator<String> countersIt = counters.keySet().iterator();

      while (countersIt.hasNext()) {
        String counterKey = countersIt.next();
        String value = counters.get(counterKey);

        // A counter value without ':' is a plain attribute name; one with ':' is a complex spec
        // resolved by getComplexAttributeValue.
        if (value.indexOf(":") == -1) {
          // plain attribute
          MBeanInfo info = mbeanService.getMBeanInfo2(context, name);
          MBeanAttributeInfo[] attrs = info.getAttributes();
          // A plain counter stays only if the MBean declares a readable attribute with exactly
          // that name, compared case-sensitively.
          boolean attribAvailable = checkPlainAttribute(attrs, value);

          if (!attribAvailable) {
            // Removing through countersIt changes the ObjectBeanMap's own counters map, because
            // getCounters returns the stored map itself.
            countersIt.remove();
            logger.log("REMOVE counterKey = " + counterKey);
          }
        } else {
          // complex attribute
          try {
            // The value is read only to prove the spec resolves and is then discarded; any
            // exception from either call drops the counter, so getMBeanValue later sees only specs
            // that worked once.
            getComplexAttributeValue(name, value);
            String description = getComplexAttributeDescription(name, value);
            descriptionsMap.put(counterKey, description);

          } catch (Exception e) {
            String errorMsg = "Failed for Object = " + key + ", attribName = " + value + ". Skip it.";
            logger.error(errorMsg, e);

            countersIt.remove();
          }
        }
      }

      // Only complex counters get descriptions, so getExplanation returns null for plain ones.
      obm.setDescriptions(descriptionsMap);
    }

    // remove the objects that do not have counters
    MiscUtils.removeEmptyObjects(this.objectsMap);

    // print the result map
    it = this.objectsMap.keySet().iterator();

    while (it.hasNext()) {
      String key = (String) it.next();
      ObjectBeanMap obm = this.objectsMap.get(key);
      Map counters = obm.getCounters();

      logger.log("ObjectUIName = " + obm.getObjectUIName() + ", counters size = " + counters.size());
      logger.log("Counters = " + counters);
    }

    logger.log("JMXPMCore::discoveryMBeans finished");
    
    return 0;
  }

  /**
   * get the objects names
   */
	public String[] getHostObjList() {
    // Needs a successful init first, since objectsMap is null before discovery; the order is
    // whatever objectsMap iterates in.
    Iterator<String> it = this.objectsMap.keySet().iterator();
    String[] result = new String[this.objectsMap.size()];
    int i = 0;

    while (it.hasNext()) {
      String key = it.next();
      ObjectBeanMap obm = this.objectsMap.get(key);
      String objUIName = obm.getObjectUIName();

      logger.log("getHostObjList: add to result objUIName = " + objUIName);
      result[i] = objUIName;
      i++;
    }

    return result;
  }

  /**
   * Find out if the attribute is readable and present
   */
  private boolean checkPlainAttribute(MBeanAttributeInfo[] attrs, String value) {
    // find out if attribute is availeble
    boolean attribAvailable = false;

    for (int j = 0; j < attrs.length; j++) {
      // The scan does not stop at a match, and a name that matches but is not readable does not
      // count.
      if (attrs[j].isReadable() && attrs[j].getName().equals(value)) attribAvailable = true;
    }

    return attribAvailable;
  }

  /**
   * get the counters for the specified object
   */
	public String[] getCounters(String object) {
    logger.log("JMXPMCore::getCounters object = " + object);

    // Expects a name that discovery kept; the returned UI names are the keys getMBeanValue
    // accepts.
    ObjectBeanMap obm = this.objectsMap.get(object);
    Map<String, String> counters = obm.getCounters();
    String[] result = new String[counters.size()];
    Iterator<String> it = counters.keySet().iterator();
    int i = 0;

    while (it.hasNext()) {
      String uiName = it.next();
      result[i] = uiName;

      logger.log("uiName = " + uiName);
      i++;
    }

    return result;
  }
	
	/**
   * get counter description
   */
  public String getExplanation(String objectUIName, String counterUIName) {
  	
  	// Null is returned both for an unknown object and for a counter without a description, which
  	// includes every plain-attribute counter.
  	ObjectBeanMap obm = this.objectsMap.get(objectUIName);
  	
  	if (obm == null) {
  		logger.error("getExplanation: Cannot find object:" + objectUIName + ", " + counterUIName);
  		return null;
  	}
  	
  	Map<String, String> descriptions = obm.getDescriptions();
  	
    return descriptions.get(counterUIName);
  }

	/**
	 * Re-queries the object's MBean on each call and returns one "uiName=value" entry per counter
	 * read, with the value formatted as a double, e.g. "Heap Used=1024.0"; null if the object is
	 * unknown or the query throws.
	 */
	public String[] getMBeanValue(String object, String[] uiCounterNames) {
    ObjectBeanMap obm = this.objectsMap.get(object);

    if (obm == null) {
      this.logger.error("Object '" + object + "' not found in object list");

      return null;
    }

    String request = obm.getRequest();
    Set objectNameSet = null;

    try {
      objectNameSet = this.mbeanService.queryNames(this.context, request);
    } catch (Exception e) {
      this.logger.error("Exception while retrieving MBeans from remote server. serverType = " + this.serverType, e);
      return null;
    }

    Iterator aloneObjIt = objectNameSet.iterator();
    // An empty query result, for example after the MBean went away, fails like a failed query.
    if (!aloneObjIt.hasNext()) {
      this.logger.error("No MBean matches " + request + ". serverType = " + this.serverType);
      return null;
    }
    // The first name is used without checking the set size, although discovery required exactly
    // one.
    ObjectName name = (ObjectName) aloneObjIt.next();
    // Because a HashSet collects the entries, their order does not follow uiCounterNames and
    // identical strings collapse; failed counters are logged and left out, so the array can be
    // shorter than the request.
    Set<String> temp = new HashSet<String>();

    for (int i = 0; i < uiCounterNames.length; i++) {
      String uiCounterName = uiCounterNames[i];
      Map<String, String> counters = obm.getCounters();
      // Each requested name must be a counter key that discovery kept in this object's map.
      String attribName = counters.get(uiCounterName);

      if (attribName.indexOf(":") == -1) {
        double value;
        try {
          // plain attribute
          value = this.getPlainAttributeValue(name, attribName);
          String str = uiCounterName + "=" + value;
          temp.add(str);
        } catch (Exception e) {
          String errorMsg = "Failed to get value for Object = " + object +
                  ", attribName = " + uiCounterName + ". Skip it." + e.toString();
          logger.error(errorMsg, e);
        }
      } else {
        double value;

        // complex attribute
        try {
          value = this.getComplexAttributeValue(name, attribName);
          String str = uiCounterName + "=" + value;
          temp.add(str);
        } catch (Exception e) {
          String errorMsg = "Failed to get value for Object = " + object +
                  ", attribName = " + uiCounterName + ". Skip it.";
          logger.error(errorMsg, e);
        }
      }
    }

    String[] result = new String[temp.size()];
    temp.toArray(result);
    logger.debug("JMXPMCore::getMBeanValue return = " + temp);

    return result;
  }

  /**
   * Boxed Byte, Short, Integer, Long, Float and Double are widened to double (Long values beyond
   * 2^53 are rounded), a String must parse as an int ("42" gives 42.0, "4.2" throws), and char[]
   * or any other type throws.
   */
  private double getPlainAttributeValue(ObjectName name, String attribName) throws Exception {
    Object o = mbeanService.getAttribute(context, name, attribName);

    if (o instanceof Byte) {
      Byte result = (Byte) o;
      return result.byteValue();
    } else if (o instanceof Short) {
      Short result = (Short) o;
      return result.shortValue();
    } else if (o instanceof Integer) {
      Integer result = (Integer) o;
      return result.intValue();
    } else if (o instanceof Long) {
      Long result = (Long) o;
      return result.longValue();
    } else if (o instanceof Float) {
      Float result = (Float) o;
      return result.floatValue();
    } else if (o instanceof Double) {
      Double result = (Double) o;
      return result.doubleValue();
    } else if (o instanceof char[]) {
      logger.log("getPlainAttributeValue: Char !!!");
      String errorMsg = "Attribute '" + attribName + "' not found";
      logger.error(errorMsg);
      throw new Exception(errorMsg);
    } else if (o instanceof String) {
      try {
        int result = Integer.parseInt((String) o);
        return result;
      } catch (NumberFormatException nfe) {
        throw new Exception("Cannot convert String value to integer", nfe);
      }
    } else {
      throw new Exception("Cannot handle value of type " + o.getClass().getName());
    }
  }

  /**
   * Three spec forms resolve: "attr:key" where attr is CompositeData returns the Number under key;
   * "attr:stat:counter" where attr is a Stats reads counter of the statistic named stat;
   * "stat:counter" applies when attr cannot be read, is neither type, or has a non-Number under
   * key, and uses the MBean's "stats" attribute.
   */
  private double getComplexAttributeValue(ObjectName name, String attribName) throws Exception {
    // Complex attrib names should be passed in form:
    // <stats>:<counter>
    // or
    // <attribName>:<compositeData>
    StringTokenizer st = new StringTokenizer(attribName, ":");
    String implemnName = st.nextToken();
    // At least two ':'-separated tokens are required; otherwise nextToken throws
    // NoSuchElementException.
    String counterName = st.nextToken();

    // at first test for the composite data
    Object o;
    Stats stats = null;
    try {
      o = mbeanService.getAttribute(context, name, implemnName);
      if (!(o instanceof CompositeData)) {
        if (o instanceof Stats) {
          stats = (Stats)o;
          implemnName = counterName;
          // The shift makes the second token the statistic name, so "stats1:ReqCount:Count" looks
          // up statistic "ReqCount" and returns its count.
          counterName = st.nextToken();        
        } else {
          logger.warn("Unexpected type for complex object:" + o.getClass().toString());
        }
      } else {
        CompositeData cd = (CompositeData)o;
        Object value = cd.get(counterName);
        
        if (value instanceof Number) {
          logger.debug("Got " + attribName + ", value:" + value);
          return ((Number)value).doubleValue();
        }
      }
    } catch (Exception e) {
      // run as 'stats' -- ok
      logger.warn("Error getting attribute. Trying as 'stats'", e);
    }
    
    if (stats == null) {
      // suppose that the stats is also an attribute of the object, 
      // so just take it
      o = mbeanService.getAttribute(context, name, "stats");

      stats = (Stats) o;      
    }
    
    Statistic[] statistic = stats.getStatistics();

    if (statistic.length == 0) {
      logger.log("No statistics available for MBean = " + name.getCanonicalName() +
              ", attribute = '" + attribName + "'");
    }

    // Only listed pairs return: CountStatistic and TimeStatistic accept "Count", range statistics
    // accept "Current", TimeStatistic also accepts "MaxTime", "MinTime" and "TotalTime"; any other
    // counter keeps searching and ends in the exception below.
    for (int i = 0; i < statistic.length; i++) {
      if (statistic[i].getName().equals(implemnName)) {
        if (statistic[i] instanceof CountStatistic) {
          if (counterName.equals("Count")) {
            return ((CountStatistic) statistic[i]).getCount();
          }
        } else if (statistic[i] instanceof BoundedRangeStatistic) {
          if (counterName.equals("Current")) {
            return ((BoundedRangeStatistic) statistic[i]).getCurrent();
          }
        } else if (statistic[i] instanceof RangeStatistic) {
          if (counterName.equals("Current")) {
            return ((RangeStatistic) statistic[i]).getCurrent();
          }
        } else if (statistic[i] instanceof TimeStatistic) {
          if (counterName.equals("Count")) {
            return ((TimeStatistic) statistic[i]).getCount();
          } else if (counterName.equals("MaxTime")) {
            return ((TimeStatistic) statistic[i]).getMaxTime();
          } else if (counterName.equals("MinTime")) {
            return ((TimeStatistic) statistic[i]).getMinTime();
          } else if (counterName.equals("TotalTime")) {
            return ((TimeStatistic) statistic[i]).getTotalTime();
          }
        }
      }
    }

    throw new Exception("Attribute '" + attribName + "' not found");
  }
  
  /**
   * Parses and falls back like getComplexAttributeValue but returns text: for composite data the
   * type description plus the item description for key, for a statistic "description, unit =
   * unit", and "No description found" when no statistic name matches.
   */
  private String getComplexAttributeDescription(ObjectName name, String attribName) {
    // Complex attrib names should be passed in form:
    // <stats>:<counter>
    // or
    // <attribName>:<compositeData>
    StringTokenizer st = new StringTokenizer(attribName, ":");
    String implemnName = st.nextToken();
    String counterName = st.nextToken();
    String result = null;

    // at first test for the composite data
    Object o;
    Stats stats = null;
    try {
      o = mbeanService.getAttribute(context, name, implemnName);
      if (o instanceof CompositeData) {
        CompositeData cd = (CompositeData)o;
        return cd.getCompositeType().getDescription() + " " + cd.getCompositeType().getDescription(counterName);
      } else if (o instanceof Stats) {
          stats = (Stats)o;
          implemnName = counterName;
          counterName = st.nextToken();        
      } else {
          logger.warn("Unexpected type for complex object:" + o.getClass().toString());
      }
    } catch (Exception e) {
      // run as 'stats' -- ok
      logger.warn("Error getting attribute. Trying as 'stats'", e);
    }

    if (stats == null) {
      // suppose that the stats is also an attribute of the object,
      // so just take it
      o = mbeanService.getAttribute(context, name, "stats");

      stats = (Stats) o;
    }

    Statistic[] statistic = stats.getStatistics();

    for (int i = 0; i < statistic.length; i++) {
      if (statistic[i].getName().equals(implemnName)) {
        String description = statistic[i].getDescription();
        String unit = statistic[i].getUnit();
        return description + ", unit = " + unit;
      }
    }

    return "No description found";
  }
	  
	/**
	 * Always returns 0 and changes nothing; fresh values come from getMBeanValue, which re-queries
	 * the server on every call.
	 */
	public int refresh() {
		return 0;
	}
  
}
