/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** What Ldap fires, on the thread of the call that causes it. */
public interface LdapEventListener {
    void connected(LdapConnectedEvent e);
    void connectionStatus(LdapConnectionStatusEvent e);
    void disconnected(LdapDisconnectedEvent e);
    void error(LdapErrorEvent e);
    void extendedResponse(LdapExtendedResponseEvent e);
    void result(LdapResultEvent e);
    void searchComplete(LdapSearchCompleteEvent e);
    void searchPage(LdapSearchPageEvent e);
    void searchResult(LdapSearchResultEvent e);
}
