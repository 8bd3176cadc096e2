// SMTP and POP3 controls with the MIME helpers, as a script host drives them: SmtpControl sends a
// message with one file attachment, PopControl retrieves it, Utilities.decodeMessage decodes it.
// Needs a mail server on this machine with the user to@localhost (password secret); see README.
// SMTP_PORT and POP3_PORT (default 3025 and 3110, GreenMail's test ports) name its ports.
import com.zentera.jipp.protocols.pop.PopControl;
import com.zentera.jipp.protocols.smtp.SmtpControl;
import com.zentera.jipp.util.PopHeadersContainer;
import com.zentera.jipp.util.Utilities;

int smtpPort = Integer.parseInt(System.getenv().getOrDefault("SMTP_PORT", "3025"));
int pop3Port = Integer.parseInt(System.getenv().getOrDefault("POP3_PORT", "3110"));
var file = java.nio.file.Files.createTempFile("report", ".txt");
java.nio.file.Files.writeString(file, "Attached file text\r\n");

var smtp = new SmtpControl();
System.out.println("SMTP connect: [" + smtp.Connect("127.0.0.1", smtpPort, true, null, null) + "] " + smtp.m_sCommandResponse);
String mime = Utilities.getMimeMessage("Hello from examples/mail.jsh", new String[]{file.toString()}, new boolean[]{true}, new int[]{2});
System.out.println("SMTP send: [" + smtp.Send(mime, new String[]{"to@localhost", "from@localhost", null, null, null, "Example", null})
        + "] " + smtp.m_sCommandResponse + ", " + smtp.m_nDataSize + " bytes");
smtp.Disconnect();

var pop = new PopControl();
System.out.println("POP3 connect: [" + pop.Connect("127.0.0.1", pop3Port, "to", "secret") + "] " + pop.m_sCommandResponse);
System.out.println("POP3 retrieve: [" + pop.Retrieve(1, -1) + "] " + pop.m_headers.size() + " headers, " + pop.m_nDataSize + " body bytes");
PopHeadersContainer[] headers = new PopHeadersContainer[pop.m_headers.size()];
for (int i = 0; i < headers.length; i++) {
    headers[i] = new PopHeadersContainer();
    headers[i].key = pop.m_headers.get(i).key;
    headers[i].values = pop.m_headers.get(i).values.toArray();
}
var info = Utilities.decodeMessage(headers, pop.m_sDataText);
System.out.println("text: " + info.messageText);
for (Object a : info.attachments)
    System.out.println("attachment: " + ((Utilities.Attachment) a).fileName + ", " + ((Utilities.Attachment) a).contentEncoding
            + ": " + ((Utilities.Attachment) a).messageText.trim());
System.out.println("POP3 delete: [" + pop.Delete(1) + "]");
pop.Disconnect();
/exit
