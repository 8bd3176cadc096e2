/*
 * Follows the same pattern as the EC2 test but for ECS tasks on Fargate, run against a local ECS
 * stub. Tasks are started per execution id, listed, counted through the status line and stopped
 * per execution. A wrong secret is expected to fail already on start, with the stub's
 * UnrecognizedClientException carried in the CloudException message.
 */
package com.zentera.aws.ecs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentera.aws.core.CloudException;
import com.zentera.cloud.CloudFactory;
import com.zentera.cloud.CloudInterface;
import com.zentera.stub.EcsStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AwsEcsTest {

    @TempDir
    Path dir;
    /**
     * The stub checks request signatures against this key pair.
     */
    private final EcsStub ecs = new EcsStub("AKIDTEST", "test-secret");
    private int port;

    @BeforeEach
    void start() throws IOException {
        // The stub picks a free port; cloud() puts it into the endpoint.
        port = ecs.start(0);
    }

    @AfterEach
    void stop() {
        ecs.stop();
    }

    private CloudInterface cloud(String secretKey) throws IOException {
        Path file = dir.resolve("clouds.xml");
        Files.writeString(file, "<clouds><cloud type='ecs' implementation='awsecs'>"
                + "<credentials accessKey='AKIDTEST' secretKey='" + secretKey + "'/>"
                + "<instance type='FARGATE' cluster='lg' taskDefinition='lg-task:1' subnet='subnet-1'/>"
                + "<endpoint>http://127.0.0.1:" + port + "</endpoint></cloud></clouds>");
        return CloudFactory.getCloud(file.toString(), "ecs");
    }

    @Test
    void startsListsCountsAndStopsPerExecution() throws IOException {
        CloudInterface cloud = cloud("test-secret");
        assertEquals(2, cloud.startAMInstances(2, "exec-1"));
        // More than RunTask takes in one call
        assertEquals(12, cloud.startAMInstances(12, "exec-2"));
        String[] addresses = cloud.getAMInstances(2, "exec-1");
        assertEquals(2, addresses.length);
        assertTrue(addresses[0].startsWith("127.0."), addresses[0]);
        // The figure of 14 is 2 tasks for exec-1 plus 12 for exec-2, and the cluster name comes
        // from the instance element.
        assertEquals("Connected to AWS ECS cluster lg. RUNNING: 14", cloud.getStatus());

        String report = cloud.terminateAMIs("exec-1");
        // Expects one tab-indented line per stopped task, each naming the task ARN in cluster lg.
        assertTrue(report.matches("(\tarn:aws:ecs:us-east-1:\\d+:task/lg/\\w+ STOPPED\n){2}"), report);
        assertEquals("No tasks to stop", cloud.terminateAMIs("exec-1"));
        // All 12 tasks of exec-2 survive the stop of exec-1.
        assertEquals(12, cloud.getAMInstances(12, "exec-2").length);
    }

    @Test
    void badCredentialsFail() throws IOException {
        CloudInterface cloud = cloud("wrong-secret");
        CloudException e = assertThrows(CloudException.class, () -> cloud.startAMInstances(1, "exec-1"));
        assertTrue(e.getMessage().contains("UnrecognizedClientException"), e.getMessage());
    }
}
