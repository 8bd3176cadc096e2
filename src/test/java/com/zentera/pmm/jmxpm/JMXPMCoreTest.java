/*
 * Tests JMXPMCore over a JSR-160 RMI connector on loopback that serves this JVM's platform MBean
 * server plus one registered MBean exposing a J2EE Stats object. Setup creates an RMI registry on
 * a free port and a connector server bound to loopback, both shared by all tests. Each test gets
 * its own temp directory as pmm-extensions-dir, and filter INI files are written there before
 * init. The tests cover discovery without an INI, section filtering with composite and Stats
 * attributes, a value poll after an MBean disappears, and init return codes.
 */
package com.zentera.pmm.jmxpm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import com.zentera.soapws.NativeLogger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JMXPMCore against a JMX connector server on loopback, serving this JVM's MBeans and one MBean
 * with a Stats attribute.
 */
class JMXPMCoreTest {

    /**
     * Management interface for the StandardMBean registered under STATS; its one attribute, Stats,
     * comes from getStats.
     */
    public interface StatsHolder {
        Stats getStats();
    }

    /**
     * The RMI registry's port, found by briefly opening and closing a ServerSocket on port 0.
     */
    static int port;
    static JMXConnectorServer server;
    /**
     * Built through name(), which wraps the checked exception so a static field can be
     * initialized.
     */
    static final ObjectName STATS = name("zentera.test:type=Stats");

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Binds RMI server sockets to loopback only; used for the registry and for the connector's
        // exported objects.
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // A null client socket factory leaves RMI's default in place.
        LocateRegistry.createRegistry(port, null, loopback);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // Requests is a CountStatistic with count 7, a description and a unit; Wait is a
        // TimeStatistic whose maximum time is 250.
        Statistic requests = statistic(CountStatistic.class, Map.of("getName", "Requests", "getCount", 7L,
                "getDescription", "Requests served", "getUnit", "COUNT"));
        Statistic wait = statistic(TimeStatistic.class, Map.of("getName", "Wait", "getMaxTime", 250L));
        // Getters missing from a map return null, such as Wait's getDescription.
        Stats stats = statistic(Stats.class, Map.of("getStatistics", new Statistic[]{requests, wait}));
        // The lambda implements StatsHolder, so the MBean's Stats attribute returns the stats
        // built above.
        mbs.registerMBean(new StandardMBean((StatsHolder) () -> stats, StatsHolder.class), STATS);
        // The URL names the registry at port with the entry jmxrmi, where the connector binds
        // itself on start.
        server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"),
                Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback), mbs);
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
        // Removes the test MBean so the platform MBean server is left as it was before.
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(STATS);
    }

    /** A serializable Stats or Statistic answering each getter from the map. */
    static <T> T statistic(Class<T> type, Map<String, Object> values) {
        // Both the proxy's interfaces and the handler include Serializable so the objects can be
        // sent over RMI to the client; each call returns the map entry for the method's name, or
        // null.
        return type.cast(Proxy.newProxyInstance(JMXPMCoreTest.class.getClassLoader(), new Class<?>[]{type, Serializable.class},
                (InvocationHandler & Serializable) (proxy, method, args) -> values.get(method.getName())));
    }

    static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    String connection(String serverType) {
        // The server type also picks the filter INI's file name, as the filter test's "JMX-" +
        // type + "-FilterSettings.ini" shows.
        return "servertype=" + serverType + ";host=127.0.0.1;port=" + port + ";pmm-extensions-dir=" + dir;
    }

    @Test
    void withoutIniDiscoversEveryMBeanAndReadsNumbers() {
        // Host objects carry full ObjectNames, and the Threading MBean offers a counter named
        // "Thread Count".
        JMXPMCore core = new JMXPMCore();
        assertEquals(0, core.init(connection("JSR-160 Enabled Server")));

        assertTrue(Arrays.asList(core.getHostObjList()).contains("java.lang:type=Threading"));
        assertTrue(Arrays.asList(core.getCounters("java.lang:type=Threading")).contains("Thread Count"));
        String[] values = core.getMBeanValue("java.lang:type=Threading", new String[]{"Thread Count"});
        assertEquals(1, values.length);
        // The value after "Thread Count=" is a number, greater than zero because threads are
        // running.
        assertTrue(Double.parseDouble(values[0].substring("Thread Count=".length())) > 0, values[0]);
    }

    @Test
    void filterIniKeepsUniqueObjectsAndExistingCounters() throws Exception {
        // Memory maps a composite item, a plain attribute and a missing one; Pools' ",*" pattern
        // matches several MemoryPool MBeans; Threads names only a missing item; Server reads
        // statistics from Stats by name and getter.
        Files.writeString(dir.resolve("JMX-JSR-160 Enabled Server-FilterSettings.ini"), String.join("\n",
                "[Memory]", "Domain=java.lang", "Filter=type=Memory",
                "used Heap=HeapMemoryUsage:used", "Pending=ObjectPendingFinalizationCount", "Missing=NoSuchAttribute",
                "[Pools]", "Domain=java.lang", "Filter=type=MemoryPool,*", "Used=Usage:used",
                "[Threads]", "Domain=java.lang", "Filter=type=Threading", "Gone=NoSuch:Item",
                "[Server]", "Domain=zentera.test", "Filter=type=Stats",
                "Requests=Stats:Requests:Count", "Wait=Stats:Wait:MaxTime", "Idle=Stats:Idle:Count", ""));
        JMXPMCore core = new JMXPMCore();
        assertEquals(0, core.init(connection("JSR-160 Enabled Server")));

        // Pools is dropped because its pattern matches more than one MBean, and Threads because
        // none of its counters exist; the two kept sections stay in INI order.
        assertArrayEquals(new String[]{"Memory", "Server"}, core.getHostObjList());
        // Missing is dropped because the attribute does not exist.
        assertArrayEquals(new String[]{"used Heap", "Pending"}, core.getCounters("Memory"));
        // Idle is dropped because the Stats has no statistic by that name.
        assertArrayEquals(new String[]{"Requests", "Wait"}, core.getCounters("Server"));

        Map<String, Double> memory = values(core.getMBeanValue("Memory", new String[]{"used Heap", "Pending"}));
        assertTrue(memory.get("used Heap") > 0, memory.toString());
        assertEquals(0.0, memory.get("Pending"));
        // Stats:Requests:Count reads getCount, 7, and Stats:Wait:MaxTime reads getMaxTime, 250.
        assertEquals(Map.of("Requests", 7.0, "Wait", 250.0),
                values(core.getMBeanValue("Server", new String[]{"Requests", "Wait"})));
        // The explanation joins the statistic's description and unit.
        assertEquals("Requests served, unit = COUNT", core.getExplanation("Server", "Requests"));
    }

    /**
     * Turns "name=value" pairs into a map of doubles; it is used only where the counter names
     * contain no '='.
     */
    static Map<String, Double> values(String[] pairs) {
        Map<String, Double> result = new HashMap<>();
        for (String pair : pairs) {
            String[] p = pair.split("=");
            result.put(p[0], Double.valueOf(p[1]));
        }
        return result;
    }

    @Test
    void aValuePollAfterTheMBeanWentAwayGivesNull() throws Exception {
        ObjectName gone = name("zentera.test:type=Gone");
        // Registered only for this test, with a Stats attribute that returns null.
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean((StatsHolder) () -> null, StatsHolder.class), gone);
        Files.writeString(dir.resolve("gone.ini"), "[Gone]\nDomain=zentera.test\nFilter=type=Gone\nStats=Stats\n");
        JMXPMCore core = new JMXPMCore();
        // filter-filename names a different INI in the same directory.
        assertEquals(0, core.init(connection("JSR-160 Enabled Server") + ";filter-filename=gone.ini"));
        // Removed after init, so the poll hits an MBean that no longer exists.
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(gone);
        // The poll gives null, not an empty array.
        assertNull(core.getMBeanValue("Gone", new String[]{"Stats"}));
    }

    @Test
    void initReturnCodes() {
        List<String> logged = new ArrayList<>();
        Handler capture = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger(NativeLogger.class.getName()).addHandler(capture);
        // Without a servertype init returns 5, and the password must not appear in any logged
        // message.
        assertEquals(5, new JMXPMCore().init("host=127.0.0.1;port=" + port + ";login=u;password=secret"));
        Logger.getLogger(NativeLogger.class.getName()).removeHandler(capture);
        assertTrue(logged.stream().noneMatch(m -> m.contains("secret")), logged.toString());
        // The Jetty server type returns 1.
        assertEquals(1, new JMXPMCore().init(connection("Jetty")));
        // The JBoss client classes are not on the class path.
        assertEquals(2, new JMXPMCore().init(connection("JBoss 4")));
        // A named server type needs its filter INI.
        assertEquals(4, new JMXPMCore().init(connection("Tomcat")));
    }
}
