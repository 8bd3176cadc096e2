/*
 * Wraps an IPWorks Ldap component so callers can set the protocol version, bind, search, add,
 * modify, compare and delete directory entries, mostly getting an empty string on success or the
 * exception message on failure. The constructor registers this object as the component's event
 * listener, so the component's callbacks land in the methods below. searchResult turns each
 * returned entry into an LdapEntry in m_searchResults, which Search clears before each request.
 * result and searchComplete store the result code and description under m_lock and call notifyAll,
 * so a thread waiting on m_lock wakes when an operation finishes. Write operations copy the nested
 * LdapEntryModify attributes by index into the component's attribute slots before running.
 */
package com.zentera.jipp.protocols.ldap;

import com.zentera.util.rvexception.RVThrowable;

import ipworks.IPWorksException;
import ipworks.Ldap;
import ipworks.LdapConnectedEvent;
import ipworks.LdapConnectionStatusEvent;
import ipworks.LdapDisconnectedEvent;
import ipworks.LdapErrorEvent;
import ipworks.LdapEventListener;
import ipworks.LdapExtendedResponseEvent;
import ipworks.LdapResultEvent;
import ipworks.LdapSearchCompleteEvent;
import ipworks.LdapSearchPageEvent;
import ipworks.LdapSearchResultEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapControl implements LdapEventListener {

    /**
     * The monitor that result and searchComplete hold while writing m_nResultCode and
     * m_sResultDescription and then notifyAll on; reading those two fields while holding the same
     * lock sees the values the callbacks wrote.
     */
    public Object m_lock = new Object(); // a dummy object
    public Ldap m_ldap = new Ldap();
    /**
     * Set only by the result and searchComplete callbacks, unlike GetResultCode, which asks the
     * component directly.
     */
    public int m_nResultCode;
    /**
     * Filled by searchResult, one LdapEntry per returned entry, and emptied at the start of
     * Search; GetSearchResults hands out this same list object.
     */
    public List<LdapEntry> m_searchResults = new LinkedList<LdapEntry>();
    public String m_sResultDescription;
    
    private long tStart = 0;
    private long tFinish = 0;
    
    private Log log = LogFactory.getLog(this.getClass());

    public LdapControl() {
		
        try {
            // Routes every event the component raises to this object's listener methods. If
            // registration throws TooManyListenersException, the stack trace is logged and the
            // constructor fails with a RuntimeException that carries only the message.
            m_ldap.addLdapEventListener(this);
        }
        catch (TooManyListenersException ex) {
            if (log.isErrorEnabled())
                log.error(RVThrowable.stackTraceToString(ex));
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Error events are not acted on; the operation methods report failure through the message of
     * the exception they catch.
     */
    public void error(LdapErrorEvent event) {
    }

    /**
     * Stores the outcome of the last operation and wakes every thread waiting on m_lock.
     */
    public void result(LdapResultEvent event) {

        synchronized (m_lock) {
            m_nResultCode = event.resultCode;
            m_sResultDescription = event.description;
            m_lock.notifyAll();
        }

    }

    /**
     * Same handling as result, for the end of a search.
     */
    public void searchComplete(LdapSearchCompleteEvent event) {

        synchronized (m_lock) {
            m_nResultCode = event.resultCode;
            m_sResultDescription = event.description;
            m_lock.notifyAll();
        }

    }

    /**
     * Reads the component's current attribute slots for one returned entry and groups the values
     * by type. For example, slots typed cn, "", mail with values a, b, c give {cn: [a, b], mail:
     * [c]}. A slot whose read throws is skipped, and only that slot's value is lost.
     */
    public void searchResult(LdapSearchResultEvent event) {

        String currentType = null;
        HashMap<String, LinkedList<String>> attributes = new HashMap<String, LinkedList<String>>();
        for (int i = 0; i < m_ldap.getAttrCount(); i++) {
            try {
                String attrType = m_ldap.getAttrType(i);
                byte[] b = m_ldap.getAttrValue(i);
                // Values are decoded as UTF-8, the charset of LDAP strings, on every machine.
                String attrValue = new String(b, StandardCharsets.UTF_8);
                // an empty type continues the values of the previous attribute
                if ("".equals(attrType))
                    attributes.get(currentType).add(attrValue);
                else {
                    // Remembered so that the empty-type slots that follow attach to this
                    // attribute. If the very first slot has an empty type, currentType is still
                    // null, get returns null, and the resulting NullPointerException is swallowed
                    // by the catch below.
                    currentType = attrType;
                    LinkedList<String> values = new LinkedList<String>();
                    values.add(attrValue);
                    // put replaces any list already stored under the same type, so a later slot
                    // with a repeated type name keeps only its own values.
                    attributes.put(attrType, values);
                }
            } catch (Exception e) {

            }
        }
        // Built even when every slot failed, giving an entry with the event's DN and no
        // attributes.
        LdapEntry entry = new LdapEntry();
        entry.DN = event.DN;
        entry.attributes = attributes;
        m_searchResults.add(entry);

    }

    /**
     * Sets the protocol revision level that will be used in the bind request.
     * 
     * @param version The protocol version to be used.
     * @return String Empty String on success or Error Message
     */
	
    public String SetLdapVersion(int version) {
        try {
            m_ldap.setLDAPVersion(version);
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Performs LDAP bind operation.
     * 
     * @return String Empty String on success or Error Message
     */
    
    public String Bind(String host, int port, String password) {

        try {
            m_ldap.setServerName(host);
            // A negative port leaves the component's current port in place, and a null password
            // leaves its current password.
            if (port >= 0)
                m_ldap.setServerPort(port);
            if (password != null)
                m_ldap.setPassword(password);
            m_ldap.setAcceptData(true);
            // Data acceptance is switched back on first because Unbind turns it off.
            m_ldap.bind();
            return "";
        } catch (Exception e) {
            // Resets the connection after a failed bind. Unbind's own result is discarded, so the
            // caller sees the bind error message.
            Unbind();
            return e.getMessage();
        }
    }

    /**
     * Adds a new LDAP entry to a directory.
     * 
     * @param entry To be added , consists of DN and list of attributes.
     * @return String Empty String on success or Error Message.
     */
    
    public String AddEntry(LdapEntryModify entry) {

        // The slot count is set before filling, and list position i becomes slot i. Each
        // attribute's operation field is not used here. Only IPWorksException is caught, so a null
        // entry or a null attribute list throws out of the method.
        int attrCount = entry.attributes.size();
        try {
            m_ldap.setDN(entry.DN);
            m_ldap.setAttrCount(attrCount);
            for (int i = 0; i < entry.attributes.size(); i++) {
                LdapEntryModify.LdapAttribute attr = entry.attributes.get(i);

                m_ldap.setAttrType(i, attr.attributeName);
                m_ldap.setAttrValue(i, attr.value);
            }

            m_ldap.add();
            return "";
        } catch (IPWorksException e) {
            return e.getMessage();
        }
    }

    /**
     * Deletes an entry specified by DN.
     * 
     * @param dn Distinguished Name of the entry to be deleted.
     * @return String Empty String on success or Error Message.
     */
    public String DeleteEntry(String dn) {
        try {
            m_ldap.setDN(dn);
            m_ldap.delete();
            return "";
        } catch (IPWorksException e) {
            return e.getMessage();
        }
    }

    public List<LdapEntry> GetSearchResults() {
        return m_searchResults;
    }

    public int GetResultCode() {
        return m_ldap.getResultCode();
    }

    /**
     * Same slot filling as AddEntry, plus each attribute's operation; attributes added with the
     * two-argument addAttribute carry operation 0.
     */
    public String ModifyEntry(LdapEntryModify entry) {
        try {
            m_ldap.setDN(entry.DN);
            m_ldap.setAttrCount(entry.attributes.size());
            for (int i = 0; i < entry.attributes.size(); i++) {
                LdapEntryModify.LdapAttribute attr = entry.attributes.get(i);

                m_ldap.setAttrType(i, attr.attributeName);
                m_ldap.setAttrValue(i, attr.value);
                m_ldap.setAttrModOp(i, attr.operation);
            }

            m_ldap.modify();
            return "";
        } catch (IPWorksException e) {
            return e.getMessage();
        }
    }

    /**
     * Returns "" whenever compare throws nothing, whether the value matched or not. The match
     * outcome has to be read from the result code via GetResultCode or m_nResultCode.
     */
    public String CompareEntry(LdapEntryModify entry) {
        try {
            m_ldap.setDN(entry.DN);
            m_ldap.setAttrCount(entry.attributes.size());
            for (int i = 0; i < entry.attributes.size(); i++) {
                LdapEntryModify.LdapAttribute attr = entry.attributes.get(i);

                m_ldap.setAttrType(i, attr.attributeName);
                m_ldap.setAttrValue(i, attr.value);
            }

            m_ldap.compare();
            return "";
        } catch (IPWorksException e) {
            return e.getMessage();
        }

    }

    /**
     * Closes the TCP connection.
     * 
     * @return String Empty String on success or Error Message.
     */
    public String Unbind() {
        try {
            // Data acceptance is turned off before unbinding, and Bind turns it back on.
            m_ldap.setAcceptData(false);
            m_ldap.unbind();
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Searches directory for entries that match search criteria.
     * 
     * @return String Empty String on success or Error Message.
     */
    public String Search(String DN, int scope, String filter, int timeLimit, int sizeLimit, boolean searchReturnValues, int derefAliases) {

        // Cleared before the try, so after a failed search the list is empty rather than holding
        // the previous search's entries.
        m_searchResults.clear();

        try {
            m_ldap.setDN(DN);
            // Empties the attribute slots that AddEntry, ModifyEntry or CompareEntry may have
            // filled, so they do not carry over into the search request.
            m_ldap.setAttrCount(0);
            m_ldap.setSearchScope(scope);
            m_ldap.setSearchTimeLimit(timeLimit);
            m_ldap.setSearchSizeLimit(sizeLimit);
            m_ldap.setSearchReturnValues(searchReturnValues);
            m_ldap.setSearchDerefAliases(derefAliases);
            m_ldap.search(filter);
            // An empty return only means the request raised no exception; the entries arrive
            // through searchResult into GetSearchResults.
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public String SetDN(String DN) {
        try {
            m_ldap.setDN(DN);
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * One search hit, holding its DN and a map from attribute type to that type's values in the
     * order they were received.
     */
    public static class LdapEntry {
        public String DN;
        public HashMap<String, LinkedList<String>> attributes = new HashMap<String, LinkedList<String>>();

        /**
         * Names come out in HashMap iteration order, which need not match the order the server
         * sent them.
         */
        public String[] getAttributesArray() {
            Iterator<String> it = attributes.keySet().iterator();
            String[] result = new String[attributes.size()];
            int i = 0;

            while (it.hasNext()) {
                result[i] = it.next();
                i += 1;
            }

            return result;
        }

        public String[] getValuesArray(String attribute) {
            // An attribute name that is not in the map yields null here, and size() then throws
            // NullPointerException.
            LinkedList<String> values = attributes.get(attribute);
            String[] result = new String[values.size()];
            Iterator<String> it = values.iterator();
            int i = 0;
            while (it.hasNext()) {
                result[i] = it.next();
                i += 1;
            }

            return result;
        }

    }

    /**
     * Input for AddEntry, ModifyEntry and CompareEntry. The order of the attributes list decides
     * each attribute's slot index.
     */
    public static class LdapEntryModify {
        public String DN;
        public List<LdapAttribute> attributes = new ArrayList<LdapAttribute>();

        /**
         * An inner class, so each instance belongs to an enclosing LdapEntryModify; addAttribute
         * creates them.
         */
        public class LdapAttribute {
            public String attributeName;
            public String value;
            public int operation;
        }

        public void addAttribute(String attr, String value, int operation) {
            LdapAttribute attribute = new LdapAttribute();
            attribute.attributeName = attr;
            attribute.value = value;
            attribute.operation = operation;
            attributes.add(attribute);
        }

        public void addAttribute(String attr, String value) {
            LdapAttribute attribute = new LdapAttribute();
            attribute.attributeName = attr;
            // operation is left at its int default of 0.
            attribute.value = value;
            attributes.add(attribute);
        }
    }

    public void setFirewallData(byte[] firewallData) {
        log.warn("LDAP setFirewallData()");
    }

    public void setFirewallHost(String firewallHost) {
        try {
            // Unlike the string-returning operations, the firewall setters throw a
            // RuntimeException that carries only the IPWorksException's message.
            m_ldap.setFirewallHost(firewallHost);
        } catch (IPWorksException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void setFirewallPassword(String firewallPassword) {
        try {
            m_ldap.setFirewallPassword(firewallPassword);
        } catch (IPWorksException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void setFirewallPort(int firewallPort) {
        try {
            m_ldap.setFirewallPort(firewallPort);
        } catch (IPWorksException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void setFirewallType(int firewallType) {
        try {
            m_ldap.setFirewallType(firewallType);
        } catch (IPWorksException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void setFirewallUser(String firewallUser) {
        try {
            m_ldap.setFirewallUser(firewallUser);
        } catch (IPWorksException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    public byte[] getFirewallData() {
        byte[] retVal = null;
        return retVal;
    }

    public String getFirewallHost() {
        String retVal = null;
        try {
            // The firewall getters swallow exceptions and return their initial value instead: null
            // for strings, -1 for numbers.
            retVal = m_ldap.getFirewallHost();
        } catch (Exception e) {
        }
        return retVal;
    }

    public String getFirewallPassword() {
        String retVal = null;
        try {
            retVal = m_ldap.getFirewallPassword();
        } catch (Exception e) {
        }
        return retVal;
    }

    public int getFirewallPort() {
        int retVal = -1;
        try {
            retVal = m_ldap.getFirewallPort();
        } catch (Exception e) {
        }
        return retVal;
    }

    public int getFirewallType() {
        int retVal = -1;
        try {
            retVal = m_ldap.getFirewallType();
        } catch (Exception e) {
        }
        return retVal;
    }

    public String getFirewallUser() {
        String retVal = null;
        try {
            retVal = m_ldap.getFirewallUser();
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * 
     * @param hostName
     * @return String Empty String on success or Error Message.
     */
    public String setLocalHost(String hostName) {
        try {
            m_ldap.setLocalHost(hostName);
            return "";
        } catch (Exception e) {
            // Logs the full stack trace, then returns only the message to the caller.
            if (log.isErrorEnabled())
                log.error(RVThrowable.stackTraceToString(e));
            return e.getMessage();
        }
    }

    /**
     * 
     * @return String - local host name
     */
    public String getLocalHost() {
        String hostName = null;
        try {
            hostName = m_ldap.getLocalHost();
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(RVThrowable.stackTraceToString(e));
            // On failure the same String result carries the error message in place of a host name,
            // so a caller cannot tell the two apart from the value alone.
            return e.getMessage();
        }
        return hostName;
    }

    public void connected(LdapConnectedEvent event) {
        // Connection-state events are only logged and change no state here.
        log.info("LDAP connected event = " + event.description);
    }

    public void connectionStatus(LdapConnectionStatusEvent event) {
        log.info("LDAP connectionStatus event = " + event.description);
    }

    public void disconnected(LdapDisconnectedEvent event) {
        log.info("LDAP disconnected event = " + event.description);
    }

    public void extendedResponse(LdapExtendedResponseEvent event) {
        // Extended-response and page events are logged through the event object's toString and are
        // otherwise ignored.
        log.info("LDAP extendedResponse event = " + event);
    }

    public void searchPage(LdapSearchPageEvent event) {
        log.info("LDAP searchPage event = " + event);
    }

}
