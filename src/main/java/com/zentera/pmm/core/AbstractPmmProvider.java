package com.zentera.pmm.core;

import com.zentera.soapws.NativeLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.ini4j.Ini;
import org.ini4j.InvalidIniFormatException;

/**
 * Abstract base class for IPmmProvider implementations.
 *   - It keeps the counter values mapped to host objects, allowing the implementing classes to only worry about adding the counters they need to show.
 *   - It optionally reads a filter INI file that associates counters with host objects.
 */
public abstract class AbstractPmmProvider implements IPmmProvider 
{     
    /**
     * Every provider shares the logger returned by NativeLogger.getLogger(); log, debug and error
     * calls all go through it.
     */
    protected NativeLogger logger = NativeLogger.getLogger();
    
    /**
     * The connection map given to the provider
     */
    protected Map<String, String> connectionMap;
    
    /**
     * This map holds the values of the counters
     * Key: host object name
     * Value: Map of with key = counter name, value = counter value
     */
    protected Map<String, Map<String, String> > hostObjects;
        
    /**
     * Stays null when no filter file was loaded, and in that case every counter is reported under
     * the "Default" host object.
     */
    private Ini ini;
    
    /**
     * This map holds which hostobject has a counter. 
     * Key: Counter name
     * Value: HostObj name (null if the counter is not in the filter)
     */
    private Map<String, String> countersMap;
    
    /**
     * Map of explanations for counters.
     * Key: counter name
     * Value: explanation.
     */
    private Map<String, String> explanationMap;
    
    
    /**
     * Construct for provider
     * @param connectionMap The connection string as delimited map. 
     * It is already tokenized to a key/value map. 
     */
    public AbstractPmmProvider(Map<String, String> connectionMap)
    {
        this.connectionMap = connectionMap;
        
        // Each map is created once here, and clear() empties only hostObjects, so filter lookups
        // and explanations survive a refresh.
        hostObjects = new HashMap<String, Map<String, String>>();
        countersMap = new HashMap<String, String>();
        explanationMap = new HashMap<String, String>();
    }
    
    @Override
    public int init()
    {
        // When the directory is null, new File(null, name) resolves the file name against the
        // working directory.
        String filterFilePath = connectionMap.get("pmm-extensions-dir");
        String filterFileName = connectionMap.get("filter-filename");

        if (filterFileName == null)
            filterFileName = getBaseName() + "-FilterSettings.ini";
        
        // Reset before the lookup, so a later init() that finds no file stops filtering instead of
        // keeping an earlier INI or the counter lookups made with it.
        ini = null;
        countersMap.clear();
        explanationMap.clear();
        
        File iniFile = new File(filterFilePath, filterFileName);
        // A missing filter file is not an error: init returns 0 and counters go unfiltered under
        // "Default".
        if(!iniFile.isFile())
        {
            logger.debug("Ini file not used. Not found:" + iniFile);
            return 0;
        }
        
        try (FileReader reader = new FileReader(iniFile))
        {
            ini = new Ini(reader);
        }
        catch (InvalidIniFormatException e) 
        {
            logger.error("Error during INI file parsing: " + e.getMessage(), e);
            // Return codes used here are 0 for success, 4 when the file cannot be opened and 6 for
            // a parse or read failure.
            return 6;    
        }
        catch (FileNotFoundException e) 
        {
            logger.log("INI file " + filterFileName + " not found.");
            return 4;
        }
        catch (IOException e) 
        {
            logger.error("IOException occured while parsing INI file " + filterFileName + ".", e);
            return 6;
        }
        
        logger.log("Filter file  = " + iniFile);
        return 0;
    }
    
    
        
    /**
     * Clears the internal cache to be prepared for a refresh
     */
    protected void clear()
    {
        // Only the collected values are dropped; hosts that get no values on the next refresh
        // vanish from getHostObjList.
        hostObjects.clear();
    }
    
