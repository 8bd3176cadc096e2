// ImapControl as a script host drives it: list, select, search and retrieve.
// Needs the IMAP server of README "IMAP, NNTP and LDAP controls" on 127.0.0.1:3143.
import com.zentera.jipp.protocols.imap.ImapControl;

ImapControl imap = new ImapControl();
System.out.println("Connect: [" + imap.Connect("127.0.0.1", 3143, "jipp", "secret") + "]");
System.out.println("ListMailboxes: [" + imap.ListMailboxes() + "] " + imap.m_mailboxesSet);
System.out.println("GetMessageCount: [" + imap.GetMessageCount("INBOX") + "] " + imap.m_sText);
System.out.println("Search ALL: [" + imap.Search("INBOX", "ALL") + "] " + imap.m_messageSet);
String first = imap.m_messageSet.isEmpty() ? "1" : imap.m_messageSet.getFirst();
System.out.println("Retrieve " + first + ": [" + imap.Retrieve("INBOX", first) + "] " + imap.m_nDataSize + " bytes");
imap.m_wlSource.forEach(System.out::println);
System.out.println("Trail: " + imap.m_sText);
System.out.println("Disconnect: [" + imap.Disconnect() + "]");
/exit
