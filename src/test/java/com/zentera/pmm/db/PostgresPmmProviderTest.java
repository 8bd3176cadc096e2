/*
 * Tests the PostgreSQL provider through RootPmmProvider against a local server. It checks the
 * default counters from the database statistics, how values are formatted, that refresh sees new
 * commits, and that refresh reports failure once the server ends the provider's connection. A
 * second test writes a filter INI into the per-test extensions directory before init, which
 * regroups counters into named host objects with optional explanations. provider() and value() are
 * helpers used by both tests.
 */
package com.zentera.pmm.db;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.pmm.core.RootPmmProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Against the local PostgreSQL (127.0.0.1:5432, trust, user postgres, database test). */
class PostgresPmmProviderTest
{
    /**
     * Each test gets a fresh directory, which is passed as pmm-extensions-dir, so an INI written
     * there before init is read.
     */
    @TempDir
    Path extensions;

    private RootPmmProvider provider()
    {
        RootPmmProvider provider = new RootPmmProvider();
        // Host and port go together in one host value.
        assertEquals(0, provider.init("pmm_provider=PostgreSQL;pmm-extensions-dir=" + extensions
                + ";host=127.0.0.1:5432;dbname=test;user=postgres"));
        return provider;
    }

    private static double value(RootPmmProvider provider, String counter)
    {
        String[] values = provider.getMBeanValue("Default", new String[] { counter });
        // Skips the counter name and '=', so "xact_commit=42.000000" gives 42.0.
        return Double.parseDouble(values[0].substring(counter.length() + 1));
    }

    @Test
    void readsPgStatDatabaseAndCountsWork() throws Exception
    {
        RootPmmProvider provider = provider();
        assertArrayEquals(new String[] { "Default" }, provider.getHostObjList());
        List<String> counters = Arrays.asList(provider.getCounters("Default"));
        assertTrue(counters.containsAll(List.of("numbackends", "xact_commit", "blks_hit", "tup_inserted")), counters.toString());
        // datname is text, not a counter.
        assertFalse(counters.contains("datname"));

        String[] values = provider.getMBeanValue("Default", new String[] { "numbackends", "no_such_counter" });
        assertEquals(1, values.length);
        // Values carry six decimals; numbackends must be at least 1, matching the provider's own
        // connection to test.
        assertTrue(values[0].matches("numbackends=[1-9]\\d*\\.000000"), values[0]);

        double before = value(provider, "xact_commit");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null);
             Statement st = c.createStatement())
        {
            // Each auto-committed SELECT is a committed transaction, so xact_commit should grow by
            // at least 100.
            for (int i = 0; i < 100; i++)
                st.execute("SELECT 1");
        }
        // The server publishes a backend's statistics within about a second.
        double after = before;
        // Polls up to 50 times at 200 ms, about 10 seconds, stopping as soon as the count has
        // grown by 100.
        for (int i = 0; i < 50 && after < before + 100; i++)
        {
            Thread.sleep(200);
            assertEquals(0, provider.refresh());
            after = value(provider, "xact_commit");
        }
        assertTrue(after >= before + 100, before + " -> " + after);

        // the provider's connection is ended by the server
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null);
             Statement st = c.createStatement())
        {
            // Ends every backend on test except this one, including the provider's connection.
            st.execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = 'test' AND pid <> pg_backend_pid()");
        }
        // The next refresh runs on the ended connection and returns a nonzero code.
        assertNotEquals(0, provider.refresh());
    }

    @Test
    void filterIniGroupsCountersIntoHostObjects() throws Exception
    {
        // [Transactions] names two counters, the second with an empty explanation; [Tuples]
        // selects counters whose names match the regular expression tup_.* in GROUP.
        Files.writeString(extensions.resolve("PostgresPmmProvider-FilterSettings.ini"),
                "[Transactions]\nxact_commit=Committed transactions\nxact_rollback=\n[Tuples]\nGROUP=tup_.*\n");
        RootPmmProvider provider = provider();

        assertEquals(Set.of("Transactions", "Tuples"), Set.of(provider.getHostObjList()));
        assertEquals(Set.of("xact_commit", "xact_rollback"), Set.of(provider.getCounters("Transactions")));
        // All five tup_ columns of the statistics view match the pattern.
        assertEquals(Set.of("tup_returned", "tup_fetched", "tup_inserted", "tup_updated", "tup_deleted"),
                Set.of(provider.getCounters("Tuples")));
        assertEquals("Committed transactions", provider.getExplanation("Transactions", "xact_commit"));
        // An empty explanation falls back to the counter's own name.
        assertEquals("xact_rollback", provider.getExplanation("Transactions", "xact_rollback"));
    }
}
