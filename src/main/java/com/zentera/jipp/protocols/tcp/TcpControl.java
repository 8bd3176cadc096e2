package com.zentera.jipp.protocols.tcp;

import com.zentera.jipp.util.Utilities;
import com.zentera.util.rvexception.RVThrowable;

import ipworks.IPWorksException;
import ipworks.Ipport;
import ipworks.IpportConnectedEvent;
import ipworks.IpportConnectionStatusEvent;
import ipworks.IpportDataInEvent;
import ipworks.IpportDisconnectedEvent;
import ipworks.IpportErrorEvent;
import ipworks.IpportEventListener;
import ipworks.IpportReadyToSendEvent;

import java.nio.charset.StandardCharsets;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible to conect, sending and receiving data via tcp
 */

public class TcpControl
{
	//variables that set by the owner
    public String m_document = "";
    /**
     * Receive timeout in milliseconds; values of zero or below disable the timed wait in
     * receive().
     */
    public long m_timeout; 
    /**
     * Text that ends a received message; null or empty disables prompt matching.
     */
    public String m_nextPrompt;
    /**
     * Number of characters that ends a received message; zero or below disables size matching.
     */
    public int	m_nextSize;
    public String m_receiveTerminationReason = "";
    //variables that used by the TcpControl only	
    private Utilities.Semaphore m_connectRandevo = new Utilities.Semaphore(0);
    /**
     * Holds the event from the connected callback; read by connect() only after m_connectRandevo
     * has been signalled.
     */
    private Object m_connectRandevoObj;
    private Utilities.Semaphore m_disconnectRandevo = new Utilities.Semaphore(0);

    /**
     * Lock and condition for m_pendingDocument; dataIn appends and notifies under it, receive()
     * waits on it.
     */
    private Object m_dataInRandevo = new Object();
    private int m_defaultInBufferSize;
    private int m_defaultOutBufferSize;

    private Ipport m_ipport;
    /**
     * Characters received but not yet handed out in m_document; send() clears it before each new
     * request.
     */
    private StringBuffer m_pendingDocument = new StringBuffer();
    private boolean m_connected;
	private Log log = LogFactory.getLog(getClass());
	
    
    /**
     * Registers the single event listener; a TooManyListenersException is rethrown unchecked, so
     * construction fails instead of leaving a control that never gets events.
     */
    public TcpControl()
    {
    	m_ipport = new Ipport();
    	try
		{
    		m_ipport.addIpportEventListener(new IpportListener());
		} 
    	catch (TooManyListenersException ex) 
		{
			if (log.isErrorEnabled())
				log.error(RVThrowable.stackTraceToString(ex));
    		throw new RuntimeException(ex.getMessage());
		} 
		m_connected = false;
    }
    
