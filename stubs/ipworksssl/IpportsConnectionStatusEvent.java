/* Stand-in for the ipworksssl component library, written from this project's callers only: one event. */
package ipworksssl;

public class IpportsConnectionStatusEvent {
    public String description;

    public IpportsConnectionStatusEvent(String description) {
        this.description = description;
    }
}
