/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * Server certificate check of the TLS components: the JVM's default trust
 * check (its cacerts, or javax.net.ssl.trustStore) gives the first verdict,
 * the component's SSLServerAuthentication event may change it, and the
 * final verdict decides the handshake.
 */
package ipworksssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

abstract class ServerTrust implements X509TrustManager {

    private final X509TrustManager jvm;

    ServerTrust() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
            }
        }
        jvm = found;
    }

    /** Fires the component's SSL events and returns the accept value the listener left. */
    abstract boolean decide(X509Certificate cert, boolean accept, String status) throws CertificateException;

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        boolean accept = true;
        String status = "certificate trusted";
        try {
            jvm.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            accept = false;
            status = e.getMessage();
        }
        if (!decide(chain[0], accept, status)) {
            throw new CertificateException("Server certificate rejected: " + status);
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        jvm.checkClientTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return jvm.getAcceptedIssuers();
    }
}
