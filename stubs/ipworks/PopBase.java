/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * The POP3 client shared by Pop and ipworksssl.Pops, over commons-net.
 * Every action blocks and fires its events on the calling thread. PITrail
 * direction 0 is a command sent, 1 a server status line. A -ERR reply is
 * thrown as the component's exception with the reply as its message.
 * retrieve fires one header event per header line ("" as the field of a
 * folded line), then the body as transfer events of whole lines (the last
 * line end of each chunk left off) between startTransfer and endTransfer.
 */
package ipworks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3Reply;

public abstract class PopBase<L, E extends Exception> extends NetComponent<L, E> {

    private static final int CHUNK = 16384;

    private POP3Client client;
    private String mailServer = "";
    private int mailPort;
    private String user = "";
    private String password = "";
    private int messageNumber = 1;
    private int maxLines;

    protected PopBase(int defaultPort) {
        mailPort = defaultPort;
    }

    /** A new client: plain for Pop, TLS for Pops. */
    protected abstract POP3Client newClient() throws Exception;

    protected abstract void firePITrail(int direction, String message);

    protected abstract void fireStartTransfer();

    protected abstract void fireTransfer(long bytesTransferred, byte[] text);

    protected abstract void fireEndTransfer();

    protected abstract void fireHeader(String field, String value);

    protected abstract void fireMessageList(int messageNumber, String messageUID, int messageSize);

    protected abstract void fireConnectionStatus(String connectionEvent, int statusCode, String description);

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

    public void setMessageNumber(int messageNumber) throws E {
        this.messageNumber = messageNumber;
    }

    /** 0: the whole message; above 0: the headers and that many body lines. */
    public void setMaxLines(int maxLines) throws E {
        this.maxLines = maxLines;
    }

    /** Connects and, when a user is set, logs in with USER and PASS. */
    public void connect() throws E {
        try {
            client = newClient();
            client.addProtocolCommandListener(new ProtocolCommandListener() {
                public void protocolCommandSent(ProtocolCommandEvent e) {
                    firePITrail(0, e.getMessage().stripTrailing());
                }

                public void protocolReplyReceived(ProtocolCommandEvent e) {
                    firePITrail(1, e.getMessage().stripTrailing());
                }
            });
            client.setDefaultTimeout(60000);
            client.connect(mailServer, mailPort, localAddress(), 0);
            fireConnectionStatus("Connected", 0, "Connected to " + mailServer + ":" + mailPort);
            if (user != null && user.length() > 0) {
                check(client.login(user, password));
            }
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public void disconnect() throws E {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                client.logout();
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
            fireConnectionStatus("Disconnected", 0, "Disconnected from " + mailServer);
        }
    }

    /**
     * Sends a raw command. The data lines of a multi-line reply come as one transfer;
     * those of LIST and UIDL also as messageList events.
     */
    public void setCommand(String command) throws E {
        try {
            session();
            check(client.sendCommand(command) == POP3Reply.OK);
            String[] words = command.trim().toUpperCase().split("\\s+");
            boolean list = words.length == 1 && (words[0].equals("LIST") || words[0].equals("UIDL"));
            if (!list && !Arrays.asList("RETR", "TOP", "CAPA").contains(words[0])) {
                return;
            }
            client.getAdditionalReply();
            String[] lines = client.getReplyStrings();
            List<String> data = Arrays.asList(lines).subList(1, Math.max(1, lines.length - 1));
            data.replaceAll(line -> line.startsWith("..") ? line.substring(1) : line);
            fireStartTransfer();
            byte[] text = String.join("\r\n", data).getBytes(StandardCharsets.ISO_8859_1);
            fireTransfer(text.length, text);
            fireEndTransfer();
            for (int i = 0; list && i < data.size(); i++) {
                String[] item = data.get(i).split(" ");
                boolean sizes = words[0].equals("LIST");
                fireMessageList(Integer.parseInt(item[0]), sizes ? "" : item[1], sizes ? Integer.parseInt(item[1]) : 0);
            }
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public void reset() throws E {
        try {
            session();
            check(client.reset());
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public void delete() throws E {
        try {
            session();
            check(client.deleteMessage(messageNumber));
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Retrieves MessageNumber (RETR, or TOP with MaxLines above 0). */
    public void retrieve() throws E {
        try {
            session();
            Reader reader = maxLines > 0 ? client.retrieveMessageTop(messageNumber, maxLines)
                    : client.retrieveMessage(messageNumber);
            check(reader != null);
            BufferedReader in = new BufferedReader(reader);
            String line = in.readLine();
            for (; line != null && line.length() > 0; line = in.readLine()) {
                int colon = line.indexOf(':');
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    fireHeader("", line.trim());
                } else {
                    fireHeader(colon < 0 ? line : line.substring(0, colon), colon < 0 ? "" : line.substring(colon + 1).trim());
                }
            }
            fireStartTransfer();
            StringBuilder chunk = new StringBuilder();
            int lines = 0;
            for (line = in.readLine(); line != null; line = in.readLine()) {
                chunk.append(lines++ > 0 ? "\r\n" : "").append(line);
                if (chunk.length() >= CHUNK) {
                    transfer(chunk, lines);
                    lines = 0;
                }
            }
            if (lines > 0) {
                transfer(chunk, lines);
            }
            fireEndTransfer();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    private void transfer(StringBuilder chunk, int lines) {
        byte[] text = chunk.toString().getBytes(StandardCharsets.ISO_8859_1);
        chunk.setLength(0);
        fireTransfer(text.length + 2 * lines, text);
    }

    private void session() throws E {
        if (client == null || !client.isConnected()) {
            connect();
        }
    }

    /** Throws the last reply as the failure unless ok. */
    private void check(boolean ok) throws Exception {
        if (!ok) {
            throw new Exception(client.getReplyString().trim());
        }
    }

    private E fail(Exception e) {
        return error(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }
}
