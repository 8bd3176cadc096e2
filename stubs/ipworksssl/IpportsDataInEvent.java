/* Stand-in for the ipworksssl component library, written from this project's callers only: one event. */
package ipworksssl;

public class IpportsDataInEvent {
    public byte[] text;

    public IpportsDataInEvent(byte[] text) {
        this.text = text;
    }
}
