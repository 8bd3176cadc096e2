/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * An NNTP reader client over commons-net's NNTPClient (port 119 by default).
 * Every action blocks and fires its events on the calling thread. PITrail
 * direction 0 is a command sent, 1 a server status line. A 4xx or 5xx reply
 * is thrown with the reply as its message. CheckDate is sent as NEWGROUPS
 * takes it: "yyyymmdd hhmmss", optionally followed by " GMT".
 */
package ipworks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TooManyListenersException;

import org.apache.commons.net.io.DotTerminatedMessageReader;
import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;

public class Nntp extends NetComponent<NntpEventListener, IPWorksException> {

    private static final int CHUNK = 16384;
    /** Replies followed by data lines up to a "." line. */
    private static final List<Integer> MULTI_LINE = Arrays.asList(100, 101, 215, 220, 221, 222, 224, 225, 230, 231);

    /** NNTPClient with its reader at hand, for the data lines of any command. */
    private static class Client extends NNTPClient {
        BufferedReader data() {
            return new DotTerminatedMessageReader(_reader_);
        }
    }

    private final Client client = new Client();
    private String newsServer = "";
    private int newsPort = 119;
    private String user = "";
    private String password = "";
    private String checkDate = "";
    private String currentArticle = "";
    private int articleCount;
    private String overviewRange = "-";
    private String newsgroups;
    private String articleFrom;
    private String articleReplyTo;
    private String articleSubject;
    private String organization;
    private String articleReferences;
    private String otherHeaders;
    private String articleText;

    public Nntp() {
        resetHeaders();
        client.addProtocolCommandListener(new CommandTrail(this::firePITrail));
    }

    protected IPWorksException error(String message, Throwable cause) {
        return new IPWorksException(message, cause);
    }

