/* Stand-in for the ipworks component library, written from this project's callers only: one event. */
package ipworks;

public class TelnetConnectedEvent {
    public int statusCode;
    public String description;

    public TelnetConnectedEvent(int statusCode, String description) {
        this.statusCode = statusCode;
        this.description = description;
    }
}