    /**
     * Adds a number value to the map. 
     * It will be converted to a string with a Locale.US format
     * 
     * @param hostObj HostObj name; if it is null, the value will not be added.
     * @param counter
     * @param value
     */
    protected void addValue(String hostObj, String counter, Number value)
    {
        // Widened to double, %1f keeps the default six decimals, e.g. 1 becomes "1.000000". Locale.US
        // keeps the dot separator so isNumber accepts it.
        addValue(hostObj, counter,  String.format(Locale.US, "%1f", value == null ? null : value.doubleValue()));        
    }
    
    
    protected void addValue(String hostObj, String counter, String value)
    {
        // If the object does not exist in the ini, we simply disregard it. 
        if (hostObj == null)
            return;
        
        // Values that Double.parseDouble rejects are silently dropped, so this overload stores
        // numeric text only. A null value throws NullPointerException from parseDouble rather than
        // being skipped.
        if (isNumber(value))
      {
            Map<String, String> countersMap = this.hostObjects.get(hostObj);
            if (countersMap == null)
            {
                countersMap = new HashMap<String, String>();
                this.hostObjects.put(hostObj, countersMap);  
            }
            
            countersMap.put(counter, value);
      }
    }
    
    /**
     * Unlike the single-value overload, these values are stored without any numeric check, and
     * they replace existing counters of the same name.
     */
    protected void addValues(String hostObj, Map<String, String> values)
    {
        if (hostObj == null)
            return;
        
        // An empty map returns early, so no empty host object is created and the host will not be
        // listed.
        if (values.size() == 0)
            return;
        
        Map<String, String> countersMap = this.hostObjects.get(hostObj);
        if (countersMap == null)
        {
            countersMap = new HashMap<String, String>();
            this.hostObjects.put(hostObj, countersMap);
        }

        countersMap.putAll(values);
        
    }
    
    /**
     * Adds a string to the countersMap. 
     * It finds the hostObj name using the given counter name
     * 
     * @param counter Counter name
     * @param value value if the counter
     */
    protected void addValue(String counter, String value)
    {
        // A counter filtered out by the INI gives a null host object and is dropped by the
        // three-argument overload.
        this.addValue(this.getCounterHostObj(counter), counter, value);
    }
    
    /**
     * Adds a number to the countersMap. 
     * It finds the hostObj name using the given counter name
     * 
     * @param counter Counter name
     * @param value value if the counter
     */
    protected void addValue(String counter, Number value)
    {
        String hostObj = this.getCounterHostObj(counter);        
        // Widened to double for %f (1 becomes 1.000000); null formats as "null", fails the numeric check and is dropped.
        this.addValue(hostObj, counter, String.format(Locale.US, "%1f", value == null ? null : value.doubleValue()));    
    }
    
    
    /**
     * Gets the name of the hostobj that the counter should be displayed under. 
     * if the ini is not set, returns "Default"
     * If the ini is set and the counter wont match, then we return null, and the counter wont be discovered. 
     *
     *  IMPORTANT: This method works on the assumption that there will always be ONE corresponding host object for
     *  this counter.
     *  
     * @param counter Counter name
     * @return the host object name, or null if the counter is filtered out
     */
    private String getCounterHostObj(String counter)
    {
        // With no INI loaded, filtering is off and every counter belongs to the single "Default"
        // host object.
        if (ini == null)
            return "Default";
        
        // A cached null cannot be told apart from a missing entry, so filtered-out counters rescan
        // every section on each call.
        String hostObj = countersMap.get(counter);
        if (hostObj != null)
            return hostObj;
        
        // Sections are scanned in the order ini4j keeps them, and the first match wins. An exact
        // key in a section takes effect only for that section, so an earlier section's GROUP regex
        // can claim a counter listed in a later section.
        for( Ini.Section section : this.ini.values())
        {
            String explanation = section.get(counter);
            if (explanation != null)
            {
                // Means this counter is in this section
                hostObj = section.getName();
                // The result is cached so later lookups of this counter skip the scan.
                this.countersMap.put(counter, hostObj);
                
                // If the explanation not empty, we map it.
                if (!explanation.isEmpty())
                    this.explanationMap.put(counter, explanation);
                
                logger.debug("Counter '" + counter + "' associated with '" + hostObj +"'. " + explanation);
                return hostObj;
            }
            else
            {   
                // Checking if the group expression is defined                
                String groupExpression = section.get("GROUP");
                // GROUP is used as a Java regex that must match the whole counter name; an invalid
                // pattern throws PatternSyntaxException to the caller.
                if (groupExpression != null && counter.matches(groupExpression))
                {
                    hostObj = section.getName();
                    this.countersMap.put(counter, hostObj);
                    
                    // Here explanation is always null, so the log line ends in "null" and no
                    // explanation is recorded.
                    logger.debug("Counter '" + counter + "' matched to '" + hostObj +"'. " + explanation);
                    return hostObj;
                }
            }
            
        } 
             
        // the counter wont be discovered and displayed. 
        this.countersMap.put(counter, null);
        return null;
    }
    
