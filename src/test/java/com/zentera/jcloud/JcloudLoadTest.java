/*
 * Drives the jclouds-based cloud with a stub provider through CloudFactory. Nodes are created,
 * listed, counted and destroyed per execution id. The cloud name is turned into a DNS-label group
 * that prefixes each node name. An unknown provider fails when getCloud builds the cloud.
 */
package com.zentera.jcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentera.aws.core.CloudException;
import com.zentera.cloud.CloudFactory;
import com.zentera.cloud.CloudInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JcloudLoadTest {

    @TempDir
    Path dir;

    // The stub provider keeps its nodes JVM-wide per identity, so each cloud gets its own.
    private CloudInterface cloud(String cloudName, String provider) throws IOException {
        Path file = dir.resolve("clouds.xml");
        // The file sets no endpoint, only a provider and an instance type.
        Files.writeString(file, "<clouds><cloud type='" + cloudName + "' implementation='jclouds'>"
                + "<credentials accessKey='" + UUID.randomUUID() + "' secretKey='stub'/>"
                + "<instance type='small' provider='" + provider + "'/></cloud></clouds>");
        return CloudFactory.getCloud(file.toString(), cloudName);
    }

    @Test
    void createsListsCountsAndDestroysPerExecution() throws IOException {
        // Not a DNS label as it stands: the group is made one
        CloudInterface cloud = cloud("Lab_Cloud.1", "stub");
        assertEquals(2, cloud.startAMInstances(2, "exec-1"));
        assertEquals(1, cloud.startAMInstances(1, "exec-2"));
        assertEquals(2, cloud.getAMInstances(2, "exec-1").length);
        // The count of 3 is 2 nodes for exec-1 plus 1 for exec-2, and the provider's name appears
        // in the text.
        assertEquals("Connected to jclouds stub. RUNNING: 3", cloud.getStatus());

        String report = cloud.terminateAMIs("exec-1");
        assertTrue(report.matches("(\tlab-cloud-1-[a-z0-9-]+ Destroyed\n){2}"), report);
        assertEquals("No nodes to destroy", cloud.terminateAMIs("exec-1"));
        // The one node of exec-2 is still there after exec-1 is destroyed.
        assertEquals(1, cloud.getAMInstances(1, "exec-2").length);
    }

    @Test
    void unknownProviderFails() {
        // The failure comes from cloud() itself, that is, from getCloud, before any node call is
        // made.
        assertThrows(CloudException.class, () -> cloud("lab", "no-such-provider"));
    }
}
