package com.zentera.jipp.protocols.tcps;

import com.zentera.jipp.util.Utilities;
import com.zentera.util.rvexception.RVThrowable;

import ipworksssl.IPWorksSSLException;
import ipworksssl.Ipports;
import ipworksssl.IpportsConnectedEvent;
import ipworksssl.IpportsConnectionStatusEvent;
import ipworksssl.IpportsDataInEvent;
import ipworksssl.IpportsDisconnectedEvent;
import ipworksssl.IpportsErrorEvent;
import ipworksssl.IpportsEventListener;
import ipworksssl.IpportsReadyToSendEvent;
import ipworksssl.IpportsSSLServerAuthenticationEvent;
import ipworksssl.IpportsSSLStatusEvent;

import java.nio.charset.StandardCharsets;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible to conect, sending and receiving data via tcps
 */

public class TcpsControl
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
    //variables that used by the TcpsControl only	
    private Utilities.Semaphore m_connectRandevo = new Utilities.Semaphore(0);
    /**
     * Set by the connected callback before m_connectRandevo is signalled; connect() reads it only
     * after the wait.
     */
    private IpportsConnectedEvent m_connectRandevoObj;
    private Utilities.Semaphore m_disconnectRandevo = new Utilities.Semaphore(0);

    /**
     * Lock and condition for m_pendingDocument, shared by dataIn and receive().
     */
    private Object m_dataInRandevo = new Object();
    private int m_defaultInBufferSize;
    private int m_defaultOutBufferSize;

    private Ipports m_ipport;
    private StringBuffer m_pendingDocument = new StringBuffer();
    private boolean m_connected;
	private Log log = LogFactory.getLog(getClass());
	
    
    /**
     * A TooManyListenersException is rethrown unchecked so construction fails instead of leaving a
     * control without events.
     */
    public TcpsControl()
    {
    	m_ipport = new Ipports();
    	try
		{
    		m_ipport.addIpportsEventListener(new IpportListener());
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
        		if (log.isErrorEnabled())
        			log.error("Tcp.connect(): connection is allready connected");
        	}
        	else
        	{
				m_ipport.setRemotePort(port);
				m_ipport.setRemoteHost(host);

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
				// Waits without a timeout for the connected callback, which signals on success and
				// failure alike.
				m_connectRandevo.semWait();
				IpportsConnectedEvent connectedEvent = m_connectRandevoObj;               
				if (connectedEvent.statusCode != 0)
					message = connectedEvent.description;
        	}
        }	
        catch(Exception ex)
        {	    
			if (log.isErrorEnabled())
				log.error(RVThrowable.stackTraceToString(ex));
            message = ex.getMessage();            
			// After a failure the component is turned off again; m_connected is reset only if that
			// also throws.
			try
			{
				//must be here, cause exce might occur while we only try to disconnect
				m_ipport.setAcceptData(false);
				m_ipport.setConnected(false);
			}
			catch (IPWorksSSLException e) 
			{//if got after here I accept the disconnection
				m_connected = false;
				log.error("Tcp.connect(): Exception on disconnecting", e); 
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
            // Returns after the disconnected callback signals; a spontaneous earlier disconnect
            // leaves a signal, which connect() drops by starting each connection with a fresh
            // semaphore.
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
                // Clears leftover data from the previous exchange so receive() only sees the reply
                // to this send.
                m_pendingDocument.setLength(0);
                // ISO-8859-1 gives one byte per char below 256, keeping character counts equal to
                // byte counts there.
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
    	String message = "";
        try
        {            
    		m_document = "";
    		m_receiveTerminationReason = "";
    		// Checking and waiting under m_dataInRandevo stops dataIn from appending between the
    		// test and the wait.
    		synchronized (m_dataInRandevo)
			{
        		if (!wasMessageRead())
        		{
        			if (isValidTimeOut())
        			{
        				boolean finish = false;
                        // Subtracting the real elapsed time keeps the total wait within m_timeout
                        // despite early wakeups; e.g. 5000 ms minus a 1200 ms wait leaves 3800 ms.
                        for (long timeOut = m_timeout; !finish  &&  timeOut > 0 ; )
                        {
                        	long before = System.currentTimeMillis();
        					m_dataInRandevo.wait(timeOut);
        					timeOut -= (System.currentTimeMillis() - before);
        					finish = wasMessageRead();
                        }
                        // On timeout the partial buffer becomes the document and the buffer is
                        // emptied.
                        if (!finish)
                        {
                        	m_document = m_pendingDocument.toString();
                        	m_pendingDocument.setLength(0);
                        }
                    }
                    else if (isValidPrompt() || isValidNextSize())
                    {
        				// With a prompt or size but no timeout the wait has no limit.
        				while (!wasMessageRead())
        					m_dataInRandevo.wait(); 
                	}
        		}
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
			if (log.isErrorEnabled())
				log.error(RVThrowable.stackTraceToString(e));
			return e.getMessage();
		}
	}
	/**
	 * Return the local host name
	 * @return String 
	 */
	public String getLocalHost() 
	{
		String hostName = null;
		try 
		{
			hostName = m_ipport.getLocalHost();
			return hostName;
		} catch (Exception e) 
		{
			if (log.isErrorEnabled())
				log.error(RVThrowable.stackTraceToString(e));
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
        // Removes the next complete message from the front of m_pendingDocument into m_document,
        // or returns false and changes nothing.
        String document = null;
        boolean isValidPrompt = isValidPrompt();
        boolean isValidNextSize = isValidNextSize();
        boolean isVallidTimeOut = isValidTimeOut();

        if(isValidPrompt)
        {
        	int index = m_pendingDocument.toString().indexOf(m_nextPrompt);
            if (index != -1)
            {
            	// The prompt is included; e.g. "ok\n>rest" with prompt ">" gives "ok\n>" and keeps
            	// "rest".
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
			document = m_pendingDocument.substring(0,m_nextSize);
        }

        // With no terminator set, the whole buffer, even an empty one, counts as a message.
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
     * Joins the matched conditions with ", ", or returns "TimeOut" when none holds, including for
     * an empty document.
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
                // Removes the trailing ", ".
                i = message.length() - 2;
                message = message.substring(0,i);
            }
        }
        return ((message.length() == 0) ? "TimeOut" : message);
    }

	/**
	 * Implements IpportsEvent
	 */
    class IpportListener implements IpportsEventListener
    {
        public void readyToSend(IpportsReadyToSendEvent readyEvent)
        {
        }

        public void error(IpportsErrorEvent error)
        {
        }

        public void disconnected(IpportsDisconnectedEvent disconnectedEvent)
        {
        	// Every disconnect, one with an error status too, clears m_connected, and the
        	// semaphore is signalled for every disconnect.
            m_connected = false;
            m_disconnectRandevo.semSignal();
        }

        public void dataIn(IpportsDataInEvent dataInEvent)
        {
			synchronized(m_dataInRandevo)
            {
                // Decoded with the ISO-8859-1 used by send(), one char per byte.
                m_pendingDocument.append(new String(dataInEvent.text, StandardCharsets.ISO_8859_1));
                // notify wakes one waiter, so receive() is meant to be called from one thread at a
                // time.
                m_dataInRandevo.notify();
            }
        }

        public void connected(IpportsConnectedEvent connectedEvent)
        {
        	log.info("TCP connected event = " + connectedEvent.description);
            // Status zero means success; the event is stored before the signal so connect() reads
            // it after its wait.
            if (connectedEvent.statusCode == 0)
				m_connected = true;
			m_connectRandevoObj = connectedEvent;
            m_connectRandevo.semSignal();
        }
        
        public void connectionStatus(IpportsConnectionStatusEvent event)
        {
        	log.info("TCP connectionStatus event = " + event.description);
        }

		public void SSLServerAuthentication(IpportsSSLServerAuthenticationEvent sslServerAuthenticationEvent) 
		{

		}

		public void SSLStatus(IpportsSSLStatusEvent sslStatusEvent) 
		{

		}
    }
    
	public void setFirewallData(byte[] firewallData) {
		log.warn("TCP setFirewallData()");
	}

	public void setFirewallHost(String firewallHost) {
		try {
			m_ipport.setFirewallHost(firewallHost);
		} catch (IPWorksSSLException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallPassword(String firewallPassword) {
		try {
			m_ipport.setFirewallPassword(firewallPassword);
		} catch (IPWorksSSLException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallPort(int firewallPort) {
		try {
			m_ipport.setFirewallPort(firewallPort);
		} catch (IPWorksSSLException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallType(int firewallType) {
		try {
			m_ipport.setFirewallType(firewallType);
		} catch (IPWorksSSLException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallUser(String firewallUser) {
		try {
			m_ipport.setFirewallUser(firewallUser);
		} catch (IPWorksSSLException ex) {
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
		// -1 marks a failed read, as it does in getFirewallType.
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
