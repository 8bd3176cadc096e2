/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * An LDAP client over the UnboundID LDAP SDK. Numbers follow RFC 4511:
 * SearchScope 0 base, 1 one level, 2 subtree; SearchDerefAliases 0 never,
 * 1 in searching, 2 finding base, 3 always; AttrModOp 0 add, 1 delete,
 * 2 replace; ResultCode is the LDAP result code (0 success, 5 compareFalse,
 * 6 compareTrue, 49 invalidCredentials, ...). Every operation blocks and
 * fires its events on the calling thread; a result other than success throws,
 * except compare, whose outcome is read through getResultCode.
 */
package ipworks;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.net.SocketFactory;

public class Ldap extends NetComponent<LdapEventListener, IPWorksException> {

    private String serverName = "";
    private int serverPort = 389;
    private String password = "";
    private String dn = "";
    private String[] attrTypes = new String[0];
    private byte[][] attrValues = new byte[0][];
    private int[] attrModOps = new int[0];
    private int searchScope = 2;
    private int searchDerefAliases;
    private int searchSizeLimit;
    private int searchTimeLimit;
    private boolean searchReturnValues = true;
    private int resultCode;
    private LDAPConnection connection;

    private interface Operation {
        LDAPResult run(LDAPConnection c) throws LDAPException;
    }

    protected IPWorksException error(String message, Throwable cause) {
        return new IPWorksException(message, cause);
    }

    public void addLdapEventListener(LdapEventListener l) throws TooManyListenersException {
        addListener(l);
    }

