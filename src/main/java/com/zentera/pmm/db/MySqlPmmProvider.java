package com.zentera.pmm.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * MySQL (and MariaDB) statistics: SHOW GLOBAL STATUS; non-numeric values are dropped by addValue.
 * Keys (read by AbstractDatabasePmmProvider): url, or host (may carry :port) and dbname; user, password.
 */
public class MySqlPmmProvider extends AbstractDatabasePmmProvider
{
    public MySqlPmmProvider(Map<String, String> connectionMap)
    {
        super(connectionMap);
    }

    @Override
    protected String getDriverName()
    {
        return "com.mysql.cj.jdbc.Driver";
    }

    @Override
    protected String getURL(String host, String dbName)
    {
        return "jdbc:mysql://" + host + "/" + dbName;
    }

    @Override
    public int refresh()
    {
        // The old values are cleared first, so a failed query leaves no values from the previous
        // refresh.
        this.clear();
        try (Statement statement = this.connection.createStatement();
             ResultSet rs = statement.executeQuery("SHOW GLOBAL STATUS"))
        {
            // SHOW GLOBAL STATUS returns Variable_name and Value pairs. Every value is read as a
            // string.
            while (rs.next())
                this.addValue(rs.getString(1), rs.getString(2));
        }
        catch (SQLException e)
        {
            this.logger.error("Error reading SHOW GLOBAL STATUS", e);
            // Values added before the error stay until the next refresh clears them.
            return 1;
        }
        return 0;
    }
}
