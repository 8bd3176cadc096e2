/*
 * Starts, lists and destroys compute nodes through Apache jclouds for whichever provider the block
 * names. The constructor builds one ComputeService from the inherited credentials and the optional
 * endpoint, and derives the node group from the account local id. The ours predicate then selects
 * nodes by that group, a non-terminated status and, when asked, the execution id held in user
 * metadata; every list and destroy call goes through it. Failures after construction are logged
 * and rethrown as CloudException, and a connection failure in the constructor is rethrown without
 * logging.
 */
package com.zentera.jcloud;

import static org.jclouds.compute.options.TemplateOptions.Builder.userMetadata;

import com.google.common.base.Predicate;
import com.zentera.aws.core.CloudException;
import com.zentera.cloud.AbstractCloud;
import com.zentera.cloud.CloudOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jclouds.ContextBuilder;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.TemplateBuilder;

/**
 * Load generators as nodes of any Apache jclouds compute provider (the block's instance
 * provider), in a group named after the account local id, made a valid DNS label as jclouds
 * requires. The execution id is kept in each node's user metadata.
 */
public class JcloudLoad extends AbstractCloud {
    private static final Logger log = Logger.getLogger(JcloudLoad.class.getName());
    private static final String EXECUTION_KEY = "executionId";

    private final ComputeService compute;
    private final String group;

    public JcloudLoad(String cloudsDataXmlPath, String cloudName) {
        super(cloudsDataXmlPath, cloudName);
        // The inherited provider field is set here from the instance element, before it is used
        // for the context and in messages.
        provider = cl.getAttribute(cloudName, "instance", "provider", "provider");
        try {
            // newBuilder fails for a provider id jclouds does not know. That failure lands in the
            // catch below along with any other error while building the context.
            ContextBuilder builder = ContextBuilder.newBuilder(provider).credentials(accessKey, secretKey);
            String endPoint = cl.getEndPoint(cloudName);
            if (endPoint != null) {
                // Without an endpoint the provider's default endpoint is used.
                builder.endpoint(endPoint);
            }
            compute = builder.buildView(ComputeServiceContext.class).getComputeService();
        } catch (RuntimeException e) {
            throw new CloudException("Error connecting to jclouds provider " + provider + "." + e.getMessage(), e);
        }
        // Lower case letters, digits and inner hyphens, at most 59 characters so that the node
        // names jclouds makes from it (group-xxx) stay within 63.
        String name = getAccountLocalId().toLowerCase().replaceAll("[^a-z0-9]+", "-");
        // Truncating before trimming hyphens means a cut that ends on a hyphen is still cleaned.
        // For example, "Acme Team_01!" lowercases to "acme team_01!", becomes "acme-team-01-"
        // after the replace, and ends as "acme-team-01".
        group = name.substring(0, Math.min(name.length(), 59)).replaceAll("^-+|-+$", "");
    }

    @Override
    public String getStatus() {
        try {
            // Reports every non-terminated node in the group with each one's jclouds status.
            return statusOf("Connected to jclouds " + provider + ".", compute.listNodesDetailsMatching(ours(null)),
                    node -> node.getStatus().toString());
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Error getting jclouds status", e);
            throw new CloudException("Error getting jclouds status." + e.getMessage(), e);
        }
    }

    @Override
    public int startAMInstances(int num) {
        return startAMInstances(num, null);
    }

    @Override
    public int startAMInstances(int num, String executionId) {
        try {
            TemplateBuilder template = compute.templateBuilder();
            if (instanceType != null) {
                // Without a type, the choice of hardware is left to the template builder.
                template.hardwareId(instanceType);
            }
            if (executionId != null) {
                // The execution id is stored as user metadata on every node of this call, where
                // ours reads it back. Nodes started without one carry no such key and match only a
                // null execution id.
                template.options(userMetadata(EXECUTION_KEY, executionId));
            }
            // createNodesInGroup returns the nodes that were created and throws a checked
            // exception when some fail, so Exception is caught below rather than only
            // RuntimeException.
            int started = compute.createNodesInGroup(group, num, template.build()).size();
            log.info("Requested " + num + " execId : " + executionId + ". Started " + started);
            return started;
        } catch (Exception e) {
            log.log(Level.WARNING, "Error starting nodes", e);
            throw new CloudException("Error starting nodes." + e.getMessage(), e);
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
            for (NodeMetadata node : compute.listNodesDetailsMatching(ours(executionId))) {
                // Public addresses win over private ones. The first address of the chosen set is
                // taken, and a node with none is skipped.
                Set<String> address = node.getPublicAddresses().isEmpty() ? node.getPrivateAddresses() : node.getPublicAddresses();
                if (!address.isEmpty()) {
                    addresses.add(address.iterator().next());
                }
            }
            return addresses.toArray(new String[0]);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Error listing nodes", e);
            throw new CloudException("Error listing nodes." + e.getMessage(), e);
        }
    }

    @Override
    public String terminateAMIs() {
        return terminateAMIs(null);
    }

    @Override
    public String terminateAMIs(String executionId) {
        try {
            StringBuilder resp = new StringBuilder();
            // destroyNodesMatching returns the nodes it destroyed, and each adds a line with its
            // name. An empty result yields the "No nodes to destroy" message instead.
            for (NodeMetadata node : compute.destroyNodesMatching(ours(executionId))) {
                resp.append("\t").append(node.getName()).append(" Destroyed\n");
            }
            return resp.length() == 0 ? "No nodes to destroy" : resp.toString();
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Error destroying nodes", e);
            throw new CloudException("Error destroying nodes." + e.getMessage(), e);
        }
    }

    /**
     * jclouds has no portable call to rename or tag a running node, so this does nothing.
     */
    @Override
    public void setName(String lgName, String lgIp) {
    }

    @Override
    public Set<String> getOption(CloudOption option) {
        return Collections.emptySet();
    }

    /**
     * This console's live nodes, of one execution or, with a null executionId, of all.
     */
    private Predicate<NodeMetadata> ours(String executionId) {
        // Terminated nodes are excluded explicitly, so a listing that still returns them neither
        // counts nor destroys them. Nodes of other groups are dropped, and with an execution id so
        // are nodes whose metadata lacks it or holds another value.
        return node -> group.equals(node.getGroup()) && node.getStatus() != NodeMetadata.Status.TERMINATED
                && (executionId == null || executionId.equals(node.getUserMetadata().get(EXECUTION_KEY)));
    }
}
