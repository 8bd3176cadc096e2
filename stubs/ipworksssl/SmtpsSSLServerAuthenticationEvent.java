/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class SmtpsSSLServerAuthenticationEvent extends java.util.EventObject {
    public byte[] certEncoded;
    public String certSubject;
    public String certIssuer;
    public String status;
    public boolean accept;

    public SmtpsSSLServerAuthenticationEvent(Object source, byte[] certEncoded, String certSubject, String certIssuer, String status, boolean accept) {
        super(source);
        this.certEncoded = certEncoded;
        this.certSubject = certSubject;
        this.certIssuer = certIssuer;
        this.status = status;
        this.accept = accept;
    }
}
