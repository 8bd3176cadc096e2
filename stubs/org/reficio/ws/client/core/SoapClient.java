/*
 * Stand-in for soap-ws' SoapClient, which no registry serves: only the members
 * this project calls. build() gives a client for the endpoint; it sends nothing.
 */
package org.reficio.ws.client.core;

public class SoapClient {

    private final String endpointUri;

    private SoapClient(String endpointUri) {
        this.endpointUri = endpointUri;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String endpointUri;

        public Builder endpointUri(String endpointUri) {
            this.endpointUri = endpointUri;
            return this;
        }

        public SoapClient build() {
            return new SoapClient(endpointUri);
        }
    }
}
