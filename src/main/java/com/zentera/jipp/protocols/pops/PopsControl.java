/*
 * Wraps an IPWorks SSL Pops client for load testing, capturing the same metrics as the plain POP
 * control and optionally pacing events to a simulated line speed. Each wrapper empties the
 * counters and buffers and stamps the start time before calling into m_pops. The listener's
 * callbacks, fired by the client, update the public fields and may sleep in LineSpeedDelay. The
 * SSL callbacks only log or do nothing. A wrapper returns an empty string unless it caught an
 * exception, and callers read the public fields afterwards.
 */
package com.zentera.jipp.protocols.pops;

import com.zentera.util.rvexception.RVThrowable;

import ipworksssl.IPWorksSSLException;
import ipworksssl.Pops;
import ipworksssl.PopsConnectionStatusEvent;
import ipworksssl.PopsEndTransferEvent;
import ipworksssl.PopsErrorEvent;
import ipworksssl.PopsEventListener;
import ipworksssl.PopsHeaderEvent;
import ipworksssl.PopsMessageListEvent;
import ipworksssl.PopsPITrailEvent;
import ipworksssl.PopsSSLServerAuthenticationEvent;
import ipworksssl.PopsSSLStatusEvent;
import ipworksssl.PopsStartTransferEvent;
import ipworksssl.PopsTransferEvent;

