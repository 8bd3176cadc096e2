/*
 * Starts, lists, names and ends EC2 instances that stand for load generators, and lists the
 * provider's region names. Every instance started carries a tag with the account local id, and an
 * execution id tag when one is given. findInstances filters on those tags and on instance state,
 * so each public operation sees only this account's instances, narrowed to one execution when
 * asked. The EC2 client is built once in the constructor through configure, which AwsEcs also uses
 * for its own client. SDK client errors are rethrown as CloudException with the provider's message
 * appended, and every method but getOption logs them first.
 */
package com.zentera.aws.core;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.ResourceType;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TagSpecification;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.zentera.cloud.AbstractCloud;
import com.zentera.cloud.CloudOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Load generators on AWS EC2: instances of the block's image, tagged with the account local id
 * and the execution id so that they can be found again.
 */
public class AwsLoad extends AbstractCloud {
    private static final Logger log = Logger.getLogger(AwsLoad.class.getName());
    private static final String ACCOUNT_TAG = "AccountLocalId";
    public static final String EXECUTION_TAG = "ExecutionId";
    /**
     * States an instance counts as alive in for status and terminate. Stopped instances are still
     * reported and terminated, while shutting-down and terminated ones are not listed at all.
     */
    private static final String[] LIVE = {"pending", "running", "stopping", "stopped"};

    /**
     * Built once and shared by every call. Only the filters in findInstances keep the calls to
     * this account's instances.
     */
    private final AmazonEC2 ec2;

    public AwsLoad(String cloudsDataXmlPath, String cloudName) {
        super(cloudsDataXmlPath, cloudName);
        ec2 = configure(AmazonEC2ClientBuilder.standard(), cl, cloudName, accessKey, secretKey).build();
    }

