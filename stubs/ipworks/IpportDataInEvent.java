/* Stand-in for the ipworks component library, written from this project's callers only: one event. */
package ipworks;

public class IpportDataInEvent {
    public byte[] text;

    public IpportDataInEvent(byte[] text) {
        this.text = text;
    }
}
