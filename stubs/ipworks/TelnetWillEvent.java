/* Stand-in for the ipworks component library, written from this project's callers only: one event. */
package ipworks;

public class TelnetWillEvent {
    public int optionCode;

    public TelnetWillEvent(int optionCode) {
        this.optionCode = optionCode;
    }
}
