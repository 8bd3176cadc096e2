// LdapControl as a script host drives it: bind, add, search, delete.
// Needs the directory server of README "IMAP, NNTP and LDAP controls" on 127.0.0.1:1389.
import com.zentera.jipp.protocols.ldap.LdapControl;

LdapControl ldap = new LdapControl();
ldap.SetDN("cn=Directory Manager");
System.out.println("Bind: [" + ldap.Bind("127.0.0.1", 1389, "secret") + "]");

LdapControl.LdapEntryModify base = new LdapControl.LdapEntryModify();
base.DN = "dc=example,dc=com";
base.addAttribute("objectClass", "domain");
base.addAttribute("dc", "example");
System.out.println("AddEntry " + base.DN + ": [" + ldap.AddEntry(base) + "]");

LdapControl.LdapEntryModify ann = new LdapControl.LdapEntryModify();
ann.DN = "cn=Ann Lee,dc=example,dc=com";
ann.addAttribute("objectClass", "person");
ann.addAttribute("cn", "Ann Lee");
ann.addAttribute("sn", "Lee");
ann.addAttribute("telephoneNumber", "+1 555 0100");
ann.addAttribute("telephoneNumber", "+1 555 0101");
System.out.println("AddEntry " + ann.DN + ": [" + ldap.AddEntry(ann) + "]");

System.out.println("Search: [" + ldap.Search("dc=example,dc=com", 2, "(objectClass=person)", 0, 0, true, 0) + "]");
for (LdapControl.LdapEntry e : ldap.GetSearchResults())
    for (String a : e.getAttributesArray())
        System.out.println("  " + e.DN + ": " + a + " = " + String.join(" | ", e.getValuesArray(a)));

System.out.println("DeleteEntry: [" + ldap.DeleteEntry(ann.DN) + "], result code " + ldap.GetResultCode());
System.out.println("Unbind: [" + ldap.Unbind() + "]");
/exit
