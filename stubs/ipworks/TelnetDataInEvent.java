/* Stand-in for the ipworks component library, written from this project's callers only: one event. */
package ipworks;

public class TelnetDataInEvent {
    public byte[] text;

    public TelnetDataInEvent(byte[] text) {
        this.text = text;
    }
}
