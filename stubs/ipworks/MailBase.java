/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * What SmtpBase and PopBase share: MailServer, MailPort, User and Password,
 * the connection of their commons-net client with every command and reply on
 * PITrail, disconnect, and a failing reply thrown as the component's
 * exception with the reply text as its message. Every action blocks and
 * fires its events on the calling thread.
 */
package ipworks;

import java.io.IOException;

import org.apache.commons.net.SocketClient;

public abstract class MailBase<C extends SocketClient, L, E extends Exception> extends NetComponent<L, E> {

    protected C client;
    protected String user = "";
    protected String password = "";
    private String mailServer = "";
    private int mailPort;

    protected MailBase(int defaultPort) {
        mailPort = defaultPort;
    }

    /** Connects (and logs in); the protocol's own steps around open. */
    public abstract void connect() throws E;

    /** Ends the session (QUIT). */
    protected abstract void logout() throws IOException;

    /** The text of the last reply. */
    protected abstract String replyString();

    protected abstract void firePITrail(int direction, String message);

    protected abstract void fireConnectionStatus(String description);

    public void setMailServer(String mailServer) throws E {
        this.mailServer = mailServer;
    }

    public void setMailPort(int mailPort) throws E {
        this.mailPort = mailPort;
    }

    public void setUser(String user) throws E {
        this.user = user;
    }

    public void setPassword(String password) throws E {
        this.password = password;
    }

    /** Connects c to MailServer:MailPort from LocalHost, with PITrail, as the session's client. */
    protected void open(C c) throws Exception {
        client = c;
        client.addProtocolCommandListener(new CommandTrail(this::firePITrail));
        client.setDefaultTimeout(60000);
        // Unlike IPWorks, the connection goes straight to MailServer: the Firewall properties are
        // not applied.
        client.connect(mailServer, mailPort, localAddress(), 0);
        fireConnectionStatus("Connected to " + mailServer + ":" + mailPort);
    }

    public void disconnect() throws E {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                logout();
            }
        } catch (IOException e) {
            // the link is closed below either way
        }
        try {
            client.disconnect();
        } catch (IOException e) {
            throw error(e.getMessage(), e);
        } finally {
            client = null;
            fireConnectionStatus("Disconnected from " + mailServer);
        }
    }

    /** Connects first when there is no session. */
    protected void session() throws E {
        if (client == null || !client.isConnected()) {
            connect();
        }
    }

    /** Throws the last reply as the failure unless ok. */
    protected void check(boolean ok) throws Exception {
        if (!ok) {
            throw new Exception(replyString().trim());
        }
    }

    protected E fail(Exception e) {
        return error(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }
}
