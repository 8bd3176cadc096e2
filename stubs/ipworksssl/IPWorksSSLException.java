/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class IPWorksSSLException extends Exception {

    public IPWorksSSLException(String message) {
        super(message);
    }

    public IPWorksSSLException(String message, Throwable cause) {
        super(message, cause);
    }
}
