/*
 * Tests the MySQL provider through RootPmmProvider against a local MariaDB server. Counters come
 * from global status, status values that are not numbers are left out, unknown names are dropped
 * from value results, and refresh picks up new statement counts. Work is created on a separate
 * JDBC connection with two INSERTs into a temporary table, after which Com_insert must have risen
 * by at least two.
 */
package com.zentera.pmm.db;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.pmm.core.RootPmmProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Against the local MariaDB (127.0.0.1:3306, user root without password, database test). */
class MySqlPmmProviderTest
{
    @Test
    void readsGlobalStatusAndCountsWork() throws Exception
    {
        RootPmmProvider provider = new RootPmmProvider();
        // Only url and user are given, with no password key.
        assertEquals(0, provider.init("pmm_provider=MySQL;url=jdbc:mysql://127.0.0.1:3306/test;user=root"));

        List<String> counters = Arrays.asList(provider.getCounters("Default"));
        assertTrue(counters.containsAll(List.of("Uptime", "Questions", "Com_insert")), counters.toString());
        // Slave_running holds ON or OFF, so it is not offered as a counter.
        assertFalse(counters.contains("Slave_running"), "ON/OFF values are not counters");

        String[] values = provider.getMBeanValue("Default", new String[] { "Com_insert", "No_such_status" });
        // The unknown status name is dropped rather than returned, so only one pair comes back.
        assertEquals(1, values.length);
        // Strips the "Com_insert=" prefix; the rest parses as a whole number.
        long before = Long.parseLong(values[0].substring("Com_insert=".length()));

        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", null);
             Statement st = c.createStatement())
        {
            // A temporary table disappears with its connection, so nothing is left in the test
            // database.
            st.execute("CREATE TEMPORARY TABLE pmm_work (x int)");
            st.execute("INSERT INTO pmm_work VALUES (1)");
            st.execute("INSERT INTO pmm_work VALUES (2)");
        }
        // The second reading is taken after refresh, which returns 0 on success.
        assertEquals(0, provider.refresh());
        String after = provider.getMBeanValue("Default", new String[] { "Com_insert" })[0];
        // The check is >= because Com_insert counts every session on the server; with before at
        // 10, after must be at least 12.
        assertTrue(Long.parseLong(after.substring("Com_insert=".length())) >= before + 2, before + " -> " + after);
    }
}
