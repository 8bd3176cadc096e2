/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * An IMAP4 client over commons-net's IMAPClient. Each action sends one command
 * about Mailbox or MessageSet, blocks until the tagged reply and fires its
 * events on the calling thread: PITrail 0 for the command (from CommandTrail),
 * PITrail 1 for each reply line (literal data left out), then the events the
 * reply carries.
 * A NO or BAD reply throws with the reply's text.
 */
package ipworks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.imap.IMAPClient;
import org.apache.commons.net.imap.IMAPReply;

public class Imap extends NetComponent<ImapEventListener, IPWorksException> {

    private static final Pattern LIST = Pattern.compile(
            "\\* (?:LIST|LSUB) \\([^)]*\\) (?:NIL|\"(?:[^\"\\\\]|\\\\.)*\") (.*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FETCH = Pattern.compile("\\* (\\d+) FETCH .*BODY\\[.*", Pattern.CASE_INSENSITIVE);

    private final IMAPClient client = new IMAPClient();
    private String mailServer = "";
    private int mailPort = 143;
    private String user = "";
    private String password = "";
    private String mailbox = "INBOX";
    private String searchCriteria = "ALL";
    private String messageSet = "1";
    private String messageFlags = "\\Deleted";
    private String messageHeaders = "";
    private String messageText = "";

    public Imap() {
        // only the commands: the replies come per line from exec, without their literal data
        client.addProtocolCommandListener(new CommandTrail((direction, message) -> {
            if (direction == 0) {
                firePITrail(0, message);
            }
        }));
    }

    protected IPWorksException error(String message, Throwable cause) {
        return new IPWorksException(message, cause);
    }

    public void addImapEventListener(ImapEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    public void setMailServer(String mailServer) {
        this.mailServer = mailServer;
    }

    public void setMailPort(int mailPort) {
        this.mailPort = mailPort;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    public void setSearchCriteria(String searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public void setMessageSet(String messageSet) {
        this.messageSet = messageSet;
    }

    /** The flags deleteFromMailbox adds to MessageSet. */
    public void setMessageFlags(String messageFlags) {
        this.messageFlags = messageFlags;
    }

    public String getMessageHeaders() {
        return messageHeaders;
    }

    public String getMessageText() {
        return messageText;
    }

    /** Connects, reads the greeting and logs in when User is set. */
    public void connect() throws IPWorksException {
        try {
            client.connect(mailServer, mailPort, localAddress(), 0);
        } catch (IOException e) {
            throw error(e.toString(), e);
        }
        fireReply(responses(client.getReplyStrings()));
        if (listener != null) {
            listener.connectionStatus(new ImapConnectionStatusEvent("Connected to " + mailServer + ":" + mailPort));
        }
        if (user.length() > 0) {
            exec("LOGIN " + quote(user) + " " + quote(password));
        }
    }

    /** Logs out and closes the connection; does nothing when not connected. */
    public void disconnect() throws IPWorksException {
        if (!client.isConnected()) {
            return;
        }
        try {
            exec("LOGOUT");
        } finally {
            try {
                client.disconnect();
            } catch (IOException e) {
            }
            if (listener != null) {
                listener.connectionStatus(new ImapConnectionStatusEvent("Disconnected"));
            }
        }
    }

    public void createMailbox() throws IPWorksException {
        exec("CREATE " + quote(mailbox));
    }

    public void deleteMailbox() throws IPWorksException {
        exec("DELETE " + quote(mailbox));
    }

    /** Renames Mailbox to newName. */
    public void renameMailbox(String newName) throws IPWorksException {
        exec("RENAME " + quote(mailbox) + " " + quote(newName));
    }

    public void subscribeMailbox() throws IPWorksException {
        exec("SUBSCRIBE " + quote(mailbox));
    }

    public void unsubscribeMailbox() throws IPWorksException {
        exec("UNSUBSCRIBE " + quote(mailbox));
    }

    /** Lists the mailboxes matching Mailbox as a pattern: one mailboxList each. */
    public void listMailboxes() throws IPWorksException {
        list("LIST");
    }

    public void listSubscribedMailboxes() throws IPWorksException {
        list("LSUB");
    }

    private void list(String command) throws IPWorksException {
        for (String[] r : exec(command + " \"\" " + quote(mailbox))) {
            Matcher m = LIST.matcher(r[0]);
            if (m.matches() && listener != null) {
                String name = m.group(1).startsWith("{") ? r[1] : unquote(m.group(1));
                listener.mailboxList(new ImapMailboxListEvent(name));
            }
        }
    }

    public void selectMailbox() throws IPWorksException {
        exec("SELECT " + quote(mailbox));
    }

    /** Searches the selected mailbox: one messageInfo per hit, messageId its sequence number. */
    public void searchMailbox() throws IPWorksException {
        for (String[] r : exec("SEARCH " + searchCriteria)) {
            if (r[0].toUpperCase().startsWith("* SEARCH") && listener != null) {
                for (String id : r[0].substring(8).trim().split(" +")) {
                    if (id.length() > 0) {
                        listener.messageInfo(new ImapMessageInfoEvent(id, "", "", ""));
                    }
                }
            }
        }
    }

    public void deleteFromMailbox() throws IPWorksException {
        exec("STORE " + messageSet + " +FLAGS (" + messageFlags + ")");
    }

    public void expungeMailbox() throws IPWorksException {
        exec("EXPUNGE");
    }

    /** One messageInfo (subject, date, from) per message of MessageSet. */
    public void fetchMessageInfo() throws IPWorksException {
        for (String[] r : fetch("BODY.PEEK[HEADER.FIELDS (SUBJECT DATE FROM)]")) {
            String h = r[1].replaceAll("\r\n[ \t]+", " ");
            if (listener != null) {
                listener.messageInfo(new ImapMessageInfoEvent(r[0], field(h, "Subject"), field(h, "Date"), field(h, "From")));
            }
        }
    }

    /** Fills MessageHeaders with the header block (blank line included) of MessageSet. */
    public void fetchMessageHeaders() throws IPWorksException {
        messageHeaders = transfer(fetch("BODY.PEEK[HEADER]"));
        // some servers (GreenMail) leave out the blank line that ends the block
        if (messageHeaders.endsWith("\r\n") && !messageHeaders.endsWith("\r\n\r\n")) {
            messageHeaders += "\r\n";
        }
    }

    /** Fills MessageText with the body of MessageSet. */
    public void fetchMessageText() throws IPWorksException {
        messageText = transfer(fetch("BODY[TEXT]"));
    }

    /** Sends a raw command. */
    public void setCommand(String command) throws IPWorksException {
        exec(command);
    }

    private String transfer(List<String[]> fetched) {
        StringBuilder data = new StringBuilder();
        if (listener != null) {
            listener.startTransfer(new ImapStartTransferEvent());
        }
        for (String[] r : fetched) {
            data.append(r[1]);
            if (listener != null) {
                listener.transfer(new ImapTransferEvent(r[1].length()));
            }
        }
        if (listener != null) {
            listener.endTransfer(new ImapEndTransferEvent());
        }
        return data.toString();
    }

    /** FETCH item for MessageSet: {sequence number, literal} per message. */
    private List<String[]> fetch(String item) throws IPWorksException {
        List<String[]> fetched = new ArrayList<String[]>();
        for (String[] r : exec("FETCH " + messageSet + " " + item)) {
            Matcher m = FETCH.matcher(r[0]);
            if (m.matches()) {
                fetched.add(new String[] {m.group(1), r[1]});
            }
        }
        return fetched;
    }

    /** Sends command and returns its reply's responses, each line on PITrail; throws on NO or BAD. */
    private List<String[]> exec(String command) throws IPWorksException {
        if (!client.isConnected()) {
            throw error("Not connected", null);
        }
        int code;
        try {
            code = client.sendCommand(command);
        } catch (IOException e) {
            throw error(e.toString(), e);
        }
        List<String[]> responses = responses(client.getReplyStrings());
        fireReply(responses);
        if (code != IMAPReply.OK) {
            String tagged = responses.get(responses.size() - 1)[0];
            throw error(tagged.substring(tagged.indexOf(' ') + 1), null);
        }
        return responses;
    }

    private void fireReply(List<String[]> responses) {
        for (String[] r : responses) {
            firePITrail(1, r[0]);
        }
    }

    private void firePITrail(int direction, String message) {
        if (listener != null) {
            listener.PITrail(new ImapPITrailEvent(direction, message));
        }
    }

    /**
     * Splits reply lines into responses: {line, literal} where the line ends in {n} and the
     * literal is the n characters that follow ("" when none). The rest of the response after
     * its literal is left out.
     */
    private static List<String[]> responses(String[] lines) {
        List<String[]> responses = new ArrayList<String[]>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int n = IMAPReply.literalCount(line);
            StringBuilder literal = new StringBuilder();
            while (literal.length() < n && i + 1 < lines.length) {
                literal.append(lines[++i]).append("\r\n");
            }
            if (n >= 0 && literal.length() == n) {
                i++;
            }
            responses.add(new String[] {line, n > 0 ? literal.substring(0, Math.min(n, literal.length())) : ""});
        }
        return responses;
    }

    private static String field(String headers, String name) {
        Matcher m = Pattern.compile("^" + name + ":[ \t]*(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(headers);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String unquote(String s) {
        return s.startsWith("\"") ? s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1") : s;
    }
}
