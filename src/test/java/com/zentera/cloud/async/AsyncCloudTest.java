/*
 * Checks that an async cloud returns from start before the wrapped Dummy cloud has made its
 * machines. Holding DummyCloud's class lock stalls the background start, so the test can see the
 * pending state, then release the lock and poll until the machines appear. Termination is then
 * observed through the non-async cloud that getCloud returns when its third argument is true.
 */
package com.zentera.cloud.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentera.cloud.CloudFactory;
import com.zentera.cloud.CloudInterface;
import com.zentera.cloud.DummyCloud;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsyncCloudTest {

    @Test
    void startReturnsBeforeTheMachinesAreReady(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("clouds.xml");
        Files.writeString(file, "<clouds><cloud type='dummy_async' implementation='dummy' async='true'/></clouds>");
        String clouds = file.toString();
        CloudInterface cloud = CloudFactory.getCloud(clouds, "dummy_async");
        // A second getCloud with the same file and type returns the same object, so the pending
        // start is visible to every caller.
        assertSame(cloud, CloudFactory.getCloud(clouds, "dummy_async"));

        // DummyCloud keeps its machines under its class lock: held here, the wrapped start cannot finish
        synchronized (DummyCloud.class) {
            // The requested count is returned at once, even though no machine exists yet.
            assertEquals(2, cloud.startAMInstances(2, "exec-1"));
            assertEquals(0, cloud.getAMInstances(2, "exec-1").length);
            assertEquals("Start for exec-1: pending", cloud.getStatus());
        }
        String[] machines = new String[0];
        // Polls for up to 100 rounds of 50 ms, about 5 seconds, and stops as soon as machines show
        // up.
        for (int i = 0; i < 100 && machines.length == 0; i++) {
            Thread.sleep(50);
            machines = cloud.getAMInstances(2, "exec-1");
        }
        assertEquals(2, machines.length);
        // Once the start is done, the status holds the wrapped cloud's line followed by one line
        // per start.
        assertTrue(cloud.getStatus().startsWith("Dummy cloud dummy_async. Running: 2\nStart for exec-1: done ["));

        cloud.terminateAMIs("exec-1");
        CloudInterface plain = CloudFactory.getCloud(clouds, "dummy_async", true);
        // Waits in the same way until exec-1 has no machines, as seen by the plain cloud.
        for (int i = 0; i < 100 && plain.getAMInstances(2, "exec-1").length > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("Dummy cloud dummy_async. Running: 0", plain.getStatus());
        assertEquals(0, cloud.getAMInstances(2, "exec-1").length);
    }
}