    /**
     * This method connect to the socket
     * @param host Host to connect to
     * @param port Port
     * @param inBufferSize Ignored at this moment
     * @param outBufferSize Ignored at this moment
     * @param localPort Local port, used only when not negative
     * @return "" if the connection was successfull
     */
    public String connect(String host, int port, int inBufferSize, int outBufferSize, int localPort)
    {
        String message = "";
        try
        {	
        	if (m_connected)
        	{
        		message = "Allready connected";
        		if (this.log.isErrorEnabled())
        			log.error("Tcp.connect(): connection is allready connected");
        	}
        	else
        	{
				m_ipport.setRemotePort(port);
				m_ipport.setRemoteHost(host);

				// A negative localPort leaves the component's local port setting unchanged.
				if(localPort >= 0)
				{
					m_ipport.setLocalPort(localPort);
				}

				if(inBufferSize < 0)
					inBufferSize = m_defaultInBufferSize;
				if(outBufferSize < 0)
					outBufferSize = m_defaultOutBufferSize;
			
				// Data acceptance is switched on before connecting so the first dataIn events are
				// not missed.
				m_ipport.setAcceptData(true); //must be here to get events
				m_disconnectRandevo = new Utilities.Semaphore(0);
				m_ipport.setConnected(true); 
				// Blocks until the connected callback signals, whether it reports success or
				// failure; the wait has no timeout.
				m_connectRandevo.semWait();
				IpportConnectedEvent connectedEvent = (IpportConnectedEvent)m_connectRandevoObj;               
				// A nonzero status means the connect failed; its description becomes the returned
				// message and m_connected stays false.
				if (connectedEvent.statusCode != 0)
					message = connectedEvent.description;
        	}
        }	
        catch(Exception ex)
        {	    
			if (this.log.isErrorEnabled())
				this.log.error(RVThrowable.stackTraceToString(ex));
            message = ex.getMessage();            
			// After any failure both settings are turned off again so the next connect() starts
			// from a disconnected component.
			try
			{
				//must be here, cause exce might occur while we only try to disconnect
				m_ipport.setAcceptData(false);
				m_ipport.setConnected(false);
			}
			catch (IPWorksException e) 
			{//if got after here I accept the disconnection
				// m_connected is reset only when turning the connection off also throws.
				m_connected = false;
				if (this.log.isErrorEnabled())
					this.log.error("Tcp.connect(): Exception on disconnecting"); 
			}
        }
        return message;
    }

    /*
     * Disconnects
     * @return "" on success, otherwise the error message
     */
    public String disconnect()
    {
        String message = "";
        try
        {
        	m_ipport.setConnected(false);
            // Blocks until the disconnected callback signals; m_connected is cleared there.
            m_disconnectRandevo.semWait(); //wait for the disconnected event
        }
        catch(Exception ex)
        {   
            message = ex.getMessage();
        }
        return message;
    }

    public String send(String dataToSend)
    {
        String message = "";
        try
        {
        	if (!m_connected)
        		message = "Not connected";
        	else
        	{
                // Leftover data from the previous exchange is dropped so the next receive() only
                // sees the reply to this send.
                m_pendingDocument.setLength(0);
                // ISO-8859-1 maps each char below 256 to one byte, so message sizes in characters
                // match sizes in bytes for that range.
                m_ipport.setDataToSend(dataToSend.getBytes("ISO-8859-1"));
        	}	
        }
        catch(Exception ex)
        {	    
            message = ex.getMessage();
        }
        return message;
    }

    /**
     * return "" if no error accutred
     * m_document is set
     * Termination resone contain value
     */
    public String receive()
    {
    	// Returns "" on success or an exception message; the result is placed in m_document and
    	// m_receiveTerminationReason.
    	String message = "";
        try
        {            
    		m_document = "";
    		m_receiveTerminationReason = "";
    		synchronized (m_dataInRandevo)
			{
        		// The whole check and wait runs under m_dataInRandevo, so dataIn cannot append
        		// between the test and the wait.
        		if (!wasMessageRead())
        		{
        			if (isValidTimeOut())
        			{
        				boolean finish = false;
                        // The remaining time shrinks by the real elapsed time so spurious wakeups
                        // and early notifies do not extend the total wait; e.g. 5000 ms with a
                        // wakeup after 1200 ms leaves 3800 ms.
                        for (long timeOut = m_timeout; !finish  &&  timeOut > 0 ; )
                        {
                        	long before = System.currentTimeMillis();
        					m_dataInRandevo.wait(timeOut);
        					timeOut -= (System.currentTimeMillis() - before);
        					finish = wasMessageRead();
                        }
                        // On timeout, whatever arrived so far is returned as the document and the
                        // buffer is emptied.
                        if (!finish)
                        {
                        	m_document = m_pendingDocument.toString();
                        	m_pendingDocument.setLength(0);
                        }
                    }
                    else if (isValidPrompt() || isValidNextSize())
                    {
        				// With a prompt or size but no timeout, this waits without limit until a
        				// match arrives.
        				while (!wasMessageRead())
        					m_dataInRandevo.wait(); 
                	}
        		}
    			// Computed from the final m_document, so a timed out partial read that happens to
    			// end with the prompt is still reported as a prompt match.
    			m_receiveTerminationReason = createReceiveTerminationReason();
			}
        }
        catch(Exception ex)
        {	    
            message = ex.getMessage();
        }
        return message;
    }
    
