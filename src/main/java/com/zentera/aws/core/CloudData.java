package com.zentera.aws.core;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the clouds data XML: a &lt;clouds&gt; root holding one &lt;cloud type="name"&gt; block per
 * cloud, with implementation and async attributes and &lt;credentials&gt;, &lt;instance&gt; and
 * &lt;endpoint&gt; children. The file is read again on every call.
 */
public class CloudData {

    private final String cloudsDataXmlPath;

    public CloudData(String cloudsDataXmlPath) {
        this.cloudsDataXmlPath = cloudsDataXmlPath;
    }

    public boolean isCloudDefined(String cloudName) throws ParserConfigurationException, SAXException, IOException {
        return findCloud(cloudName) != null;
    }

    public boolean isAsync(String cloudName) {
        Element cloud = getCloud(cloudName);
        // A missing async attribute is the empty string, which parses to false. Only "true", in
        // any case, turns it on.
        return cloud != null && Boolean.parseBoolean(cloud.getAttribute("async"));
    }

    public String getImplementation(String cloudName) {
        Element cloud = getCloud(cloudName);
        return cloud == null ? null : valueOf(cloud.getAttribute("implementation"));
    }

    /**
     * Returns an attribute of the first child element of that name in the cloud block, looked up
     * under its alternative name when the first is missing or empty.
     * @return the value, or null when neither name is set
     */
    public String getAttribute(String cloudName, String element, String attribute, String alternative) {
        // The child is searched among all descendants of the cloud block, and the first match is
        // used.
        Element child = getChild(cloudName, element);
        if (child == null) {
            return null;
        }
        // DOM gives an empty string for a missing attribute. valueOf turns that into null so the
        // alternative is tried.
        String value = valueOf(child.getAttribute(attribute));
        return value != null ? value : valueOf(child.getAttribute(alternative));
    }

    public String getSecretKey(String cloudName) {
        return getAttribute(cloudName, "credentials", "secretKey", "secretKey");
    }

    public String getInstanceType(String cloudName) {
        return getAttribute(cloudName, "instance", "type", "type");
    }

    /**
     * @return the text of the block's &lt;endpoint&gt;, or null when it has none
     */
    public String getEndPoint(String cloudName) {
        Element child = getChild(cloudName, "endpoint");
        // Surrounding whitespace is dropped, and an endpoint holding only whitespace counts as
        // none.
        return child == null ? null : valueOf(child.getTextContent().trim());
    }

    private Element findCloud(String cloudName) throws ParserConfigurationException, SAXException, IOException {
        // A new parser reads the file on each call, so edits take effect without a restart.
        NodeList clouds = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(cloudsDataXmlPath)).getElementsByTagName("cloud");
        for (int i = 0; i < clouds.getLength(); i++) {
            Element cloud = (Element) clouds.item(i);
            // The first block whose type matches wins, and later duplicates are never seen.
            if (cloud.getAttribute("type").equals(cloudName)) {
                return cloud;
            }
        }
        return null;
    }

    private Element getCloud(String cloudName) {
        try {
            return findCloud(cloudName);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // The checked parse errors become the unchecked CloudException.
            throw new CloudException("Cannot read cloud definitions " + cloudsDataXmlPath + ": " + e, e);
        }
    }

    private Element getChild(String cloudName, String element) {
        Element cloud = getCloud(cloudName);
        if (cloud == null) {
            return null;
        }
        NodeList children = cloud.getElementsByTagName(element);
        return children.getLength() == 0 ? null : (Element) children.item(0);
    }

    private static String valueOf(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
