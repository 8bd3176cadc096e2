/*
 * Stand-in for soap-ws' SoapClient, which no registry serves: only the members
 * this project calls. Our callers build a client and never use it, so it sends nothing.
 */
package org.reficio.ws.client.core;

public class SoapClient {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * This stub ignores the URI, unlike soap-ws, whose builder keeps it as the address the
         * built client sends to.
         */
        public Builder endpointUri(String endpointUri) {
            return this;
        }

        public SoapClient build() {
            return new SoapClient();
        }
    }
}
