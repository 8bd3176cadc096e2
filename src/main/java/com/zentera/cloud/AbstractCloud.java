package com.zentera.cloud;

import com.zentera.aws.core.CloudData;
import com.zentera.aws.core.CloudException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractCloud implements CloudInterface {

    private static final Logger log = Logger.getLogger(AbstractCloud.class.getName());

    protected String cloudName;
    protected String provider;
    protected String accessKey;
    protected String secretKey;
    protected String instanceType;
    protected CloudData cl;
    protected String cloudsDataXmlPath;

    public AbstractCloud(String cloudsDataXmlPath, String cloudName) {
        super();
        this.cloudsDataXmlPath = cloudsDataXmlPath;
        this.cloudName = cloudName;
        log.entering("AbstractCloud", "AbstractCloud(" + cloudsDataXmlPath + ", " + cloudName + ")");

        // Credentials and instance type are read once here, so later edits to the clouds XML are
        // not seen by an existing instance.
        cl = new CloudData(cloudsDataXmlPath);
        this.accessKey = cl.getAttribute(cloudName, "credentials", "accessKey", "accessKey");
        this.secretKey = cl.getSecretKey(cloudName);
        this.instanceType = cl.getInstanceType(cloudName);
    }

    /**
     * Returns the "machine signature" of this host, i.e. its host name.
     * @return machine signature, or "unknown" if the host name cannot be resolved
     */
    public static String getMachineSignature() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e1) {
            log.log(Level.SEVERE,"Error getting machine name", e1);
            return "unknown";
        }
    }

    @Override
    public String toString() {
        return cloudName + " " + this.getClass().getSimpleName();
    }

    public String getFileContents(String path) throws IOException {
        File f = new File(path);
        // A path that does not exist as given is retried relative to the folder holding the clouds
        // XML, so definitions can name files next to it.
        if (!f.exists()) {
            File cloudsData = new File(cloudsDataXmlPath);
            f = new File(cloudsData.getParent(), path);
        }

        if (!f.exists()) {
            throw new CloudException("Cannot find file " + path);
        }
        // The cast assumes the file is under 2 GB. Reading stops short only at end-of-file, which
        // is an error.
        int len = (int) f.length();
        byte[] buf = new byte[len];
        InputStream ios = null;
        try {
            ios = new FileInputStream(f);
            if (ios.readNBytes(buf, 0, len) < len) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } finally {
            if (ios != null) {
                ios.close();
            }
        }

        // This decodes with the platform default charset, so non-ASCII content can differ between
        // hosts.
        return new String(buf);
    }

    private static final int MAX_ACCOUNT__ID = 200;

    /**
     * Get the local account id, built from the cloud name and the machine signature
     *
     * @return the local account id, truncated to MAX_ACCOUNT__ID characters
     */
    protected String getAccountLocalId() {
        StringBuilder localId = new StringBuilder(cloudName);
        localId.append('_');

        localId.append(getMachineSignature());
        // For example, a 195-character cloud name plus "_" plus a 10-character host name gives 206
        // characters, which is cut to 200. The end of the host name is lost, so two hosts can
        // share an id.
        if (localId.length() > MAX_ACCOUNT__ID) {
            log.log(Level.WARNING, "Account ID too long. Truncating " + localId.toString());
            localId.setLength(MAX_ACCOUNT__ID);
            log.info("New Account ID:" + localId.toString());

        }
        String accountId = localId.toString();
        log.log(Level.FINE, "account id {0}", accountId);
        return accountId;
    }

    /**
     * A status line: head, then " state: count" for each state the machines are in, in state order.
     */
    protected static <T> String statusOf(String head, Iterable<? extends T> machines, Function<? super T, String> state) {
        Map<String, Integer> counts = new TreeMap<>();
        for (T machine : machines) {
            counts.merge(state.apply(machine), 1, Integer::sum);
        }
        StringBuilder status = new StringBuilder(head);
        counts.forEach((name, n) -> status.append(' ').append(name).append(": ").append(n));
        return status.toString();
    }



}
