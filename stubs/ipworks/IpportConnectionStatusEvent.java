/* Stand-in for the ipworks component library, written from this project's callers only: one event. */
package ipworks;

public class IpportConnectionStatusEvent {
    public String description;

    public IpportConnectionStatusEvent(String description) {
        this.description = description;
    }
}