    /**
     * The default implementation simply returns the name of the class. 
     */
    protected String getBaseName()
    {
        // For example, a class named HttpPmmProvider looks for
        // "HttpPmmProvider-FilterSettings.ini" by default.
        return this.getClass().getSimpleName();
    }
    
    @Override
    /**
     * Returns the host object list. 
     * A host object may have multiple counters
     */
    public String[] getHostObjList()
    {   
        Set<String> keySet = this.hostObjects.keySet();        
        logger.log("Hosts: " + keySet);
        // The order follows HashMap iteration and is not stable between calls.
        return keySet.toArray(new String[keySet.size()]);
    }

    @Override
    /**
     * Gets list of 'counters' for one object
     */
    public String[] getCounters(String hostObj)
    {
        // A host object with no collected values gives null here, and the next line throws
        // NullPointerException.
        Map<String, String> countersMap = this.hostObjects.get(hostObj);
        Set<String> keySet = countersMap.keySet();
        return keySet.toArray(new String[keySet.size()]);
    }
        
    

    @Override
    /**
     * Gets the explanation of a single counter, or the counter name if it has none
     */
    public String getExplanation(String objectUIName, String counterUIName)
    {
        String explanation = this.explanationMap.get(counterUIName);
        
        // The second condition is always true when explanation is null, so only a missing
        // explanation falls back to the counter name.
        if (explanation == null && explanation != "")
            return counterUIName;
        return explanation;
        
    }
    
    
    @Override
    /**
     * Gets list of counter values.
     * Each element is the counter name and counter value separated by equals, e.g. 'modelerType=1.000000'.
     * Counters without a value are left out.
     * 
     * @param hostObj The name of the hostObj. 
     * @param uiCounterNames The array of UI Counter names. Only these counters will be returned.  
     */
    public String [] getMBeanValue(String hostObj, String[] uiCounterNames)
    {   
        // A set drops repeated name=value pairs when uiCounterNames holds a name twice, and the
        // result order is not the request order.
        Set<String> returnSet = new HashSet<String>();
        
        Map<String, String> countersMap = this.hostObjects.get(hostObj);
        
        // An unknown or empty host object gives an empty array instead of an error.
        if (countersMap == null || countersMap.isEmpty())
        {
            logger.log("no values for " + hostObj);
            return new String[] {  };        
        }
        
        for(String counterName : uiCounterNames) 
        {
            String value = countersMap.get(counterName);
            
            if (value != null)
            {
                this.logger.debug("Adding " + counterName + "=" + value);   
                returnSet.add(counterName + "=" + value);   
            }
            else
            {   // No value collected for this counter; it is skipped.
                this.logger.debug(counterName + " has null value; ignoring");   
            }
            
        }
        
        return returnSet.toArray(new String[returnSet.size()]);
    }
    
    private static boolean isNumber(String str)
    {
        try
        {
            // Accepts anything Double.parseDouble parses, including "NaN", "Infinity" and hex
            // forms such as "0x1p3".
            Double.parseDouble(str);
        }
        catch(NumberFormatException e)
        {
            return false;
        }
        
        return true;
    }
}