    /** Kept for the callers: the SDK binds with LDAPv3 whatever this says. */
    public void setLDAPVersion(int version) {
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Kept for the callers: events come during each call, whatever this says. */
    public void setAcceptData(boolean acceptData) {
    }

    public void setDN(String dn) {
        this.dn = dn;
    }

    public void setAttrCount(int count) {
        attrTypes = new String[count];
        Arrays.fill(attrTypes, "");
        attrValues = new byte[count][];
        Arrays.fill(attrValues, new byte[0]);
        attrModOps = new int[count];
    }

    public int getAttrCount() {
        return attrTypes.length;
    }

    public void setAttrType(int i, String type) {
        attrTypes[i] = type;
    }

    public String getAttrType(int i) {
        return attrTypes[i];
    }

    public void setAttrValue(int i, String value) {
        attrValues[i] = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getAttrValue(int i) {
        return attrValues[i];
    }

    public void setAttrModOp(int i, int op) {
        attrModOps[i] = op;
    }

    public void setSearchScope(int scope) {
        searchScope = scope;
    }

    public void setSearchDerefAliases(int deref) {
        searchDerefAliases = deref;
    }

    public void setSearchSizeLimit(int limit) {
        searchSizeLimit = limit;
    }

    public void setSearchTimeLimit(int seconds) {
        searchTimeLimit = seconds;
    }

    public void setSearchReturnValues(boolean returnValues) {
        searchReturnValues = returnValues;
    }

    public int getResultCode() {
        return resultCode;
    }

    /** Connects when not connected yet, then binds as DN with Password. */
    public void bind() throws IPWorksException {
        if (connection == null) {
            try {
                connection = new LDAPConnection(socketFactory(), serverName, serverPort);
            } catch (LDAPException e) {
                resultCode = e.getResultCode().intValue();
                throw error(resultCode + " " + e.getMessage(), e);
            }
            if (listener != null) {
                listener.connected(new LdapConnectedEvent("Connected to " + serverName + ":" + serverPort));
            }
        }
        run(c -> c.bind(dn, password));
    }

    /** Closes the connection, if any. */
    public void unbind() {
        if (connection != null) {
            connection.close();
            connection = null;
            if (listener != null) {
                listener.disconnected(new LdapDisconnectedEvent("Disconnected"));
            }
        }
    }

    /** Adds DN with the Attr arrays; a repeated type (or "") adds a value to that attribute. */
    public void add() throws IPWorksException {
        Map<String, List<byte[]>> values = new LinkedHashMap<String, List<byte[]>>();
        String type = "";
        for (int i = 0; i < attrTypes.length; i++) {
            if (attrTypes[i].length() > 0) {
                type = attrTypes[i];
            }
            values.computeIfAbsent(type, t -> new ArrayList<byte[]>()).add(attrValues[i]);
        }
        List<Attribute> attributes = new ArrayList<Attribute>();
        for (Map.Entry<String, List<byte[]>> e : values.entrySet()) {
            attributes.add(new Attribute(e.getKey(), e.getValue().toArray(new byte[0][])));
        }
        run(c -> c.add(dn, attributes));
    }

    public void delete() throws IPWorksException {
        run(c -> c.delete(dn));
    }

    /** One modification per Attr index, of kind AttrModOp; an empty value means the whole attribute. */
    public void modify() throws IPWorksException {
        Modification[] mods = new Modification[attrTypes.length];
        for (int i = 0; i < mods.length; i++) {
            ModificationType op = ModificationType.valueOf(attrModOps[i]);
            mods[i] = attrValues[i].length == 0 ? new Modification(op, attrTypes[i])
                    : new Modification(op, attrTypes[i], attrValues[i]);
        }
        run(c -> c.modify(dn, mods));
    }

    /** Compares the value of Attr 0 in DN; ResultCode becomes 6 on a match, 5 otherwise. */
    public void compare() throws IPWorksException {
        run(c -> c.compare(dn, attrTypes[0], new String(attrValues[0], StandardCharsets.UTF_8)));
    }

    /**
     * Searches from DN. The Attr types, when AttrCount is not 0, name the attributes asked for.
     * searchResult fires once per entry, the Attr properties then holding its attributes: each
     * value in turn, a further value of the same attribute with type "".
     */
    public void search(String filter) throws IPWorksException {
        LDAPConnection c = connected();
        SearchResult r;
        try {
            r = c.search(new SearchRequest(dn, SearchScope.valueOf(searchScope),
                    DereferencePolicy.valueOf(searchDerefAliases), searchSizeLimit, searchTimeLimit,
                    !searchReturnValues, filter, attrTypes));
        } catch (LDAPSearchException e) {
            r = e.getSearchResult();
        } catch (LDAPException e) {
            r = new LDAPSearchException(e).getSearchResult();
        }
        if (r.getSearchEntries() != null) {
            for (SearchResultEntry entry : r.getSearchEntries()) {
                describe(entry);
                if (listener != null) {
                    listener.searchResult(new LdapSearchResultEvent(entry.getDN()));
                }
            }
        }
        resultCode = r.getResultCode().intValue();
        String description = description(r);
        if (listener != null) {
            listener.searchComplete(new LdapSearchCompleteEvent(resultCode, description));
        }
        if (resultCode != 0) {
            throw error(resultCode + " " + description, null);
        }
    }

    private void describe(SearchResultEntry entry) {
        List<String> types = new ArrayList<String>();
        List<byte[]> values = new ArrayList<byte[]>();
        for (Attribute a : entry.getAttributes()) {
            byte[][] v = a.getValueByteArrays();
            if (v.length == 0) {
                v = new byte[][] {new byte[0]};
            }
            for (int i = 0; i < v.length; i++) {
                types.add(i == 0 ? a.getName() : "");
                values.add(v[i]);
            }
        }
        setAttrCount(types.size());
        types.toArray(attrTypes);
        values.toArray(attrValues);
    }

    private void run(Operation op) throws IPWorksException {
        LDAPConnection c = connected();
        LDAPResult r;
        try {
            r = op.run(c);
        } catch (LDAPException e) {
            r = e.toLDAPResult();
        }
        resultCode = r.getResultCode().intValue();
        String description = description(r);
        if (listener != null) {
            listener.result(new LdapResultEvent(resultCode, description));
        }
        if (resultCode != 0 && resultCode != 5 && resultCode != 6) {
            throw error(resultCode + " " + description, null);
        }
    }

    private LDAPConnection connected() throws IPWorksException {
        if (connection == null) {
            throw error("Not connected: bind first", null);
        }
        return connection;
    }

    private static String description(LDAPResult r) {
        String d = r.getDiagnosticMessage();
        return d != null ? d : r.getResultCode().getName();
    }

    /** Sockets bound to LocalHost when it is set. */
    private SocketFactory socketFactory() throws IPWorksException {
        final InetAddress local = localAddress();
        if (local == null) {
            return SocketFactory.getDefault();
        }
        return new SocketFactory() {
            public Socket createSocket() throws IOException {
                Socket s = new Socket();
                s.bind(new InetSocketAddress(local, 0));
                return s;
            }

            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port, local, 0);
            }

            public Socket createSocket(String host, int port, InetAddress la, int lp) throws IOException {
                return new Socket(host, port, la, lp);
            }

            public Socket createSocket(InetAddress host, int port) throws IOException {
                return new Socket(host, port, local, 0);
            }

            public Socket createSocket(InetAddress host, int port, InetAddress la, int lp) throws IOException {
                return new Socket(host, port, la, lp);
            }
        };
    }
}
