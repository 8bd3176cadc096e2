/*
 * Drives the lab load-generator cloud against a local LabLgService stub seeded with five machines,
 * each given as name:state:group. The config defines a cloud that has the right token and group
 * grp1, and a second cloud that has a wrong token and no group. The tests check the status counts,
 * allocation for an execution, repeated listing and release, and then that the service's error
 * text is passed on in CloudException messages.
 */
package com.zentera.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentera.aws.core.CloudException;
import com.zentera.stub.LabLgService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LabLgCloudTest {

    @TempDir
    Path dir;
    private LabLgService lab;
    private String clouds;

    @BeforeEach
    void startLab() throws Exception {
        // lg-2 is Busy under GRP1 and is counted as a Busy grp1 machine in the status, so group
        // matching ignores case.
        lab = new LabLgService("token-1", "lg-1:Available:grp1", "lg-2:Busy:GRP1", "lg-3:Available:grp2",
                "lg-4:Available:grp1", "lg-5:Broken:grp1");
        int port = lab.start(0);
        Path file = dir.resolve("clouds.xml");
        // The implementations "lablg" and "LabLG" both resolve, so the implementation name is
        // matched without regard to case.
        Files.writeString(file, "<clouds>"
                + "<cloud type='lab' implementation='lablg'><credentials secretKey='token-1'/>"
                + "<instance group='grp1'/><endpoint>http://127.0.0.1:" + port + "</endpoint></cloud>"
                + "<cloud type='lab_bad_token' implementation='LabLG'><credentials secretKey='token-2'/>"
                + "<endpoint>http://127.0.0.1:" + port + "</endpoint></cloud>"
                + "</clouds>");
        clouds = file.toString();
    }

    @AfterEach
    void stopLab() {
        lab.stop();
    }

    @Test
    void statusStartGetTerminate() {
        CloudInterface cloud = CloudFactory.getCloud(clouds, "lab");
        // lg-3 is of another group and lg-5 neither Available nor Busy: both count as Other
        assertEquals("Connected to LG Lab. Available: 2 Busy: 1 Other: 2", cloud.getStatus());

        assertEquals(2, cloud.startAMInstances(2, "exec-1"));
        // Only lg-1 and lg-4 are both Available and in grp1, so they are the two allocated.
        assertArrayEquals(new String[] {"lg-1", "lg-4"}, cloud.getAMInstances(2, "exec-1"));
        // Busy is now 3, which is lg-2 plus the two just allocated, and the Available count is
        // left out of the text once it drops to zero.
        assertEquals("Connected to LG Lab. Busy: 3 Other: 2", cloud.getStatus());
        // Listing again returns the same two machines, so listing does not allocate more.
        assertArrayEquals(new String[] {"lg-1", "lg-4"}, cloud.getAMInstances(2, "exec-1"));

        assertEquals("\tlg-1 Released\n\tlg-4 Released\n", cloud.terminateAMIs("exec-1"));
        assertEquals("No machines to release", cloud.terminateAMIs("exec-1"));
        // After release, the counts are back to where the test started.
        assertEquals("Connected to LG Lab. Available: 2 Busy: 1 Other: 2", cloud.getStatus());
    }

    @Test
    void wrongTokenGivesTheServiceMessage() {
        CloudInterface cloud = CloudFactory.getCloud(clouds, "lab_bad_token");
        CloudException e = assertThrows(CloudException.class, cloud::getStatus);
        // The message is a fixed prefix followed directly by the service's text, with no space in
        // between.
        assertEquals("Error getting lab lg status.Unable to allocate: Invalid token", e.getMessage());
        e = assertThrows(CloudException.class, () -> cloud.startAMInstances(1, "exec-1"));
        assertEquals("Error allocating machines.Unable to allocate: Invalid token", e.getMessage());
    }
}
