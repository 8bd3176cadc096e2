/*
 * Turns a semicolon-separated key=value connection string into a map, picks a concrete
 * IPmmProvider from its pmm_provider entry and forwards every later call to it. init must run
 * first and create a delegate. Until then delegateProvider is null, so each forwarding method hits
 * a NullPointerException, which it wraps in PmmException like any other Throwable. Callers
 * therefore see one exception type. Passwords are masked before the connection string reaches a
 * log line or an exception message.
 */
package com.zentera.pmm.core;

import com.zentera.pmm.db.MySqlPmmProvider;
import com.zentera.pmm.db.OraclePmmProvider;
import com.zentera.pmm.db.PostgresPmmProvider;
import com.zentera.pmm.http.HttpPmmProvider;
import com.zentera.pmm.jmxpm.JMXPMCore;
import com.zentera.soapws.NativeLogger;
import com.zentera.pmm.nagios.NagiosPmmProvider;
import com.zentera.pmm.newrelic.NewRelicPmmProvider;
import com.zentera.pmm.rstat.RstatPmmProvider;
import com.zentera.pmm.ssh.SSHPmmProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class RootPmmProvider
{

    private NativeLogger logger = NativeLogger.getLogger();
    /**
     * Rebuilt on each init and passed to the chosen provider's constructor.
     */
    private Map<String, String> connectionMap;
    /**
     * Null until init recognizes a provider name; every reading method forwards to it.
     */
    private IPmmProvider delegateProvider;

    /**
     * Parses the connection string into a key/value map, creates the provider named by
     * "pmm_provider" (JMX if not given) and initializes it.
     */
    public int init (String connectionString)
    {
        // Masked once up front, so both the log line and the messages in the catch block use the
        // hidden form.
        String maskedConnectionString = maskPassword(connectionString);
        logger.log("RootPmm init(). connectionString = " + maskedConnectionString);
        try
        {
            // A fresh map per call, so keys from an earlier connection string do not carry over
            // into a new provider.
            this.connectionMap = new HashMap<String, String>();

            // split the string up by equals and semicolons.
            StringTokenizer tokens = new StringTokenizer(connectionString, ";");

            // StringTokenizer skips empty pieces, so "a=1;;b=2" or a trailing semicolon still
            // yields exactly two tokens.
            while (tokens.hasMoreTokens())
            {
                String token = tokens.nextToken();
                StringTokenizer st = new StringTokenizer(token, "=");
                // A token must split into two nonempty parts: "password=" gives one token and
                // throws, so an empty value cannot be passed; consecutive '=' collapse, so "a==b"
                // still parses as key a, value b.
                if (st.countTokens() != 2)
                    throw new PmmException("Invalid token, should be equals delimited: " + maskPassword(token));

                // Unescaping only after the split lets keys and values carry '=' and ';' as %3D
                // and %3B without breaking the tokenizing.
                String key = unescape(st.nextToken());
                String value = unescape(st.nextToken());

                this.connectionMap.put(key, value);
            }

            // choose the provider named by pmm_provider

            String provider = connectionMap.get("pmm_provider");
            // Names are compared ignoring case, e.g. "pmm_provider=http" picks HttpPmmProvider; a
            // missing pmm_provider selects the JMX provider.
            if (provider == null || provider.equalsIgnoreCase("JMX"))
            {
                this.delegateProvider = new JMXPMCore(connectionMap);
            }
            else if (provider.equalsIgnoreCase("HTTP"))
            {
                this.delegateProvider = new HttpPmmProvider(connectionMap);
            }
            else if (provider.equalsIgnoreCase("PostgreSQL"))
            {
                this.delegateProvider = new PostgresPmmProvider(connectionMap);
            }
            else if (provider.equalsIgnoreCase("MySQL"))
            {
                this.delegateProvider = new MySqlPmmProvider(connectionMap);
            }
            else if(provider.equalsIgnoreCase("Oracle"))
            {
                this.delegateProvider = new OraclePmmProvider(connectionMap);
            }
            else if(provider.equalsIgnoreCase("RSTAT"))
            {
                this.delegateProvider = new RstatPmmProvider(connectionMap);
            }
            else if(provider.equalsIgnoreCase("SSH"))
            {
                this.delegateProvider = new SSHPmmProvider(connectionMap);
            }
            else if(provider.equalsIgnoreCase("NewRelic"))
            {
                this.delegateProvider = new NewRelicPmmProvider(connectionMap);
            }
            else if(provider.equalsIgnoreCase("Nagios"))
            {
                this.delegateProvider = new NagiosPmmProvider(connectionMap);
            }
            else
            {
                // An unknown name is reported through return code 6 rather than an exception.
                logger.error("Unknown pmm_provider: " + provider);
                return 6;
            }

            // The delegate's own init result is returned unchanged, 0 meaning success.
            return delegateProvider.init();
        }
        catch (Throwable t)
        {
            // Catches everything, including the PmmException thrown for a bad token, and rethrows
            // it wrapped with the masked string.
            logger.error("Error in init(" + maskedConnectionString + ")", t);
            throw new PmmException("Error in init(" + maskedConnectionString + "): + " + t.toString(), t);
        }
    }

    /**
     * Hides the password value of a connection string so it can be logged.
     */
    public static String maskPassword(String connectionString)
    {
        if (connectionString == null)
            return null;
        // Case-insensitive, unanchored match of "password=" up to the next semicolon, e.g.
        // "user=a;Password=s3;host=h" becomes "user=a;Password=****;host=h"; a key such as
        // dbpassword is masked too, and an escaped %3B stays inside the masked part.
        return connectionString.replaceAll("(?i)(password=)[^;]*", "$1****");
    }

    /**
     * Decodes the %3D, %3B and %25 escapes of a connection string token.
     * 
     * @param str
     *            A token optionally containing escapes.
     * @return The translated string.
     */

    private static String unescape(String str)
    {
        if (str == null)
            return null;
        // %25 is decoded last so an encoded percent cannot form a new escape: "%253D" is left
        // alone by the first two replacements and becomes the literal "%3D".
        return str.replace("%3D", "=").replace("%3B", ";").replace("%25", "%"); 
    }

    // ---------------------------------------------

    /**
     * Gets list of 'counters' for one object
     */
    public String[] getCounters(String object)
    {
        this.logger.debug("RootPmm::getCounters(" + object + ")");
        try
        {
            return this.delegateProvider.getCounters(object);
        }
        catch (Throwable t)
        {
            logger.error("Error in getCounters(" + object + ")", t);
            throw new PmmException("Error in getCounters(" + object + "): + " + t.toString(), t);
        }
    }

    /**
     * Gets the name (or information) of a single counter
     */
    public String getExplanation(String objectUIName, String counterUIName)
    {
        this.logger.debug("RootPmm::getExplanation(" + objectUIName + "," + counterUIName + ")");
        try
        {
            return this.delegateProvider.getExplanation(objectUIName, counterUIName);
        }
        catch (Throwable t)
        {
            logger.error("Error in getExplanation(" + objectUIName + "," + counterUIName + ")", t);
            throw new PmmException("Error in getExplanation(" + objectUIName + "," + counterUIName
                    + ") : " + t.toString(), t);
        }
    }
    
    /**
     * Causes the provider to get the latest readings from its data source and refresh its collected data.
     */
    public int refresh()
    {
        try
        {
            // Returns the delegate's status code; failures are wrapped the same way as in init.
            return this.delegateProvider.refresh();
        }
        catch (Throwable t)
        {
            logger.error("Error in refresh", t);
            throw new PmmException("Error in refresh : " + t.toString(), t);
        }

    }

    /**
     * Gets the host object list.
     */
    public String[] getHostObjList()
    {
        this.logger.debug("RootPmm::getHostObjList");
        try
        {
            return this.delegateProvider.getHostObjList();
        }
        catch (Throwable t)
        {
            logger.error("Error in getHostObjList", t);
            throw new PmmException("Error in getHostObjList : " + t.toString(), t);
        }
    }

    /**
     * Gets list of counter values.
     * Each element is the counter name and counter value separated by equals.
     * 
     * @param object The object is the name of the hostObj.
     * @param uiCounterNames The array of UI Counter names.
     */
    public String[] getMBeanValue(String object, String[] uiCounterNames)
    {
        this.logger.debug("RootPmm::getMBeanValue " + object);
        try
        {
            return this.delegateProvider.getMBeanValue(object, uiCounterNames);
        }
        catch (Throwable t)
        {
            logger.error("Error in getMBeanValue", t);
            throw new PmmException("Error in getMBeanValue" + t.toString(), t);
        }
    }

    public void initNativeLogger()
    {
        // Static logger setup that does not depend on init or on the connection string.
        NativeLogger.initNativeLogger();
    }

    public static void main(String[] args)
    {
        // Sample session: init with a fixed connection string, then for one host print the counter
        // names and the values read for them.
        RootPmmProvider provider = new RootPmmProvider();
        
        String initStr = "testview-install-dir=v:;pmm-extensions-dir=v:\\extensions\\pmm;host=nagiosxi.demos.nagios.com;pmm_provider=Nagios;username=nagiosadmin;password=PASSWORD";
        
        provider.init(initStr);
        
        
        String [] hostObjList = new String[] { "Log-Server.nagios.local" };
        
        for(String host : hostObjList)
        {
            System.out.println("host:" + host);
            
            String[] counters = provider.getCounters(host);
            System.out.println("counter:" + Arrays.toString(counters));
            
            // Passing every name returned by getCounters requests all values of that host.
            String[] values = provider.getMBeanValue(host, counters);
            System.out.println("values:" + Arrays.toString(values));
        }
        
    }
}
