/* Stand-in for the ipworksssl component library, written from this project's callers only: one event. */
package ipworksssl;

public class IpportsConnectedEvent {
    public int statusCode;
    public String description;

    public IpportsConnectedEvent(int statusCode, String description) {
        this.statusCode = statusCode;
        this.description = description;
    }
}