import java.util.LinkedList;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PopsControl {
	/**
	 * Pop Load Test Control object for which we wrap the Pop API.
	 **/
	public int		   m_nDataSize = 0,
					   m_nCommandSize = 0,
					   m_nDataCount = 0,
					   m_nCommandCount = 0,
					   m_nResponseCount = 0;
	
	/**
	 * m_sText appends " | " after every trail message, m_sCommandResponse keeps three-character
	 * response prefixes joined by "|", and m_sDataText keeps the body text.
	 */
	public String m_sText = "",m_sCommandResponse = "",m_sDataText = "";
	/**
	 * Bits per second used for pacing; any value of zero or below disables the sleeps.
	 */
	public long m_nSpeed = 0l;
	/**
	 * A raw list of HeadersContainer objects, so reads need a cast, as in header.
	 */
	public LinkedList m_headers = new LinkedList();
	
	public PopListener				m_Notifier = new PopListener();
	public Pops						m_pops = new Pops();
	
	/**
	 * Shared by all callbacks: tStart is the time the next pacing allowance counts from, and
	 * tFinish is the time the latest counted event arrived.
	 */
	private long tStart = 0, tFinish = 0;
	
	private Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Hooks m_Notifier to the client; if registration fails, the error is logged and rethrown as a
	 * RuntimeException with only the message.
	 */
	public PopsControl() {
		try {
			m_pops.addPopsEventListener(m_Notifier);
		} catch (TooManyListenersException ex) {
			if(log.isErrorEnabled()) {
				log.error(RVThrowable.stackTraceToString(ex));
			}
			throw new RuntimeException(ex.getMessage());
		}
	}

    /**
     * Inner class, so each callback writes straight into the enclosing control's fields.
     */
    public class PopListener implements PopsEventListener {

        public void SSLServerAuthentication(PopsSSLServerAuthenticationEvent e) {
    		// Logs the issuer of the server certificate for each authentication event.
    		log.info("POPs SSLServerAuthentication event = " + e.certIssuer);
        	// e.accept keeps the library's own certificate verdict.
        }
        
        public void SSLStatus(PopsSSLStatusEvent e) {
        	
        }

        /**
         * Each body chunk stamps tFinish first, so the delay in LineSpeedDelay is measured up to
         * this moment.
         */
        public void transfer(PopsTransferEvent e) { // captures the download of message bodies.
    			tFinish = System.currentTimeMillis(); 
    			m_nDataSize += e.bytesTransferred;
    			m_nDataCount++;
    			LineSpeedDelay(e.bytesTransferred);

    			// Chunks are joined with CRLF only between them, never after the last one.
    			if (m_sDataText.length() > 0) 
    				m_sDataText += "\r\n"; 
    			m_sDataText = new StringBuffer(m_sDataText).append(new String(e.text)).toString();
    		}

    	public void error(PopsErrorEvent e) {
    		
    	}

    	public void PITrail(PopsPITrailEvent e) { // Command and response trail.

    			// Any direction other than 2 counts toward the command totals and is paced by the
    			// message length.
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
    				// Assumes at least three characters; replies "+OK 2 msgs" then "+OK bye" give
    				// "+OK|+OK".
    				m_sCommandResponse += e.message.substring(0,3);
    				m_nResponseCount++;
    			}
    		}

    	public void startTransfer(PopsStartTransferEvent e) { // captures the download of message bodies.
    		tStart = System.currentTimeMillis();
    	}

    	public void endTransfer(PopsEndTransferEvent e) {
    	}

    	public void header(PopsHeaderEvent e) { // captures message header fields.
    		tFinish = System.currentTimeMillis(); 

    		// A named field opens a new container; an empty field adds its value to the newest
    		// container, which must exist, or getLast throws NoSuchElementException.
    		if (!"".equals(e.field)) {
    			HeadersContainer hc = new HeadersContainer();
    			hc.key = e.field;
    			hc.values.add(e.value);
    			m_headers.add(hc);
    		} else {
    			HeadersContainer hc = (HeadersContainer)m_headers.getLast();
    			hc.values.add(e.value);
    		}
    		
    		LineSpeedDelay(e.value.length());
    	}
    	
    	/**
    	 * Converts nbytes to the milliseconds it would take at m_nSpeed and sleeps for whatever
    	 * the events have not used yet. Example: tStart 2000, tFinish 2100, 1000 bytes at 16000
    	 * give 2000+1000*8000/16000 = 2500, so it sleeps 400 ms; with tFinish already past 2500 it
    	 * does not sleep. tStart then moves to now.
    	 */
    	void LineSpeedDelay(long nbytes) {
			if (m_nSpeed > 0) {
		    	long tTarget = tStart + (nbytes * 8 * 1000 / m_nSpeed);
		    	if (tTarget > tFinish) {
		    		try {
		    			Thread.sleep(tTarget - tFinish);
		    		} catch (InterruptedException ex) {
		    			// Keeps the thread's interrupted status set and gives up the remaining
		    			// wait.
		    			Thread.currentThread().interrupt();
		    		}
		    	}
		    	tStart = System.currentTimeMillis();
			}
    	}

		public void connectionStatus(PopsConnectionStatusEvent arg0) {
			log.info("POPs connectionStatus event = " + arg0.description);
		}

		public void messageList(PopsMessageListEvent arg0) {
			log.info("POPs messageList event = " + arg0);
			// Also logs the message number that each event carries.
			log.info("POPs messageList msgNumber = " + arg0.messageNumber);
		}
    }
	
    // Load Test Control Message functions
    public void SetStartTime() {
    	tStart = System.currentTimeMillis();
    }

    /**
     * Called before each Pops operation, so every reading covers only that call.
     */
    public void clearMetrics() {
    	m_headers.clear();
    	m_nDataCount = m_nDataSize = m_nCommandCount = m_nCommandSize = m_nResponseCount = 0;
    	m_sDataText = m_sText = m_sCommandResponse = "";
    }
    
    // wrappers for Pops methods.

	public String Connect( String sServer, int nPort, String sUser, String sPassword ) {
		// Stays empty on success; a caught exception replaces it with its message, possibly null.
		String sError = "";
		
		try {
			m_pops.setMailServer(sServer);
			// Settings are changed only for a port of zero or more and for a non-null user or
			// password; otherwise the values already held are kept.
			if(nPort >= 0) {
				m_pops.setMailPort(nPort);
			}
			if(sUser!=null) {
				m_pops.setUser(sUser);
			}
			if(sPassword!=null) {
				m_pops.setPassword(sPassword);
			}
			// Cleared after configuration and just before connect, so connection events start from
			// zero counts and a fresh start time.
			clearMetrics();
			SetStartTime();
			m_pops.connect();
		}catch(Exception ex) {
			// On failure the connection is closed, and errors from that close are ignored so the
			// first message is what gets returned.
			try {
				m_pops.disconnect();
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
			m_pops.disconnect();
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
			m_pops.setCommand(command);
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
			m_pops.reset();
		}catch(Exception ex) {
			sError = ex.getMessage();
		}
		
		return sError;
	}
	
	public String Delete( int nMsg ) {
		String sError = "";
		
		try {
			// A negative nMsg leaves the current message number in place.
			if(nMsg >= 0) {
				m_pops.setMessageNumber(nMsg);
			}
			clearMetrics();
			SetStartTime();
			m_pops.delete();
		}catch(Exception ex) {
			sError = ex.getMessage();
		}
		
		return sError;
	}
	
	public String Retrieve(int nMsg, int nLines) {
		String sError = "";
		
		try {
			if(nMsg >= 0) {
				m_pops.setMessageNumber(nMsg);
			}
			// Any negative nLines becomes 0.
			if(nLines >= 0) {
				m_pops.setMaxLines(nLines);				
			}else {
				m_pops.setMaxLines(0);
			}
			clearMetrics();
			SetStartTime();
			m_pops.retrieve();
		}catch(Exception ex) {
			sError = ex.getMessage();
		}
		
		return sError;
	}
    
    /////////////// getter and setters for control specific settings.
    public String setLocalHost(String localhost) {
    	String retVal = "";
    	
    	try {
			m_pops.setLocalHost(localhost);
			// Reached only if setLocalHost did not throw, so a failed call leaves the metrics as
			// they were.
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
			retVal = m_pops.getLocalHost();
		}catch(Exception ex) {
			if(log.isErrorEnabled()) {
				log.error(RVThrowable.stackTraceToString(ex));
			}
			// The exception message is returned where the host name would be.
			retVal = ex.getMessage();
		}
		
		return retVal;
	}
	
    /**
     * A header name with its values in arrival order; values from empty-field events are added to
     * the newest container.
     */
    public class HeadersContainer {
    	public String key = "";
    	public LinkedList values = new LinkedList();
    }
	
	public void setFirewallData(byte[] firewallData) {
		log.warn("POPs setFirewallData()");
	}

	/**
	 * Each firewall setter turns IPWorksSSLException into a RuntimeException holding only its
	 * message.
	 */
	public void setFirewallHost(String firewallHost) {
		try {
			m_pops.setFirewallHost(firewallHost);
		} catch (IPWorksSSLException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}
	
	public void setFirewallPassword(String firewallPassword) {
		try {
			m_pops.setFirewallPassword(firewallPassword);
		} catch (IPWorksSSLException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallPort(int firewallPort) {
		try {
			m_pops.setFirewallPort(firewallPort);
		} catch (IPWorksSSLException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallType(int firewallType) {
		try {
			m_pops.setFirewallType(firewallType);
		} catch (IPWorksSSLException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallUser(String firewallUser) {
		try {
			m_pops.setFirewallUser(firewallUser);
		} catch (IPWorksSSLException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public byte[] getFirewallData() {
		byte[] retVal = null;
		return retVal;
	}
	
	/**
	 * Errors are swallowed: the String getters return null and the int getters return -1.
	 */
	public String getFirewallHost() {
		String retVal = null;
		try {
			retVal = m_pops.getFirewallHost();
		}catch(Exception ex) {}
		return retVal;
	}
	
	public String getFirewallPassword() {
		String retVal = null;
		try {
			retVal = m_pops.getFirewallPassword();
		}catch(Exception ex) {}
		return retVal;
	}

	public int getFirewallPort() {
		int retVal = -1;
		try {
			retVal = m_pops.getFirewallPort();
		}catch(Exception ex) {}
		return retVal;
	}
	
	public int getFirewallType() {
		int retVal = -1;
		try {
			retVal = m_pops.getFirewallType();
		}catch(Exception ex) {}
		return retVal;
	}

	public String getFirewallUser() {
		String retVal = null;
		try {
			retVal = m_pops.getFirewallUser();
		}catch(Exception ex) {}
		return retVal;
	}
}