    /**
     * Sets the cloud's credentials, and its endpoint and region (us-east-1 unless the block's
     * endpoint names one) on a client builder. With no endpoint the provider's own is used.
     */
    public static <B extends AwsClientBuilder<B, ?>> B configure(B builder, CloudData cl, String cloudName,
                                                                 String accessKey, String secretKey) {
        // Reads the region attribute of the block's endpoint element. The same name is passed as
        // the alternative, so there is a single lookup, and an empty attribute counts as missing.
        String region = cl.getAttribute(cloudName, "endpoint", "region", "region");
        if (region == null) {
            region = "us-east-1";
        }
        // getEndPoint gives the trimmed text of the endpoint element or null, so an empty or blank
        // element also takes the region-only branch.
        String endPoint = cl.getEndPoint(cloudName);
        builder.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)));
        // The SDK builder takes either a region or an endpoint configuration, not both, so with an
        // endpoint the region travels inside the endpoint configuration. For example, endpoint
        // text with region eu-west-1 signs for eu-west-1 against that URL. No endpoint and no
        // region gives plain us-east-1.
        return endPoint == null ? builder.withRegion(region)
                : builder.withEndpointConfiguration(new EndpointConfiguration(endPoint, region));
    }

    @Override
    public String getStatus() {
        try {
            // Lists all of this account's live instances across executions and hands statusOf each
            // one's state name, such as running or stopped.
            return statusOf("Connected to AWS EC2.", findInstances(null, LIVE), instance -> instance.getState().getName());
        } catch (AmazonClientException e) {
            log.log(Level.WARNING, "Error getting EC2 status", e);
            throw new CloudException("Error getting EC2 status." + e.getMessage(), e);
        }
    }

    @Override
    public int startAMInstances(int num) {
        return startAMInstances(num, null);
    }

    @Override
    public int startAMInstances(int num, String executionId) {
        try {
            // Tags go in through the launch request's tag specification, so each instance carries
            // them from creation and no separate tagging call is needed.
            List<Tag> tags = new ArrayList<>();
            // The account tag is always set, even with no execution id, because findInstances
            // filters every query on it. An instance launched without it would never be seen again
            // by status, get, name or terminate.
            tags.add(new Tag(ACCOUNT_TAG, getAccountLocalId()));
            if (executionId != null) {
                tags.add(new Tag(EXECUTION_TAG, executionId));
            }
            // MinCount 1: EC2 may grant fewer than asked, and the count granted is returned.
            RunInstancesRequest request = new RunInstancesRequest(cl.getAttribute(cloudName, "instance", "image", "ami"), 1, num)
                    .withInstanceType(instanceType)
                    .withTagSpecifications(new TagSpecification().withResourceType(ResourceType.Instance).withTags(tags));
            // runInstances returns one reservation holding every instance the call launched, so
            // its size is the count started, between 1 and num. When EC2 cannot launch even one,
            // the call fails and ends in CloudException.
            List<Instance> started = ec2.runInstances(request).getReservation().getInstances();
            log.info("Requested " + num + " execId : " + executionId + ". Started " + started.size());
            return started.size();
        } catch (AmazonClientException e) {
            log.log(Level.WARNING, "Error starting instances", e);
            throw new CloudException("Error starting instances." + e.getMessage(), e);
        }
    }

    @Override
    public String[] getAMInstances(int num) {
        return getAMInstances(num, null);
    }

    @Override
    public String[] getAMInstances(int num, String executionId) {
        try {
            List<String> addresses = new ArrayList<>();
            // Only pending and running instances are listed here, narrower than LIVE, so stopped
            // instances are not handed out as load generators.
            for (Instance instance : findInstances(executionId, "pending", "running")) {
                // The public address is preferred, with the private one as fallback. A pending
                // instance may have neither yet and is left out, so the array can be shorter than
                // the number of instances found.
                String address = instance.getPublicIpAddress() != null ? instance.getPublicIpAddress() : instance.getPrivateIpAddress();
                if (address != null) {
                    addresses.add(address);
                }
            }
            return addresses.toArray(new String[0]);
        } catch (AmazonClientException e) {
            log.log(Level.WARNING, "Error listing instances", e);
            throw new CloudException("Error listing instances." + e.getMessage(), e);
        }
    }

    @Override
    public String terminateAMIs() {
        return terminateAMIs(null);
    }

    @Override
    public String terminateAMIs(String executionId) {
        try {
            List<String> ids = new ArrayList<>();
            // Collects every live instance of the account, or of one execution, stopped ones
            // included.
            for (Instance instance : findInstances(executionId, LIVE)) {
                ids.add(instance.getInstanceId());
            }
            // Returns early so that no terminate request is sent with an empty id list, and the
            // caller gets a readable message instead of an empty string.
            if (ids.isEmpty()) {
                return "No instances to terminate";
            }
            StringBuilder resp = new StringBuilder();
            // One terminate call ends all collected instances. Each state change in the reply adds
            // a line holding a tab, the instance id and its new state; a running instance
            // typically reports shutting-down.
            for (InstanceStateChange change : ec2.terminateInstances(new TerminateInstancesRequest(ids)).getTerminatingInstances()) {
                resp.append("\t").append(change.getInstanceId()).append(' ').append(change.getCurrentState().getName()).append("\n");
            }
            return resp.toString();
        } catch (AmazonClientException e) {
            log.log(Level.WARNING, "Error terminating instances", e);
            throw new CloudException("Error terminating instances." + e.getMessage(), e);
        }
    }

    /**
     * Tags the instance holding lgIp (public or private) with Name = lgName.
     */
    @Override
    public void setName(String lgName, String lgIp) {
        try {
            // Each pending or running instance is compared on both its addresses, so the name
            // lands whichever address the caller holds. Every match gets its own createTags call,
            // and the loop goes on after a match.
            for (Instance instance : findInstances(null, "pending", "running")) {
                if (lgIp.equals(instance.getPrivateIpAddress()) || lgIp.equals(instance.getPublicIpAddress())) {
                    ec2.createTags(new CreateTagsRequest(Collections.singletonList(instance.getInstanceId()),
                            Collections.singletonList(new Tag("Name", lgName))));
                }
            }
        } catch (AmazonClientException e) {
            log.log(Level.WARNING, "Error naming instance " + lgIp, e);
            throw new CloudException("Error naming instance " + lgIp + "." + e.getMessage(), e);
        }
    }

    @Override
    public Set<String> getOption(CloudOption option) {
        Set<String> values = new TreeSet<>();
        // Only REGIONS is answered; any other option yields an empty set.
        if (option == CloudOption.REGIONS) {
            try {
                // Collecting into the TreeSet returns region names sorted and without duplicates.
                for (Region region : ec2.describeRegions().getRegions()) {
                    values.add(region.getRegionName());
                }
            } catch (AmazonClientException e) {
                throw new CloudException("Error listing regions." + e.getMessage(), e);
            }
        }
        return values;
    }

    /**
     * This console's instances in the given states, of one execution or, with a null executionId,
     * of all.
     */
    private List<Instance> findInstances(String executionId, String... states) {
        // EC2 joins separate filters with AND and the values within one filter with OR. This asks
        // for instances tagged with this account's id and in any one of the given states.
        DescribeInstancesRequest request = new DescribeInstancesRequest().withFilters(
                new Filter("tag:" + ACCOUNT_TAG, Collections.singletonList(getAccountLocalId())),
                new Filter("instance-state-name", Arrays.asList(states)));
        if (executionId != null) {
            // The varargs withFilters appends rather than replaces, so the execution tag becomes a
            // third AND condition.
            request.withFilters(new Filter("tag:" + EXECUTION_TAG, Collections.singletonList(executionId)));
        }
        List<Instance> found = new ArrayList<>();
        // Instances come grouped by the launch that made them, so each reservation's list is
        // flattened into one.
        for (Reservation reservation : ec2.describeInstances(request).getReservations()) {
            found.addAll(reservation.getInstances());
        }
        return found;
    }
}
