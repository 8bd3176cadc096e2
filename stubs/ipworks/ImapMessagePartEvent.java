/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Not fired by this stand-in: no part listing is called. */
public class ImapMessagePartEvent {
    public String contentEncoding;
    public String contentType;
    public String parameters;

    public ImapMessagePartEvent(String contentEncoding, String contentType, String parameters) {
        this.contentEncoding = contentEncoding;
        this.contentType = contentType;
        this.parameters = parameters;
    }
}