	/**
	 * Set the local Host
	 * @param hostName  Host name
	 * @return String empty if success, otherwise the description
	 */
	public String setLocalHost(String hostName) 
	{
		try 
		{
			m_ipport.setLocalHost(hostName);
			return "";
		} catch (Exception e) 
		{
			if (this.log.isErrorEnabled())
				this.log.error(RVThrowable.stackTraceToString(e));
			return e.getMessage();
		}
	}
	/**
	 * Return the local host name
	 * @return String 
	 */
	public String getLocalHost() 
	{
		// On failure the exception message is returned in place of the host name, so callers
		// cannot tell the two apart by the value alone.
		String hostName = null;
		try 
		{
			hostName = m_ipport.getLocalHost();
			return hostName;
		} catch (Exception e) 
		{
			if (this.log.isErrorEnabled())
				this.log.error(RVThrowable.stackTraceToString(e));
			return e.getMessage();
		}
	}    
    
    //Helper function for receive method

    private boolean isValidTimeOut()
    {
        return ((m_timeout > 0) ? true : false);
    }

    private boolean isValidPrompt()
    {
        return ((m_nextPrompt != null && m_nextPrompt.length() > 0) ? true : false);
    }

    private boolean isValidNextSize()
    {
		return ((m_nextSize > 0) ? true : false);
    }
 
    /**
     *  This method return true if a message was taken from the receive buffer, and set the m_document
     * @todo when prom or size the TimeOut should be ignored
     */
    private boolean wasMessageRead()
    {
        // Takes the next complete message off the front of m_pendingDocument into m_document;
        // returns false, leaving the buffer untouched, when none is complete yet.
        String document = null;
        boolean isValidPrompt = isValidPrompt();
        boolean isValidNextSize = isValidNextSize();
        boolean isVallidTimeOut = isValidTimeOut();

        if(isValidPrompt)
        {
        	int index = m_pendingDocument.toString().indexOf(m_nextPrompt);
            if (index != -1)
            {
            	// The prompt stays in the document; e.g. buffer "abc>xyz" with prompt ">" yields
            	// "abc>" and leaves "xyz".
            	index += m_nextPrompt.length();
				document = m_pendingDocument.substring(0,index);
            }
        }

		//be carefull with the priority of the termination (when more then one is set).
		//the shorter of the prompt match and the size wins
        if(isValidNextSize &&
           m_nextSize <= m_pendingDocument.length() && 
           ((document == null) ||
            (document.length() > m_nextSize)))
        {
			// With prompt ">" and size 3, buffer "abcd>" yields "abc" because the size limit is
			// shorter than the prompt match.
			document = m_pendingDocument.substring(0,m_nextSize);
        }

        // With no prompt, size or timeout set, every call returns the whole buffer, even when it
        // is empty.
        if(!isValidPrompt && !isValidNextSize && !isVallidTimeOut)
        {
			document =  m_pendingDocument.toString();
        }

		if(document != null)
        {
            m_document = document;
            m_pendingDocument.delete(0,document.length());
            return true;
        }
		return false;
    }

    /**
     * Lists the conditions the document meets, comma separated, or "TimeOut" when none does,
     * including an empty document.
     */
    private String createReceiveTerminationReason()
    {
        String message = "";
		int i = 0;
        if(m_document.length() > 0)
        {
            if(isValidPrompt() && m_document.endsWith(m_nextPrompt))
            {
                message = "Prompt was found" + ", ";
            }
            if(isValidNextSize() && m_document.length() == m_nextSize)
            {
                message += "Byte length reached" + ", ";               
            }

            if(message.length() > 0)
            {
                // Drops the trailing ", " left by the last appended reason.
                i = message.length() - 2;
                message = message.substring(0,i);
            }
        }
        return ((message.length() == 0) ? "TimeOut" : message);
    }

