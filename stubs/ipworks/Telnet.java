/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * A telnet client (RFC 854) over StreamComponent's connection. What arrives is
 * split into data (dataIn, telnet commands removed, IAC IAC as one 0xFF) and
 * commands: DO, DONT, WILL and WONT fire doDo, dont, will and wont, a
 * subnegotiation fires subOption, any other command fires command. No option
 * is answered here: the listener answers with setWontOption/setDontOption.
 * Data bytes 0xFF are doubled on send. The firewall values are kept and
 * returned as set: no proxy is reached from here.
 */
package ipworks;

import java.io.ByteArrayOutputStream;
import java.util.TooManyListenersException;

public class Telnet extends StreamComponent<TelnetEventListener, IPWorksException> {

    private static final int IAC = 255;
    private static final int DONT = 254;
    private static final int DO = 253;
    private static final int WONT = 252;
    private static final int WILL = 251;
    private static final int SB = 250;
    private static final int SE = 240;
    /** Parser state in a subnegotiation after its IAC. */
    private static final int SB_IAC = -1;

    /** 0 in data, IAC after an IAC, DO..WILL waiting for the option, SB or SB_IAC in a subnegotiation. */
    private int state;

    public void addTelnetEventListener(TelnetEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    protected IPWorksException error(String message, Throwable cause) {
        return new IPWorksException(message, cause);
    }

    public void setConnected(boolean connected) throws IPWorksException {
        state = 0;
        super.setConnected(connected);
    }

    public void setDataToSend(byte[] data) throws IPWorksException {
        ByteArrayOutputStream escaped = new ByteArrayOutputStream(data.length);
        for (byte b : data) {
            escaped.write(b);
            if ((b & 0xFF) == IAC) {
                escaped.write(b);
            }
        }
        super.setDataToSend(escaped.toByteArray());
    }

    public void setWontOption(int option) throws IPWorksException {
        super.setDataToSend(new byte[] {(byte) IAC, (byte) WONT, (byte) option});
    }

    public void setDontOption(int option) throws IPWorksException {
        super.setDataToSend(new byte[] {(byte) IAC, (byte) DONT, (byte) option});
    }

    protected void received(byte[] data) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (byte b : data) {
            int c = b & 0xFF;
            if (state == 0) {
                if (c == IAC) {
                    state = IAC;
                } else {
                    text.write(c);
                }
            } else if (state == IAC) {
                state = 0;
                if (c == IAC) {
                    text.write(c);
                } else if (c >= WILL && c <= DONT) {
                    state = c;
                } else if (c == SB) {
                    state = SB;
                } else {
                    flush(text);
                    fire(c, 0);
                }
            } else if (state == SB) {
                if (c == IAC) {
                    state = SB_IAC;
                }
            } else if (state == SB_IAC) {
                state = SB;
                if (c == SE) {
                    state = 0;
                    flush(text);
                    fire(SB, 0);
                }
            } else {
                flush(text);
                fire(state, c);
                state = 0;
            }
        }
        flush(text);
    }

    /** Hands on the data gathered so far, so data and commands keep their order. */
    private void flush(ByteArrayOutputStream text) {
        if (text.size() > 0 && listener != null) {
            listener.dataIn(new TelnetDataInEvent(text.toByteArray()));
        }
        text.reset();
    }

    private void fire(int command, int option) {
        if (listener == null) {
            return;
        }
        if (command == DO) {
            listener.doDo(new TelnetDoDoEvent(option));
        } else if (command == DONT) {
            listener.dont(new TelnetDontEvent());
        } else if (command == WILL) {
            listener.will(new TelnetWillEvent(option));
        } else if (command == WONT) {
            listener.wont(new TelnetWontEvent());
        } else if (command == SB) {
            listener.subOption(new TelnetSubOptionEvent());
        } else {
            listener.command(new TelnetCommandEvent());
        }
    }

    protected void fireConnectionStatus(String description) {
        if (listener != null) {
            listener.connectionStatus(new TelnetConnectionStatusEvent(description));
        }
    }

    protected void fireConnected(int statusCode, String description) {
        if (listener != null) {
            listener.connected(new TelnetConnectedEvent(statusCode, description));
        }
    }

    protected void fireReadyToSend() {
        if (listener != null) {
            listener.readyToSend(new TelnetReadyToSendEvent());
        }
    }

    protected void fireError() {
        if (listener != null) {
            listener.error(new TelnetErrorEvent());
        }
    }

    protected void fireDisconnected(int statusCode) {
        if (listener != null) {
            listener.disconnected(new TelnetDisconnectedEvent());
        }
    }
}