    public void addNntpEventListener(NntpEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    public void setNewsServer(String newsServer) {
        this.newsServer = newsServer;
    }

    public void setNewsPort(int newsPort) {
        this.newsPort = newsPort;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCheckDate(String checkDate) {
        this.checkDate = checkDate;
    }

    /** Article number (or message id) that fetchArticle fetches. */
    public void setCurrentArticle(String currentArticle) {
        this.currentArticle = currentArticle;
    }

    /** "first-last", "first-" or a single number; "-" is the whole group. */
    public void setOverviewRange(String overviewRange) {
        this.overviewRange = overviewRange;
    }

    /** The article count of the current group. */
    public int getArticleCount() {
        return articleCount;
    }

    public void setNewsgroups(String newsgroups) {
        this.newsgroups = newsgroups;
    }

    public void setArticleFrom(String articleFrom) {
        this.articleFrom = articleFrom;
    }

    public void setArticleReplyTo(String articleReplyTo) {
        this.articleReplyTo = articleReplyTo;
    }

    public void setArticleSubject(String articleSubject) {
        this.articleSubject = articleSubject;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setArticleReferences(String articleReferences) {
        this.articleReferences = articleReferences;
    }

    /** Further header lines of the article to post, CRLF between them. */
    public void setOtherHeaders(String otherHeaders) {
        this.otherHeaders = otherHeaders;
    }

    public void setArticleText(String articleText) {
        this.articleText = articleText;
    }

    /** Clears the article to post: its headers and text. */
    public void resetHeaders() {
        newsgroups = articleFrom = articleReplyTo = articleSubject = "";
        organization = articleReferences = otherHeaders = articleText = "";
    }

    /**
     * Connects, asks for reader mode (a server that also takes feeds serves readers after
     * MODE READER; its answer is not checked) and authenticates when User is set.
     */
    public void connect() throws IPWorksException {
        try {
            // Unlike IPWorks, the connection goes straight to NewsServer: the Firewall properties
            // are not applied.
            client.connect(newsServer, newsPort, localAddress(), 0);
            if (client.getReplyCode() >= 400) {
                throw failed();
            }
            if (listener != null) {
                listener.connectionStatus(new NntpConnectionStatusEvent("Connected to " + newsServer + ":" + newsPort));
            }
            client.sendCommand("MODE READER");
            if (user.length() > 0 && !client.authenticate(user, password)) {
                throw failed();
            }
        } catch (IOException e) {
            throw error(e.toString(), e);
        }
    }

    /** Quits and closes the connection; does nothing when not connected. */
    public void disconnect() throws IPWorksException {
        if (!client.isConnected()) {
            return;
        }
        try {
            client.logout();
        } catch (IOException e) {
            // the link is closed below either way
        }
        try {
            client.disconnect();
        } catch (IOException e) {
            throw error(e.toString(), e);
        } finally {
            if (listener != null) {
                listener.connectionStatus(new NntpConnectionStatusEvent("Disconnected"));
            }
        }
    }

    /** One groupList per group the server carries. */
    public void listGroups() throws IPWorksException {
        groups("LIST");
    }

    /** One groupList per group created since CheckDate. */
    public void listNewGroups() throws IPWorksException {
        groups("NEWGROUPS " + checkDate);
    }

    private void groups(String command) throws IPWorksException {
        for (String line : data(command)) {
            String[] f = line.trim().split("\\s+");
            if (listener != null) {
                listener.groupList(new NntpGroupListEvent(f[0], f.length > 1 ? (int) Long.parseLong(f[1]) : 0));
            }
        }
    }

    /** Selects the group at once; ArticleCount becomes its article count. */
    public void setCurrentGroup(String group) throws IPWorksException {
        NewsgroupInfo info = new NewsgroupInfo();
        try {
            if (!connected().selectNewsgroup(group, info)) {
                throw failed();
            }
        } catch (IOException e) {
            throw error(e.toString(), e);
        }
        articleCount = (int) info.getArticleCountLong();
    }

    /** One groupOverview per article of OverviewRange in the current group. */
    public void groupOverview() throws IPWorksException {
        String range = overviewRange.startsWith("-") ? "1" + overviewRange : overviewRange;
        for (String line : data("XOVER " + range)) {
            List<String> f = new ArrayList<String>(Arrays.asList(line.split("\t", -1)));
            while (f.size() < 8) {
                f.add("");
            }
            if (listener != null) {
                listener.groupOverview(new NntpGroupOverviewEvent(f.get(1), f.get(5), String.join("\r\n", f.subList(8, f.size()))));
            }
        }
    }

    /**
     * Fetches CurrentArticle: one header event per header line ("" as the field of a folded
     * line), then the body as transfer events of whole lines (the last line end of each chunk
     * left off) between startTransfer and endTransfer.
     */
    public void fetchArticle() throws IPWorksException {
        List<String> lines = data("ARTICLE " + currentArticle);
        int i = 0;
        for (; i < lines.size() && lines.get(i).length() > 0; i++) {
            String line = lines.get(i);
            int colon = line.indexOf(':');
            boolean folded = line.startsWith(" ") || line.startsWith("\t");
            if (listener != null) {
                listener.header(new NntpHeaderEvent(folded ? "" : colon < 0 ? line : line.substring(0, colon),
                        folded ? line.trim() : colon < 0 ? "" : line.substring(colon + 1).trim()));
            }
        }
        StringBuilder chunk = new StringBuilder();
        int n = 0;
        startTransfer();
        for (i++; i < lines.size(); i++) {
            chunk.append(n++ > 0 ? "\r\n" : "").append(lines.get(i));
            if (chunk.length() >= CHUNK || i == lines.size() - 1) {
                transfer(chunk.toString(), 2 * n);
                chunk.setLength(0);
                n = 0;
            }
        }
        endTransfer();
    }

    /** Posts the article: its headers, OtherHeaders, a blank line and ArticleText. */
    public void postArticle() throws IPWorksException {
        StringBuilder a = new StringBuilder();
        header(a, "From", articleFrom);
        header(a, "Newsgroups", newsgroups);
        header(a, "Subject", articleSubject);
        header(a, "Reply-To", articleReplyTo);
        header(a, "Organization", organization);
        header(a, "References", articleReferences);
        if (otherHeaders.length() > 0) {
            a.append(otherHeaders).append(otherHeaders.endsWith("\n") ? "" : "\r\n");
        }
        a.append("\r\n").append(articleText);
        try {
            Writer w = connected().postArticle();
            if (w == null) {
                throw failed();
            }
            startTransfer();
            w.write(a.toString());
            w.close();
            transfer(a.toString(), 0);
            endTransfer();
            if (!client.completePendingCommand()) {
                throw failed();
            }
        } catch (IOException e) {
            throw error(e.toString(), e);
        }
    }

    /** Sends a raw command; the data lines of a multi-line reply come as one transfer. */
    public void setCommand(String command) throws IPWorksException {
        int code = send(command);
        if (MULTI_LINE.contains(code) || code == 211 && command.trim().toUpperCase().startsWith("LISTGROUP")) {
            startTransfer();
            List<String> lines = read();
            if (!lines.isEmpty()) {
                transfer(String.join("\r\n", lines), 0);
            }
            endTransfer();
        }
    }

    private static void header(StringBuilder a, String name, String value) {
        if (value.length() > 0) {
            a.append(name).append(": ").append(value).append("\r\n");
        }
    }

    private void firePITrail(int direction, String message) {
        if (listener != null) {
            listener.PITrail(new NntpPITrailEvent(direction, message));
        }
    }

    private void startTransfer() {
        if (listener != null) {
            listener.startTransfer(new NntpStartTransferEvent());
        }
    }

    private void transfer(String text, int lineEnds) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        if (listener != null) {
            listener.transfer(new NntpTransferEvent(bytes.length + lineEnds, bytes));
        }
    }

    private void endTransfer() {
        if (listener != null) {
            listener.endTransfer(new NntpEndTransferEvent());
        }
    }

    private List<String> data(String command) throws IPWorksException {
        send(command);
        return read();
    }

    private int send(String command) throws IPWorksException {
        try {
            int code = connected().sendCommand(command);
            if (code >= 400) {
                throw failed();
            }
            return code;
        } catch (IOException e) {
            throw error(e.toString(), e);
        }
    }

    private List<String> read() throws IPWorksException {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader in = client.data()) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw error(e.toString(), e);
        }
        return lines;
    }

    private Client connected() throws IPWorksException {
        if (!client.isConnected()) {
            throw error("Not connected", null);
        }
        return client;
    }

    private IPWorksException failed() {
        return error(client.getReplyString().trim(), null);
    }
}