	/**
	 * Implements IpportEvent
	 */
    class IpportListener implements IpportEventListener
    {
        public void readyToSend(IpportReadyToSendEvent readyEvent)
        {
        }

        public void error(IpportErrorEvent error)
        {
        }

        public void disconnected(IpportDisconnectedEvent disconnectedEvent)
        {
        	// Any disconnect, one with an error status (a reset by the peer) too, ends the
        	// connection. m_disconnectRandevo is signalled on every disconnect, including ones
        	// disconnect() did not request; connect() starts each connection with a fresh one.
            m_connected = false;
            m_disconnectRandevo.semSignal();
        }

        public void dataIn(IpportDataInEvent dataInEvent)
        {
			synchronized(m_dataInRandevo)
            {
                // Bytes are decoded with the ISO-8859-1 used by send(), one char per byte.
                m_pendingDocument.append(new String(dataInEvent.text, StandardCharsets.ISO_8859_1));
                // A single receive() caller is expected; notify wakes only one waiter.
                m_dataInRandevo.notify();
            }
        }

        public void connected(IpportConnectedEvent connectedEvent)
        {
        	log.info("TCP connected event = " + connectedEvent.description);
            // Status zero is success; the event is stored before signalling so connect() reads
            // this event after its wait.
            if (connectedEvent.statusCode == 0)
				m_connected = true;
			m_connectRandevoObj = connectedEvent;
            m_connectRandevo.semSignal();
        }
        
        public void connectionStatus(IpportConnectionStatusEvent event)
        {
        	log.info("TCP connectionStatus event = " + event.description);
        }
    }
    
	public void setFirewallData(byte[] firewallData) {
		log.warn("TCP setFirewallData()");
	}

	public void setFirewallHost(String firewallHost) {
		try {
			m_ipport.setFirewallHost(firewallHost);
		} catch (IPWorksException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallPassword(String firewallPassword) {
		try {
			m_ipport.setFirewallPassword(firewallPassword);
		} catch (IPWorksException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallPort(int firewallPort) {
		try {
			m_ipport.setFirewallPort(firewallPort);
		} catch (IPWorksException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallType(int firewallType) {
		try {
			m_ipport.setFirewallType(firewallType);
		} catch (IPWorksException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallUser(String firewallUser) {
		try {
			m_ipport.setFirewallUser(firewallUser);
		} catch (IPWorksException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public byte[] getFirewallData() {
		byte[] retVal = null;
		return retVal;
	}

	public String getFirewallHost() {
		// Returns null when the component throws.
		String retVal = null;
		try {
			retVal = m_ipport.getFirewallHost();
		} catch (Exception e) {
			// do nothing, just return null
		}
		return retVal;
	}

	public String getFirewallPassword() {
		String retVal = null;
		try {
			retVal = m_ipport.getFirewallPassword();
		} catch (Exception e) {
			// do nothing, just return null
		}
		return retVal;
	}

	public int getFirewallPort() {
		// -1 stands for a failed read, as it does in getFirewallType.
		int retVal = -1;
		try {
			retVal = m_ipport.getFirewallPort();
		} catch (Exception e) {
			// do nothing, just return -1
		}
		return retVal;
	}

	public int getFirewallType() {
		int retVal = -1;
		try {
			retVal = m_ipport.getFirewallType();
		} catch (Exception e) {
			// do nothing, just return -1
		}
		return retVal;
	}

	public String getFirewallUser() {
		String retVal = null;
		try {
			retVal = m_ipport.getFirewallUser();
		} catch (Exception e) {
			// do nothing, just return null
		}
		return retVal;
	}

}
