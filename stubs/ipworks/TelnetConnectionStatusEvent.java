/* Stand-in for the ipworks component library, written from this project's callers only: one event. */
package ipworks;

public class TelnetConnectionStatusEvent {
    public String description;

    public TelnetConnectionStatusEvent(String description) {
        this.description = description;
    }
}
