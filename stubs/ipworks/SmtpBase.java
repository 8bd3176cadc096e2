/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * The SMTP client shared by Smtp and ipworksssl.Smtps, over commons-net.
 * Every action blocks and fires its events on the calling thread. PITrail
 * direction 0 is a command sent, 1 a server reply (one event per reply).
 * A server reply that is not a success is thrown as the component's
 * exception with the reply text as its message.
 */
package ipworks;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;

public abstract class SmtpBase<L, E extends Exception> extends NetComponent<L, E> {

    private static final int CHUNK = 16384;

    private SMTPClient client;
    private String mailServer = "";
    private int mailPort;
    private String user = "";
    private String password = "";
    private boolean allowExtensions = true;
    private String sendTo = "";
    private String from = "";
    private String cc = "";
    private String bcc = "";
    private String replyTo = "";
    private String subject = "";
    private String otherHeaders = "";
    private String messageText = "";

    protected SmtpBase(int defaultPort) {
        mailPort = defaultPort;
    }

    /** A new client: plain for Smtp, TLS for Smtps; authenticating when auth is true. */
    protected abstract SMTPClient newClient(boolean auth, String charset) throws Exception;

    protected abstract void firePITrail(int direction, String message);

    protected abstract void fireStartTransfer();

    protected abstract void fireTransfer(long bytesTransferred, byte[] text);

    protected abstract void fireEndTransfer();

    protected abstract void fireExpand(String address);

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

    public void setAllowExtensions(boolean allowExtensions) throws E {
        this.allowExtensions = allowExtensions;
    }

    public void setSendTo(String sendTo) throws E {
        this.sendTo = sendTo == null ? "" : sendTo;
    }

    public void setFrom(String from) throws E {
        this.from = from == null ? "" : from;
    }

    public void setCc(String cc) throws E {
        this.cc = cc;
    }

    public void setBCc(String bcc) throws E {
        this.bcc = bcc;
    }

    public void setReplyTo(String replyTo) throws E {
        this.replyTo = replyTo;
    }

    public void setSubject(String subject) throws E {
        this.subject = subject;
    }

    public void setOtherHeaders(String otherHeaders) throws E {
        this.otherHeaders = otherHeaders;
    }

    public void setMessageText(String messageText) throws E {
        this.messageText = messageText == null ? "" : messageText;
    }

    /** Clears the message fields: recipients, sender, subject, extra headers and text. */
    public void resetHeaders() throws E {
        sendTo = from = cc = bcc = replyTo = subject = otherHeaders = messageText = "";
    }

    /** Connects: greeting, EHLO (or HELO without extensions), AUTH PLAIN when a user is set. */
    public void connect() throws E {
        try {
            boolean auth = user != null && user.length() > 0;
            client = newClient(auth, Charset.defaultCharset().name());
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
            check(SMTPReply.isPositiveCompletion(client.getReplyCode()));
            fireConnectionStatus("Connected", 0, "Connected to " + mailServer + ":" + mailPort);
            check(SMTPReply.isPositiveCompletion(client.sendCommand(allowExtensions ? "EHLO" : "HELO", getLocalHost())));
            if (auth) {
                check(((AuthenticatingSMTPClient) client).auth(AuthenticatingSMTPClient.AUTH_METHOD.PLAIN, user, password));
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

    /** Sends a raw command; an EXPN reply fires expand for each address. */
    public void setCommand(String command) throws E {
        try {
            session();
            int code = client.sendCommand(command);
            check(code < 400);
            if (command.trim().toUpperCase().startsWith("EXPN")) {
                for (String line : client.getReplyStrings()) {
                    fireExpand(line.length() > 4 ? line.substring(4) : "");
                }
            }
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public void verify(String address) throws E {
        try {
            session();
            check(SMTPReply.isPositiveCompletion(client.vrfy(address)));
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Sends the message to SendTo, Cc and BCc; BCc is not written into the headers. */
    public void send() throws E {
        try {
            session();
            check(client.setSender(address(from)));
            List<String> recipients = new ArrayList<String>();
            for (String list : new String[]{sendTo, cc, bcc}) {
                for (String item : (list == null ? "" : list).split("[,;]")) {
                    if (item.trim().length() > 0) {
                        recipients.add(address(item));
                    }
                }
            }
            for (String recipient : recipients) {
                check(client.addRecipient(recipient));
            }
            Writer writer = client.sendMessageData();
            check(writer != null);
            StringBuilder data = new StringBuilder();
            data.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append("\r\n");
            data.append("From: ").append(from).append("\r\n");
            header(data, "To", sendTo);
            header(data, "Cc", cc);
            header(data, "Reply-To", replyTo);
            header(data, "Subject", subject);
            if (otherHeaders != null && otherHeaders.length() > 0) {
                data.append(otherHeaders).append(otherHeaders.endsWith("\n") ? "" : "\r\n");
            }
            data.append("\r\n").append(messageText);
            fireStartTransfer();
            for (int i = 0; i < data.length(); i += CHUNK) {
                String chunk = data.substring(i, Math.min(data.length(), i + CHUNK));
                writer.write(chunk);
                byte[] bytes = chunk.getBytes();
                fireTransfer(bytes.length, bytes);
            }
            writer.close();
            fireEndTransfer();
            check(client.completePendingCommand());
        } catch (Exception e) {
            throw fail(e);
        }
    }

    private static void header(StringBuilder data, String name, String value) {
        if (value != null && value.length() > 0) {
            data.append(name).append(": ").append(value).append("\r\n");
        }
    }

    /** The bare address of "Name <address>" or of a plain address. */
    private static String address(String item) {
        int lt = item.indexOf('<');
        int gt = item.indexOf('>', lt + 1);
        return lt >= 0 && gt > lt ? item.substring(lt + 1, gt).trim() : item.trim();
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
