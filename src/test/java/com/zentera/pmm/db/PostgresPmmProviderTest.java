package com.zentera.pmm.db;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Against the local PostgreSQL (127.0.0.1:5432, trust, user postgres, database test). */
class PostgresPmmProviderTest
{
    @TempDir
    Path extensions;

    /** The map RootPmmProvider.init builds from "pmm_provider=PostgreSQL;host=...;dbname=...;user=...". */
    private PostgresPmmProvider provider()
    {
        Map<String, String> map = new HashMap<>();
        map.put("pmm_provider", "PostgreSQL");
        map.put("pmm-extensions-dir", extensions.toString());
        map.put("host", "127.0.0.1:5432");
        map.put("dbname", "test");
        map.put("user", "postgres");
        return new PostgresPmmProvider(map);
    }

    private static double value(PostgresPmmProvider provider, String counter)
    {
        String[] values = provider.getMBeanValue("Default", new String[] { counter });
        return Double.parseDouble(values[0].substring(counter.length() + 1));
    }

    @Test
    void readsPgStatDatabaseAndCountsWork() throws Exception
    {
        PostgresPmmProvider provider = provider();
        assertEquals(0, provider.init());
        assertArrayEquals(new String[] { "Default" }, provider.getHostObjList());
        List<String> counters = Arrays.asList(provider.getCounters("Default"));
        assertTrue(counters.containsAll(List.of("numbackends", "xact_commit", "blks_hit", "tup_inserted")), counters.toString());
        assertFalse(counters.contains("datname"));

        String[] values = provider.getMBeanValue("Default", new String[] { "numbackends", "no_such_counter" });
        assertEquals(1, values.length);
        assertTrue(values[0].matches("numbackends=[1-9]\\d*\\.000000"), values[0]);

        double before = value(provider, "xact_commit");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null);
             Statement st = c.createStatement())
        {
            for (int i = 0; i < 100; i++)
                st.execute("SELECT 1");
        }
        // The server publishes a backend's statistics within about a second.
        double after = before;
        for (int i = 0; i < 50 && after < before + 100; i++)
        {
            Thread.sleep(200);
            assertEquals(0, provider.refresh());
            after = value(provider, "xact_commit");
        }
        assertTrue(after >= before + 100, before + " -> " + after);

        provider.connection.close();
        assertNotEquals(0, provider.refresh());
    }

    @Test
    void filterIniGroupsCountersIntoHostObjects() throws Exception
    {
        Files.writeString(extensions.resolve("PostgresPmmProvider-FilterSettings.ini"),
                "[Transactions]\nxact_commit=Committed transactions\nxact_rollback=\n[Tuples]\nGROUP=tup_.*\n");
        PostgresPmmProvider provider = provider();
        assertEquals(0, provider.init());

        assertEquals(Set.of("Transactions", "Tuples"), Set.of(provider.getHostObjList()));
        assertEquals(Set.of("xact_commit", "xact_rollback"), Set.of(provider.getCounters("Transactions")));
        assertEquals(Set.of("tup_returned", "tup_fetched", "tup_inserted", "tup_updated", "tup_deleted"),
                Set.of(provider.getCounters("Tuples")));
        assertEquals("Committed transactions", provider.getExplanation("Transactions", "xact_commit"));
        assertEquals("xact_rollback", provider.getExplanation("Transactions", "xact_rollback"));
    }
}
