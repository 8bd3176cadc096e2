/*
 * Picks and builds the cloud backend for a named cloud from the clouds-data XML file. getCloud
 * first confirms that the cloud is defined, turning XML-parsing and I/O failures into a
 * CloudException that names the cloud. It then returns an async wrapper when the cloud is marked
 * async, unless the caller forces synchronous use. Otherwise it maps the cloud's implementation
 * attribute to a concrete class. The two-argument overload always allows async.
 */
package com.zentera.cloud;

import com.zentera.aws.core.AwsLoad;
import com.zentera.aws.core.CloudData;
import com.zentera.aws.core.CloudException;
import com.zentera.aws.ecs.AwsEcs;
import com.zentera.cloud.async.AsyncCloud;
import com.zentera.jcloud.JcloudLoad;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CloudFactory {

    public static CloudInterface getCloud(String cloudsDataXmlPath, String cloudName, boolean forceSynchronous) {
        CloudData cl = new CloudData(cloudsDataXmlPath);
        try {
            // The definition check runs before any other lookup, so an unknown name fails here
            // with a message naming the cloud.
            if (!cl.isCloudDefined(cloudName)) {
                throw new CloudException("Could not find cloud definitions for '" + cloudName +
                        "'. Check your cloud account definitions");

            }
        } catch (ParserConfigurationException e) {
            throw new CloudException("Could not parse cloud definitions for '" + cloudName +
                    "'. Check your cloud account definitions." +
                    " ParserConfigurationException:" + e.toString(), e);

        } catch (SAXException e) {
            throw new CloudException("Could not parse cloud definitions for '" + cloudName +
                    "'. Check your cloud account definitions." +
                    " SAXException:" + e.toString(), e);

        } catch (IOException e) {
            throw new CloudException("Could not parse cloud definitions for '" + cloudName +
                    "'. Check your cloud account definitions." +
                    " IOException:" + e.toString(), e);

        }
        // The async check comes before the implementation switch, so an async cloud gets the
        // AsyncCloud wrapper whatever its implementation is; passing forceSynchronous true skips
        // this branch.
        if (!forceSynchronous && cl.isAsync(cloudName)) {
            return AsyncCloud.asyncCloudFor(cloudsDataXmlPath, cloudName);
        }
        String implementation = cl.getImplementation(cloudName);
        // Null, empty and "aws" all select AwsLoad, which makes it the default. Matching ignores
        // case, so "JClouds" selects JcloudLoad.
        if (implementation == null || implementation.isEmpty() ||
                implementation.equalsIgnoreCase("aws")) {
            return new AwsLoad(cloudsDataXmlPath, cloudName);

        } else if (implementation.equalsIgnoreCase("jclouds")) {
            return new JcloudLoad(cloudsDataXmlPath, cloudName);
        } else if (implementation.equalsIgnoreCase("awsecs")) {
            return new AwsEcs(cloudsDataXmlPath, cloudName);
        } else if (implementation.equalsIgnoreCase("dummy")) {
            return new DummyCloud(cloudsDataXmlPath, cloudName);

        } else if (implementation.equalsIgnoreCase("lablg")) {
            return new LabLgCloud(cloudsDataXmlPath, cloudName);

        } else {
            // Any other implementation value fails here instead of returning null.
            throw new CloudException("Unsupported cloud implementation '" + implementation + "'");
        }
    }
    /**
     * Same as the three-argument form with forceSynchronous false, so async clouds come back
     * wrapped.
     */
    public static CloudInterface getCloud(String cloudsDataXmlPath, String cloudName) {
        return getCloud(cloudsDataXmlPath, cloudName, false);
    }
}
