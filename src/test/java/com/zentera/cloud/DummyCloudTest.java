/*
 * Checks that the Dummy cloud keeps started machines under their execution id and gives each one
 * its own loopback address. It also checks that the machines are shared between cloud objects made
 * for the same type, so a second getCloud can list and terminate what the first one started.
 */
package com.zentera.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DummyCloudTest {

    @Test
    void machinesAreKeptPerExecutionId(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("clouds.xml");
        Files.writeString(file, "<clouds><cloud type='dummy_test' implementation='Dummy'/></clouds>");
        String clouds = file.toString();

        CloudInterface cloud = CloudFactory.getCloud(clouds, "dummy_test");
        assertEquals(2, cloud.startAMInstances(2, "exec-1"));
        assertEquals(1, cloud.startAMInstances(1, "exec-2"));
        // Asking for 5 returns only the 2 machines that exec-1 started.
        String[] first = cloud.getAMInstances(5, "exec-1");
        assertEquals(2, first.length);
        assertEquals(2, Arrays.stream(first).filter(a -> a.startsWith("127.0.0.")).distinct().count());
        // With a null execution id, asking for 1 still returns one address out of the 3 running.
        assertEquals(1, cloud.getAMInstances(1, null).length);
        assertEquals("Dummy cloud dummy_test. Running: 3", cloud.getStatus());

        // a new instance of the same cloud sees the same machines
        cloud = CloudFactory.getCloud(clouds, "dummy_test");
        // The report lists the machines in the same order that getAMInstances returned them.
        assertEquals("\t" + first[0] + " terminated\n\t" + first[1] + " terminated\n", cloud.terminateAMIs("exec-1"));
        assertArrayEquals(new String[0], cloud.getAMInstances(2, "exec-1"));
        assertEquals(1, cloud.getAMInstances(2, "exec-2").length);
        // Calling terminateAMIs with no argument removes the one machine of exec-2 that is left,
        // so the report has one line.
        assertEquals(1, cloud.terminateAMIs().split("\n").length);
        assertEquals("Dummy cloud dummy_test. Running: 0", cloud.getStatus());
    }
}
