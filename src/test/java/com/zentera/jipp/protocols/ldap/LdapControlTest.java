/*
 * Runs one UnboundID in-memory directory for the whole class, on loopback and a free port. It
 * holds a base entry dc=example,dc=com and accepts an extra bind identity cn=admin. The tests
 * drive LdapControl through bind, add, search, modify, compare, delete and unbind, and check the
 * LDAP result codes it records. A failed bind is tested as well.
 */
package com.zentera.jipp.protocols.ldap;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.zentera.jipp.protocols.ldap.LdapControl.LdapEntryModify;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LdapControlTest {

    static InMemoryDirectoryServer server;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Extra bind credentials let cn=admin bind although no such entry exists in the tree.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        // The base entry has to exist before entries can be added below it.
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.startListening();
        port = server.getListenPort();
    }

    @AfterAll
    static void stop() {
        server.shutDown(true);
    }

    /**
     * Builds a request with only its DN set; callers add the attributes.
     */
    static LdapEntryModify entry(String dn) {
        LdapEntryModify e = new LdapEntryModify();
        e.DN = dn;
        return e;
    }

    /**
     * Searches the base for cn=Ann, requires exactly one hit with the expected DN, and returns its
     * telephoneNumber values.
     */
    String[] phones(LdapControl ldap) {
        assertEquals("", ldap.Search("dc=example,dc=com", 2, "(cn=Ann)", 0, 0, true, 0));
        assertEquals(1, ldap.GetSearchResults().size());
        assertEquals("cn=Ann,dc=example,dc=com", ldap.GetSearchResults().get(0).DN);
        return ldap.GetSearchResults().get(0).getValuesArray("telephoneNumber");
    }

    @Test
    void bindAddSearchModifyCompareDelete() {
        LdapControl ldap = new LdapControl();
        ldap.SetDN("cn=admin");
        assertEquals("", ldap.Bind("127.0.0.1", port, "secret"));
        LdapEntryModify ann = entry("cn=Ann,dc=example,dc=com");
        ann.addAttribute("objectClass", "person");
        ann.addAttribute("cn", "Ann");
        ann.addAttribute("sn", "Lee");
        ann.addAttribute("telephoneNumber", "1");
        ann.addAttribute("telephoneNumber", "2");
        assertEquals("", ldap.AddEntry(ann));
        assertArrayEquals(new String[] {"1", "2"}, phones(ldap));

        LdapEntryModify mod = entry(ann.DN);
        // The third argument picks the LDAP modify operation: 2 replaces sn, and 1 deletes the
        // value "1". The plain call at the next step adds "3". Phones go from {1, 2} to {2} and
        // then to {2, 3}, which is what the check below expects.
        mod.addAttribute("sn", "Kim", 2);
        mod.addAttribute("telephoneNumber", "1", 1);
        mod.addAttribute("telephoneNumber", "3");
        assertEquals("", ldap.ModifyEntry(mod));
        assertArrayEquals(new String[] {"2", "3"}, phones(ldap));

        LdapEntryModify cmp = entry(ann.DN);
        cmp.addAttribute("sn", "Kim");
        assertEquals("", ldap.CompareEntry(cmp));
        // Compare returns an empty string whether it matches or not; the outcome is the LDAP
        // result code, 6 being compareTrue.
        assertEquals(6, ldap.GetResultCode());
        cmp.attributes.get(0).value = "Lee";
        assertEquals("", ldap.CompareEntry(cmp));
        // 5 is compareFalse, since sn is now Kim and not Lee.
        assertEquals(5, ldap.GetResultCode());

        assertEquals("", ldap.DeleteEntry(ann.DN));
        // Deleting again fails with 32, noSuchObject; the returned text starts with the code and a
        // space.
        assertTrue(ldap.DeleteEntry(ann.DN).startsWith("32 "));
        assertEquals(32, ldap.m_nResultCode);
        assertEquals("", ldap.Search("dc=example,dc=com", 2, "(cn=Ann)", 0, 0, true, 0));
        assertTrue(ldap.GetSearchResults().isEmpty());
        assertEquals("", ldap.Unbind());
    }

    @Test
    void badBindReportsInvalidCredentials() {
        LdapControl ldap = new LdapControl();
        ldap.SetDN("cn=admin");
        // 49 is invalidCredentials, and it is also kept as the result code.
        assertTrue(ldap.Bind("127.0.0.1", port, "wrong").startsWith("49 "));
        assertEquals(49, ldap.GetResultCode());
        // With the bind refused, a delete of the base reports an error rather than an empty
        // string.
        assertNotEquals("", ldap.DeleteEntry("dc=example,dc=com"));
    }
}
