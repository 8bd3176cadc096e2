/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Not fired by this stand-in: no part listing is called. */
public class ImapMessagePartEvent extends java.util.EventObject {
    public String contentEncoding;
    public String contentType;
    public String parameters;

    public ImapMessagePartEvent(Object source, String contentEncoding, String contentType, String parameters) {
        super(source);
        this.contentEncoding = contentEncoding;
        this.contentType = contentType;
        this.parameters = parameters;
    }
}
