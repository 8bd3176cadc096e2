/*
 * Drives the EC2 cloud end to end against a local EC2 stub that is started on a free port before
 * each test and stopped after it. Each test writes a clouds.xml whose endpoint points at the stub
 * and gets its cloud from CloudFactory, the same way a real definition is loaded. The first test
 * checks that instances are kept apart by execution id, that a Name tag set through the cloud can
 * be read back by a separate SDK client, and that terminating one execution leaves the other
 * running. The second test checks that a wrong secret surfaces the service's AuthFailure error.
 */
package com.zentera.aws.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.zentera.cloud.CloudFactory;
import com.zentera.cloud.CloudInterface;
import com.zentera.cloud.CloudOption;
import com.zentera.stub.Ec2Stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AwsLoadTest {

    @TempDir
    Path dir;
    /**
     * The stub accepts only requests signed with this key pair, so a cloud written with any other
     * secret fails.
     */
    private final Ec2Stub ec2 = new Ec2Stub("AKIDTEST", "test-secret");
    private int port;

    @BeforeEach
    void start() throws IOException {
        // With port 0 the stub picks a free port and returns it; cloud() writes that port into the
        // endpoint.
        port = ec2.start(0);
    }

    @AfterEach
    void stop() {
        ec2.stop();
    }

    private CloudInterface cloud(String secretKey) throws IOException {
        Path file = dir.resolve("clouds.xml");
        // The secret is a parameter so a test can supply a wrong one; the region given here is the
        // one value later expected from the REGIONS option.
        Files.writeString(file, "<clouds><cloud type='ec2' implementation='aws'>"
                + "<credentials accessKey='AKIDTEST' secretKey='" + secretKey + "'/>"
                + "<instance type='t3.micro' ami='ami-1'/>"
                + "<endpoint region='eu-west-1'>http://127.0.0.1:" + port + "</endpoint></cloud></clouds>");
        return CloudFactory.getCloud(file.toString(), "ec2");
    }

    @Test
    void startsListsCountsAndTerminatesPerExecution() throws IOException {
        CloudInterface cloud = cloud("test-secret");
        assertEquals(2, cloud.startAMInstances(2, "exec-1"));
        assertEquals(1, cloud.startAMInstances(1, "exec-2"));
        String[] addresses = cloud.getAMInstances(2, "exec-1");
        assertEquals(2, addresses.length);
        assertTrue(addresses[0].startsWith("127.0."), addresses[0]);
        // The count of 3 is the 2 instances of exec-1 plus the 1 of exec-2.
        assertEquals("Connected to AWS EC2. running: 3", cloud.getStatus());
        cloud.setName("lg-1", addresses[0]);
        // This client is built from the same file but outside the cloud object, so the tag check
        // does not depend on how the cloud lists its own instances.
        AmazonEC2 ec2Client = AwsLoad.configure(AmazonEC2ClientBuilder.standard(), new CloudData(dir.resolve("clouds.xml").toString()), "ec2", "AKIDTEST", "test-secret").build();
        assertEquals(addresses[0], ec2Client.describeInstances(new DescribeInstancesRequest().withFilters(
                new Filter("tag:Name", List.of("lg-1")))).getReservations().get(0).getInstances().get(0).getPrivateIpAddress());

        String report = cloud.terminateAMIs("exec-1");
        assertTrue(report.matches("(\ti-\\w+ terminated\n){2}"), report);
        // After the first terminate, exec-1 has nothing left.
        assertEquals("No instances to terminate", cloud.terminateAMIs("exec-1"));
        // The other execution's instance is still there
        assertEquals(1, cloud.getAMInstances(1, "exec-2").length);
        assertEquals(Set.of("eu-west-1"), cloud.getOption(CloudOption.REGIONS));
    }

    @Test
    void badCredentialsFail() throws IOException {
        CloudInterface cloud = cloud("wrong-secret");
        // getStatus is the first call that reaches the stub, so it is where the signing failure
        // shows up.
        CloudException e = assertThrows(CloudException.class, cloud::getStatus);
        assertTrue(e.getMessage().contains("AuthFailure"), e.getMessage());
    }
}
