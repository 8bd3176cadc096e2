/* Stand-in for the ipworks component library, written from this project's callers only: the listener. */
package ipworks;

public interface TelnetEventListener {
    void command(TelnetCommandEvent event);

    void connected(TelnetConnectedEvent event);

    void connectionStatus(TelnetConnectionStatusEvent event);

    void dataIn(TelnetDataInEvent event);

    void disconnected(TelnetDisconnectedEvent event);

    void doDo(TelnetDoDoEvent event);

    void dont(TelnetDontEvent event);

    void error(TelnetErrorEvent event);

    void readyToSend(TelnetReadyToSendEvent event);

    void subOption(TelnetSubOptionEvent event);

    void will(TelnetWillEvent event);

    void wont(TelnetWontEvent event);
}
