/*
 * Base for JDBC-backed providers: init first loads the filter INI through the superclass, then
 * loads the driver class named by the subclass, connects using url or a URL built from host and
 * dbname, and runs a first refresh. Init returns the superclass code if it is nonzero, 2 for a
 * missing driver, 3 for a failed connection, and otherwise the refresh result.
 */
package com.zentera.pmm.db;

import com.zentera.pmm.core.AbstractPmmProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

public abstract class AbstractDatabasePmmProvider extends AbstractPmmProvider
{

    protected abstract String getDriverName();
    protected abstract String getURL(String host, String dbName);
    /**
     * Set by a successful connect in init; stays null if init stops before it.
     */
    protected Connection connection;
    
    public AbstractDatabasePmmProvider(Map<String, String> connectionMap)
    {
        super(connectionMap);
    }
    
    @Override
    public int init()
    {
        int res = super.init();
        
        if (res != 0)
            return res;
        
        try
        {
            // Loading the class lets drivers that register themselves in a static initializer
            // become visible to DriverManager.
            Class.forName(this.getDriverName());
        }
        catch (ClassNotFoundException e)
        {
            this.logger.error("Could not find database driver " + this.getDriverName(), e, true);
            return 2;
        }

        String url = this.connectionMap.get("url");
        
        // A missing or empty url falls back to building the URL from host and dbname.
        if (url == null || url.isEmpty())
        {
            String host = connectionMap.get("host");
            String dbname = connectionMap.get("dbname");
            url = this.getURL(host, dbname);
        }
        
        String user = connectionMap.get("user");
        String password = connectionMap.get("password");
        
        this.logger.debug("Trying to connect to " + url + " with " + user);

        try
        {
            this.connection = DriverManager.getConnection(url, user, password);
        }
        catch (SQLException e)
        {
            this.logger.log("Error connecting to database" + e.toString());
            this.logger.error("Error connecting to database", e, true);
            return 3;
        }
        this.logger.debug("Connected");
        
        // Collects values right away, so host objects are filled once init returns 0.
        res = this.refresh();
        if (res != 0)
            return res;
        
        return 0;
    }
    


}
