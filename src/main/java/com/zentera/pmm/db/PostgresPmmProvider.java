/*
 * Supplies PostgreSQL counters: getDriverName and getURL give the driver class and the
 * jdbc:postgresql URL for the connection, and each refresh rebuilds the values from the numeric
 * columns of one pg_stat_database row.
 */
package com.zentera.pmm.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * PostgreSQL statistics: the numeric columns of the connected database's row in pg_stat_database.
 * Keys (read by AbstractDatabasePmmProvider): url, or host (may carry :port) and dbname; user, password.
 */
public class PostgresPmmProvider extends AbstractDatabasePmmProvider
{
    public PostgresPmmProvider(Map<String, String> connectionMap)
    {
        super(connectionMap);
    }

    @Override
    protected String getDriverName()
    {
        return "org.postgresql.Driver";
    }

    @Override
    protected String getURL(String host, String dbName)
    {
        return "jdbc:postgresql://" + host + "/" + dbName;
    }

    @Override
    public int refresh()
    {
        this.clear();
        try (Statement statement = this.connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT * FROM pg_stat_database WHERE datname = current_database()"))
        {
            ResultSetMetaData metaData = rs.getMetaData();
            // The WHERE clause picks the current database's row; if no row comes back, the refresh
            // still returns 0, with no values.
            if (rs.next())
            {
                for (int i = 1; i <= metaData.getColumnCount(); i++)
                {
                    Object value = rs.getObject(i);
                    // Only numbers are kept, each named after its column; text, timestamp and null
                    // columns are skipped, since null is not an instance of Number.
                    if (value instanceof Number)
                        this.addValue(metaData.getColumnName(i), (Number) value);
                }
            }
        }
        catch (SQLException e)
        {
            this.logger.error("Error reading pg_stat_database", e);
            // 1 tells the caller the query failed; 0 below means the row was read or none was
            // found.
            return 1;
        }
        return 0;
    }
}
