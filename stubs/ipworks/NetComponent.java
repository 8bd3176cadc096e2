/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * What every network component of the stand-in shares: one listener slot,
 * the local host and the firewall properties. The firewall values are kept
 * and returned as set; no proxy is reached from here.
 *
 * L is the component's listener type, E its checked exception.
 */
package ipworks;

import java.net.InetAddress;
import java.util.TooManyListenersException;

public abstract class NetComponent<L, E extends Exception> {

    protected L listener;
    protected String localHost;

    private String firewallHost = "";
    private String firewallPassword = "";
    private int firewallPort;
    private int firewallType;
    private String firewallUser = "";

    /** The component's exception with this message (and cause, may be null). */
    protected abstract E error(String message, Throwable cause);

    protected void addListener(L l) throws TooManyListenersException {
        if (listener != null && listener != l) {
            throw new TooManyListenersException();
        }
        listener = l;
    }

    /** The local address to bind, or null for any. */
    protected InetAddress localAddress() throws E {
        if (localHost == null || localHost.length() == 0) {
            return null;
        }
        try {
            return InetAddress.getByName(localHost);
        } catch (Exception e) {
            throw error("Cannot resolve local host " + localHost, e);
        }
    }

    public void setLocalHost(String localHost) throws E {
        this.localHost = localHost;
    }

    public String getLocalHost() throws E {
        if (localHost != null && localHost.length() > 0) {
            return localHost;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public void setFirewallHost(String firewallHost) throws E {
        this.firewallHost = firewallHost;
    }

    public String getFirewallHost() throws E {
        return firewallHost;
    }

    public void setFirewallPassword(String firewallPassword) throws E {
        this.firewallPassword = firewallPassword;
    }

    public String getFirewallPassword() throws E {
        return firewallPassword;
    }

    public void setFirewallPort(int firewallPort) throws E {
        this.firewallPort = firewallPort;
    }

    public int getFirewallPort() throws E {
        return firewallPort;
    }

    public void setFirewallType(int firewallType) throws E {
        this.firewallType = firewallType;
    }

    public int getFirewallType() throws E {
        return firewallType;
    }

    public void setFirewallUser(String firewallUser) throws E {
        this.firewallUser = firewallUser;
    }

    public String getFirewallUser() throws E {
        return firewallUser;
    }
}
