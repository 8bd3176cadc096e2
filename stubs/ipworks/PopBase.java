/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * The POP3 client shared by Pop and ipworksssl.Pops, over commons-net; the
 * session, PITrail and failures (a -ERR reply) are MailBase's. retrieve
 * fires one header event per header line ("" as the field of a folded line),
 * then the body as transfer events of whole lines (the last line end of each
 * chunk left off) between startTransfer and endTransfer.
 */
package ipworks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3Reply;

public abstract class PopBase<L, E extends Exception> extends MailBase<POP3Client, L, E> {

    private static final int CHUNK = 16384;

    private int messageNumber = 1;
    private int maxLines;

    protected PopBase(int defaultPort) {
        super(defaultPort);
    }

    /** A new client: plain for Pop, TLS for Pops. */
    protected abstract POP3Client newClient() throws Exception;

    protected abstract void fireStartTransfer();

    protected abstract void fireTransfer(long bytesTransferred, byte[] text);

    protected abstract void fireEndTransfer();

    protected abstract void fireHeader(String field, String value);

    protected abstract void fireMessageList(int messageNumber);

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
            open(newClient());
            if (user != null && user.length() > 0) {
                check(client.login(user, password));
            }
        } catch (Exception e) {
            throw fail(e);
        }
    }

    protected void logout() throws IOException {
        client.logout();
    }

    protected String replyString() {
        return client.getReplyString();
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
                fireMessageList(Integer.parseInt(data.get(i).split(" ")[0]));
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
}
