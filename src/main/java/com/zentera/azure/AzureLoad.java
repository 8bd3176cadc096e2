package com.zentera.azure;

import com.zentera.aws.core.CloudData;
import com.zentera.aws.core.CloudException;
import com.zentera.cloud.CloudInterface;
import com.zentera.cloud.CloudOption;

import java.util.Set;
import java.util.logging.Logger;

/*
 * Windows Azure Cloud 
 *
 */

public class AzureLoad implements CloudInterface {

	private static Logger log = Logger.getLogger(AzureLoad.class.getName());
        
        /**
         * Constructor
         * @param cloudsDataXmlPath Full path to clouds data XML file
         * @param cloudName "type" attribute value of "cloud" element in
         * cloud data XML file (name of cloud data block)
         * @throws CloudException if the cloud block is not an Azure one
         */
        public AzureLoad(String cloudsDataXmlPath, String cloudName) {
            super();
            log.entering("AzureLoad", "AzureLoad("+cloudsDataXmlPath+", "+cloudName+")");
            CloudData cl = new CloudData(cloudsDataXmlPath);
            
            // The block must be marked "azure", ignoring case; a missing or different
            // implementation fails before any credentials are read.
            String provider = cl.getImplementation(cloudName);
            if (provider==null || !provider.equalsIgnoreCase("azure"))
                throw new CloudException("Using Azure class for other provider: "+provider);
            
            // A missing attribute and an empty one are treated alike, and both take the default
            // below. The same rule applies to the key store settings.
            String uri = cl.getAttribute(cloudName, "credentials", "uri", "uri");
            if (uri==null || uri.isEmpty()) uri="https://management.core.windows.net/";
            
            String keyStoreLocation = cl.getAttribute(cloudName, "credentials", "keyStoreLocation", "keyStoreLocation");
            if (keyStoreLocation==null || keyStoreLocation.isEmpty())
                keyStoreLocation="C:\\ProgramData\\ExampleVendor\\LoadApp\\cloud\\loadapp-cert.jks";
            
            String keyStorePassword = cl.getAttribute(cloudName, "credentials", "keyStorePassword", "keyStorePassword");
            if (keyStorePassword==null || keyStorePassword.isEmpty())
                keyStorePassword="KEYSTORE_PASSWORD_PLACEHOLDER";
        }

        @Override
	public String getStatus() {
		return "Status not available for Azure yet";
	}

        /**
         * Starting instances is not implemented for Azure yet
         * @param num Number of instances to start
         * @return 0
         */
	@Override
	public int startAMInstances(int num) {
		// A count of 0 tells callers that no instances were started.
		return 0;  // TODO
	}

        @Override
	public String[] getAMInstances(int num) {
                // Callers get null rather than an empty array and must check for it.
                return null; // TODO;
	}

        @Override
	public String terminateAMIs() {
                // Callers get null rather than a status message.
                return null; // TODO;
	}

        @Override
	public void setName(String lgName, String lgIp) {
		return;
	}

	public static void main(String args[]) {
	}
        
        @Override
        public Set<String> getOption(CloudOption co) {
            // The exception thrown is the SQS model type, so callers must catch that class to
            // handle this case.
            throw new com.amazonaws.services.sqs.model.UnsupportedOperationException("getOption not implemented yet");
        }
}
