package com.zentera.pmm.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Oracle statistics: SELECT name, value FROM v$sysstat (the user needs SELECT on it).
 * Keys (read by AbstractDatabasePmmProvider): url, or host and dbname (the SID, on port 1521); user, password.
 */
public class OraclePmmProvider extends AbstractDatabasePmmProvider
{
    public OraclePmmProvider(Map<String, String> connectionMap)
    {
        super(connectionMap);
    }

    @Override
    protected String getDriverName()
    {
        return "oracle.jdbc.OracleDriver";
    }

    @Override
    protected String getURL(String host, String dbName)
    {
        // The SID form always appends port 1521, so host must not carry a port. For example, host
        // db1 and dbname ORCL give jdbc:oracle:thin:@db1:1521:ORCL.
        return "jdbc:oracle:thin:@" + host + ":1521:" + dbName;
    }

    @Override
    public int refresh()
    {
        this.clear();
        try (Statement statement = this.connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT name, value FROM v$sysstat"))
        {
            // getBigDecimal reads the NUMBER column exactly, with no rounding through double.
            while (rs.next())
                this.addValue(rs.getString(1), rs.getBigDecimal(2));
        }
        catch (SQLException e)
        {
            this.logger.error("Error reading v$sysstat", e);
            return 1;
        }
        return 0;
    }
}
