/*
 * Wraps an IPWorks Pop client for load testing, recording metrics for each operation and
 * optionally pacing events to a simulated line speed. Each wrapper method empties the counters and
 * text buffers and stamps a start time, then makes the Pop call. Listener callbacks fired by the
 * client add byte counts, command trail text, response codes, body text and header fields to the
 * public fields, and may sleep in LineSpeedDelay. Callers read those fields after a wrapper
 * returns, and an empty returned string means no exception was caught.
 */
package com.zentera.jipp.protocols.pop;

import com.zentera.util.rvexception.RVThrowable;

import ipworks.IPWorksException;
import ipworks.Pop;
import ipworks.PopConnectionStatusEvent;
import ipworks.PopEndTransferEvent;
import ipworks.PopErrorEvent;
import ipworks.PopEventListener;
import ipworks.PopHeaderEvent;
import ipworks.PopMessageListEvent;
import ipworks.PopPITrailEvent;
import ipworks.PopStartTransferEvent;
import ipworks.PopTransferEvent;

import java.util.LinkedList;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PopControl {
	/**
	 * Pop Load Test Control object for which we wrap the Pop API.
	 **/
	public int		   m_nDataSize = 0,
					   m_nCommandSize = 0,
					   m_nDataCount = 0,
					   m_nCommandCount = 0,
					   m_nResponseCount = 0;
	
	/**
	 * m_sText holds every trail message, each followed by " | "; m_sCommandResponse holds the
	 * first three characters of each inbound response; m_sDataText holds the body text.
	 */
	public String m_sText = "",m_sCommandResponse = "",m_sDataText = "";
	/**
	 * Line speed in bits per second for LineSpeedDelay; zero or a negative value turns pacing off.
	 */
	public long m_nSpeed = 0l;
	/**
	 * One HeadersContainer per named header field, kept in arrival order.
	 */
	public LinkedList<HeadersContainer> m_headers = new LinkedList<HeadersContainer>();
	
	public PopListener				m_Notifier = new PopListener();
	public Pop						m_pop = new Pop();
	
	/**
	 * tStart is the pacing reference, set by SetStartTime, by startTransfer and after each delay;
	 * each counted event stamps tFinish just before LineSpeedDelay compares against it.
	 */
	private long tStart = 0, tFinish = 0;
	
	private Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Registers m_Notifier so events reach this object's fields; a TooManyListenersException is
	 * logged and rethrown unchecked, carrying only its message.
	 */
	public PopControl() {
		try {
			m_pop.addPopEventListener(m_Notifier);
		} catch (TooManyListenersException ex) {
			if(log.isErrorEnabled()) {
				log.error(RVThrowable.stackTraceToString(ex));
			}
			throw new RuntimeException(ex.getMessage());
		}
	}

    /**
     * Inner class, so its callbacks update the enclosing control's counters and timestamps
     * directly.
     */
    public class PopListener implements PopEventListener {

    	public void transfer(PopTransferEvent e) { // captures the download of message bodies.
    			tFinish = System.currentTimeMillis(); 
    			m_nDataSize += e.bytesTransferred;
    			m_nDataCount++;
    			LineSpeedDelay(e.bytesTransferred);

    			// The separator goes only between chunks: chunks "a" then "b" give "a\r\nb".
    			if (m_sDataText.length() > 0) 
    				m_sDataText += "\r\n"; 
    			m_sDataText = new StringBuffer(m_sDataText).append(new String(e.text)).toString();
    		}

    	public void error(PopErrorEvent e) {

    	}

    	public void PITrail(PopPITrailEvent e) { // Command and response trail.

    			// Every event whose direction is not 2 adds its message length to m_nCommandSize
    			// and is paced by that length.
    			if (e.direction != 2) { // Commands and responses.
    				tFinish = System.currentTimeMillis(); 
    				int size = e.message.length();
    				m_sText += e.message;
    				m_nCommandSize += size;
    				m_sText += " | ";
    				m_nCommandCount++;
    				LineSpeedDelay(size);
    			}

    			if (e.direction == 1) { // Inbound responses.
    				if (m_sCommandResponse.length() > 0) {
    					m_sCommandResponse += "|"; 
    				}
    				// Keeps only the leading three characters, so the message must be at least
    				// that long; responses "+OK ready" then "-ERR no" give "+OK|-ER".
    				m_sCommandResponse += e.message.substring(0,3);
    				m_nResponseCount++;
    			}
    		}

    	public void startTransfer(PopStartTransferEvent e) { // captures the download of message bodies.
    		tStart = System.currentTimeMillis();
    	}

    	public void endTransfer(PopEndTransferEvent e) {
    	}

    	public void header(PopHeaderEvent e) { // captures message header fields.
    		tFinish = System.currentTimeMillis(); 

    		// A non-empty field starts a new container. An empty field adds its value to the last
    		// stored container, so m_headers must already hold one, or getLast throws
    		// NoSuchElementException.
    		if (!"".equals(e.field)) {
    			HeadersContainer hc = new HeadersContainer();
    			hc.key = e.field;
    			hc.values.add(e.value);
    			m_headers.add(hc);
    		} else {
    			HeadersContainer hc = m_headers.getLast();
    			hc.values.add(e.value);
    		}
    		
    		// Pacing uses the value length only, not the field name.
    		LineSpeedDelay(e.value.length());
    	}
    	
    	/**
    	 * Sleeps until tStart plus the time nbytes takes at m_nSpeed bits per second, measured
    	 * from tFinish. Example: tStart 1000, tFinish 1200, 500 bytes at 8000 give a target of
    	 * 1000+500*8*1000/8000 = 1500, so it sleeps 300 ms. Resetting tStart afterwards makes the
    	 * next event's time allowance count from now.
    	 */
    	void LineSpeedDelay(long nbytes) {
			if (m_nSpeed > 0) {
		    	long tTarget = tStart + (nbytes * 8 * 1000 / m_nSpeed);
		    	if (tTarget > tFinish) {
		    		try {
		    			Thread.sleep(tTarget - tFinish);
		    		} catch (InterruptedException ex) {
		    			// Restores the interrupt flag so the caller can still see it; the rest of
		    			// the delay is skipped.
		    			Thread.currentThread().interrupt();
		    		}
		    	}
		    	tStart = System.currentTimeMillis();
			}
    	}

		@Override
		public void connectionStatus(PopConnectionStatusEvent arg0)
		{
			log.info("POP connectionStatus event = " + arg0.description);
		}

		@Override
		public void messageList(PopMessageListEvent arg0)
		{
			log.info("POP messageList event = " + arg0);
		}

    }
	
    // Load Test Control Message functions
    public void SetStartTime() {
    	tStart = System.currentTimeMillis();
    }

    /**
     * Every wrapper calls this before its Pop call, so the metrics describe that one operation
     * only.
     */
    public void clearMetrics() {
    	m_headers.clear();
    	m_nDataCount = m_nDataSize = m_nCommandCount = m_nCommandSize = m_nResponseCount = 0;
    	m_sDataText = m_sText = m_sCommandResponse = "";
    }
    
    // wrappers for Pop methods.

	public String Connect( String sServer, int nPort, String sUser, String sPassword ) {
		// Empty means success; otherwise it is the exception message, which is null for an
		// exception that has none.
		String sError = "";
		
		try {
			m_pop.setMailServer(sServer);
			// A negative port, a null user or a null password keeps whatever the Pop object
			// already holds.
			if(nPort >= 0) {
				m_pop.setMailPort(nPort);
			}
			if(sUser!=null) {
				m_pop.setUser(sUser);
			}
			if(sPassword!=null) {
				m_pop.setPassword(sPassword);
			}
			// Runs after the settings but before connect, so events from connecting are counted
			// from zero and paced from this start time.
			clearMetrics();
			SetStartTime();
			m_pop.connect();
		}catch(Exception ex) {
			// Any failure closes the connection, ignoring errors from disconnect itself, and then
			// reports the original message.
			try {
				m_pop.disconnect();
			}catch(Exception ex2) {}
			sError = ex.getMessage();
		}
		return sError;
	}
	
	public String Disconnect() {
		String sError = "";
		
		try {
			clearMetrics();
			SetStartTime();
			m_pop.disconnect();
		}catch(Exception ex) {
			sError = ex.getMessage();
		}
		return sError;
	}
	
	public String SendCommand( String command ) {
		String sError = "";
		
		try {
			clearMetrics();
			SetStartTime();
			m_pop.setCommand(command);
		}catch(Exception ex) {
			sError = ex.getMessage();
		}
		return sError;
	}

	public String Reset() {
		String sError = "";
		
		try {
			clearMetrics();
			SetStartTime();
			m_pop.reset();
		}catch(Exception ex) {
			sError = ex.getMessage();
		}
		
		return sError;
	}
	
	public String Delete( int nMsg ) {
		String sError = "";
		
		try {
			// A negative nMsg keeps the message number that is already set.
			if(nMsg >= 0) {
				m_pop.setMessageNumber(nMsg);
			}
			clearMetrics();
			SetStartTime();
			m_pop.delete();
		}catch(Exception ex) {
			sError = ex.getMessage();
		}
		
		return sError;
	}
	
	public String Retrieve(int nMsg, int nLines) {
		String sError = "";
		
		try {
			if(nMsg >= 0) {
				m_pop.setMessageNumber(nMsg);
			}
			// A negative line count is passed on as 0.
			if(nLines >= 0) {
				m_pop.setMaxLines(nLines);				
			}else {
				m_pop.setMaxLines(0);
			}
			clearMetrics();
			SetStartTime();
			m_pop.retrieve();
		}catch(Exception ex) {
			sError = ex.getMessage();
		}
		
		return sError;
	}
    
    /////////////// getter and setters for control specific settings.
    public String setLocalHost(String localhost) {
    	String retVal = "";
    	
    	try {
			m_pop.setLocalHost(localhost);
			// Metrics are cleared here only when setLocalHost succeeded.
			clearMetrics();
			SetStartTime();
		}catch(Exception ex) {
			if(log.isErrorEnabled()) {
				log.error(RVThrowable.stackTraceToString(ex));
			}
			retVal = ex.getMessage();
		}
		
		return retVal;
	}
	
	public String getLocalHost() {
		String retVal = null;
		
    	try {
			retVal = m_pop.getLocalHost();
		}catch(Exception ex) {
			if(log.isErrorEnabled()) {
				log.error(RVThrowable.stackTraceToString(ex));
			}
			// On failure, the exception message is returned in place of the host name.
			retVal = ex.getMessage();
		}
		
		return retVal;
	}
	
    /**
     * Holds one header field name and every value gathered for it: the first from its own event,
     * later ones from empty-field events.
     */
    public class HeadersContainer {
    	public String key = "";
    	public LinkedList values = new LinkedList();
    }
	
	public void setFirewallData(byte[] firewallData) {
		log.warn("POP setFirewallData()");
	}

	/**
	 * Checked library exceptions from the firewall setters are rethrown unchecked, carrying only
	 * the message.
	 */
	public void setFirewallHost(String firewallHost) {
		try {
			m_pop.setFirewallHost(firewallHost);
		} catch (IPWorksException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}
	
	public void setFirewallPassword(String firewallPassword) {
		try {
			m_pop.setFirewallPassword(firewallPassword);
		} catch (IPWorksException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallPort(int firewallPort) {
		try {
			m_pop.setFirewallPort(firewallPort);
		} catch (IPWorksException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallType(int firewallType) {
		try {
			m_pop.setFirewallType(firewallType);
		} catch (IPWorksException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallUser(String firewallUser) {
		try {
			m_pop.setFirewallUser(firewallUser);
		} catch (IPWorksException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public byte[] getFirewallData() {
		byte[] retVal = null;
		return retVal;
	}
	
	/**
	 * The firewall getters swallow any exception and return null, or -1 for the int getters.
	 */
	public String getFirewallHost() {
		String retVal = null;
		try {
			retVal = m_pop.getFirewallHost();
		}catch(Exception ex) {}
		return retVal;
	}
	
	public String getFirewallPassword() {
		String retVal = null;
		try {
			retVal = m_pop.getFirewallPassword();
		}catch(Exception ex) {}
		return retVal;
	}

	public int getFirewallPort() {
		int retVal = -1;
		try {
			retVal = m_pop.getFirewallPort();
		}catch(Exception ex) {}
		return retVal;
	}
	
	public int getFirewallType() {
		int retVal = -1;
		try {
			retVal = m_pop.getFirewallType();
		}catch(Exception ex) {}
		return retVal;
	}

	public String getFirewallUser() {
		String retVal = null;
		try {
			retVal = m_pop.getFirewallUser();
		}catch(Exception ex) {}
		return retVal;
	}
}
