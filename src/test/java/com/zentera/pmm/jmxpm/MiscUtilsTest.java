package com.zentera.pmm.jmxpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zentera.pmm.jmxpm.tree.TreeViewer;
import com.zentera.pmm.jmxpm.tree.mock.MBeanServiceMock;
import com.zentera.pmm.jmxpm.tree.mock.ServiceContextMock;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;

class MiscUtilsTest {

    @Test
    void parseIniFileReadsTheTextTreeViewerExports() throws Exception {
        TreeViewer viewer = new TreeViewer(new MBeanServiceMock(), new ServiceContextMock());
        String text = viewer.getObjectNameDescription(new ObjectName("java.lang:type=Memory"))
                + viewer.getObjectNameDescription(new ObjectName("java.lang:type=Threading"))
                // a '/' makes ini4j add an empty parent section; a bad query is dropped
                + "[Catalina:type=Manager,context=/app]\nDomain=Catalina\nFilter=type=Manager,context=/app\nActive=activeSessions\n"
                + "[Bad]\nDomain=x\nFilter=novalue\nA=B\n";

        Map<String, ObjectBeanMap> objects = MiscUtils.parseIniFile(new Ini(new StringReader(text)));

        assertEquals(List.of("java.lang:type=Memory", "java.lang:type=Threading", "Catalina:type=Manager,context=/app"),
                List.copyOf(objects.keySet()));
        ObjectBeanMap memory = objects.get("java.lang:type=Memory");
        assertEquals("java.lang:type=Memory", memory.getObjectUIName());
        assertEquals("java.lang:type=Memory", memory.getRequest());
        assertEquals("HeapMemoryUsage:used", memory.getCounters().get("used Heap Memory Usage"));
        assertEquals("ObjectPendingFinalizationCount", memory.getCounters().get("Object Pending Finalization Count"));
        assertFalse(memory.getCounters().containsKey("Domain"));
        assertEquals("ThreadCount", objects.get("java.lang:type=Threading").getCounters().get("Thread Count"));
        assertEquals("Catalina:type=Manager,context=/app", objects.get("Catalina:type=Manager,context=/app").getRequest());
    }
}
