package com.zentera.jipp.protocols.telnet;

import com.zentera.jipp.util.Utilities;
import com.zentera.util.rvexception.RVThrowable;

import ipworks.IPWorksException;
import ipworks.IpportReadyToSendEvent;
import ipworks.Telnet;
import ipworks.TelnetCommandEvent;
import ipworks.TelnetConnectedEvent;
import ipworks.TelnetConnectionStatusEvent;
import ipworks.TelnetDataInEvent;
import ipworks.TelnetDisconnectedEvent;
import ipworks.TelnetDoDoEvent;
import ipworks.TelnetDontEvent;
import ipworks.TelnetErrorEvent;
import ipworks.TelnetEventListener;
import ipworks.TelnetReadyToSendEvent;
import ipworks.TelnetSubOptionEvent;
import ipworks.TelnetWillEvent;
import ipworks.TelnetWontEvent;

import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the <code>Telnet</code> control
 */
public class TelnetControl
{
  public Telnet                m_telnet;
  public String              m_document = "";
  public String              m_receiveTerminationReason = "";
  public long                m_timeout;
  public String              m_nextPrompt;
  private StringBuffer              m_pendingDocument = new StringBuffer();
  private Utilities.Semaphore          m_connectedRandevo = new Utilities.Semaphore(0);
  private Object             m_connectedRandevoObj;
  private Utilities.Semaphore          m_disconnectedRandevo = new Utilities.Semaphore(0);
  private Object             m_dataInRandevo = new Object();
  private boolean            m_connected;
  private Log log = LogFactory.getLog(this.getClass());

public TelnetControl()
  {
    m_telnet = new Telnet();

    try
    {
      m_telnet.addTelnetEventListener  (new TelnetListener());
    }
    catch(TooManyListenersException ex)
    {
      if (log.isErrorEnabled()) 
        log.error(RVThrowable.stackTraceToString(ex));
      // Fails construction, because without the listener no connect or disconnect event would ever
      // wake the waiting calls.
      throw new RuntimeException(ex.getMessage());  
    }

    m_connected = false;
   }


  /**
   * Make a <code>Telnet</code> connection to a given host
   * @param host The host to connect to
   * @param port The port to connect to on the host
   * @returns an empty String in case of success.For failure the return value
   * contains the exception message.
   */
  public String connect(String host,int port)
  {
    String errorMessage = "";

    try
    {
      if (m_connected)
      {
        errorMessage = "Already connected";
      }
      else
      {
        m_telnet.setRemotePort(port);
        m_telnet.setRemoteHost(host);
        m_telnet.setAcceptData(true);
        // A disconnect that disconnect() did not wait for (one by the server) has left a permit;
        // each connection starts with a fresh semaphore, so disconnect() waits for its own event.
        m_disconnectedRandevo = new Utilities.Semaphore(0);
        m_telnet.setConnected(true);

        // Blocks until the connected event fires; the listener stores the event in
        // m_connectedRandevoObj before signalling, so it is set when read below.
        m_connectedRandevo.semWait();

        TelnetConnectedEvent connectedEvent = (TelnetConnectedEvent) m_connectedRandevoObj;

        // A nonzero status code means the connection failed; m_connected stays false in that case.
        if (connectedEvent.statusCode != 0)
        {
          errorMessage = connectedEvent.description;
        }
      }
    }
    catch(Exception ex)
    {
      errorMessage = ex.getMessage();

      try
      {
        m_telnet.setAcceptData(false);
        m_telnet.setConnected(false);
      }
      catch(IPWorksException e) {}

      m_connected = false;
    }

    return errorMessage;
  }


  /**
   * Make a <code>Telnet</code> disconnection
   * @returns an empty String in case of success.	
   * For failure the return value contains the exception message.
   */
  public String disconnect()
  {
    String errorMessage = "";

    try
    {
      if (!m_connected)
      {
        errorMessage = "Not connected";
      }
      else
      {
        m_telnet.setConnected(false);
        // Blocks until the disconnected event clears m_connected and signals.
        m_disconnectedRandevo.semWait();
      }
    }
    catch(Exception ex)
    {
      errorMessage = ex.getMessage();
      if (log.isErrorEnabled()) 
        log.error(RVThrowable.stackTraceToString(ex));
    }

    return errorMessage;
  }


  /**
   * Send a <code>String</code> to hid <code>Telnet</code> <code>Server</code>
   * @param dataToSend The data to send
   * @returns an empty String in case of success.For failure the return value
   * contains the exception message.
   */
  public String send(String dataToSend)
  {
    String errorMessage = "";

    try
    {
      if (!m_connected)
      {
        errorMessage = "Not connected";
      }
      else
      {
        // Unread data from before this send is discarded, so the next receive only sees the reply
        // to this command.
        m_pendingDocument.setLength(0);
        // Each line is sent with a CRLF terminator; use sendRaw to send without one.
        m_telnet.setDataToSend((dataToSend + "\r\n").getBytes());
      }
    }
    catch(Exception ex)
    {
      errorMessage = ex.getMessage();
      if (log.isErrorEnabled()) 
        log.error(RVThrowable.stackTraceToString(ex));
    }

    return errorMessage;
  }

  
  /**
 	 * Send a <code>String</code> to hid <code>Telnet</code> <code>Server</code>
	   without "\r\n" terminator
	 * @param dataToSend The data to send
	 * @returns an empty String in case of success.For failure the return value
	 * contains the exception message.
	 */
	  public String sendRaw(String dataToSend)
	  {
	    String errorMessage = "";

	    try
	    {
	      if (!m_connected)
	      {
	        errorMessage = "Not connected";
	      }
	      else
	      {
	        m_pendingDocument.setLength(0);
	        m_telnet.setDataToSend(dataToSend.getBytes());
	      }
	    }
	    catch(Exception ex)
	    {
	      errorMessage = ex.getMessage();
	      if (log.isErrorEnabled()) 
	        log.error(RVThrowable.stackTraceToString(ex));
	    }

	    return errorMessage;
	  }


  /**
   * Get a <code>String</code> from hid <code>Telnet Server</code>
	 * @return The exception message in case one occurs or an empty string if have
	 * not occur.
   * This method receive the data depending on the <code>timeout</code> and the
   * <code>prompt</code> the the <code>isValidTimeOut</code> and the
   * <code>isValidPrompt</code> that returns:<ul>
   * <li>Valid TimeOut - the <code>timeout</code> value is more than zero
   * millisecond. In this case the receive data will do when the
   * <code>timeout</code> reach.If no data recieved before the <code>timeout</code>
   * is activated the <code>Document</code> will be an empty string.
   * <li>Valid <code>Prompt</code> only- the <code>Prompt</code> is not null and is
   * not empty string and the <code>timeout</code> value is zero or below zero
   * (-1 for instance.) In this case the receive data will do until the
   * <code>Prompt</code> string will accepted in the reciveved data.</ul>
   */
  public String receive()
  {
    String errorMessage = "";

    try 
    {
    	m_document = "";
      m_receiveTerminationReason = "";

      synchronized(m_dataInRandevo)
      {
        // Data may already be pending from before this call, so it is checked before waiting;
        // otherwise a notify that came earlier would be lost.
        if (!wasMessageRead())
        {
          // A positive timeout takes priority over a prompt: the wait ends on the prompt or on the
          // timeout, whichever comes first.
          if (isValidTimeOut())
          {
            boolean wasRead = false;
            // Remaining wait time shrinks by the real elapsed time, so spurious or early wakeups
            // don't extend the total wait; e.g. 5000 ms timeout, woken after 1200 ms, waits again
            // for 3800 ms.
            long timeOut = m_timeout;
            long before;
            while (!wasRead && timeOut > 0)
            {
              before = System.currentTimeMillis();
              m_dataInRandevo.wait(timeOut);
              timeOut -= System.currentTimeMillis() - before;
              wasRead = wasMessageRead();
            }

            // On timeout whatever arrived so far becomes the document and the buffer is emptied,
            // so a later receive never sees this data again.
            if (!wasRead)
            {
            	m_document = m_pendingDocument.toString();
              m_pendingDocument.setLength(0);
            }
          }
          else if (isValidPrompt())
          {
            // With a prompt and no positive timeout this waits with no limit until the prompt
            // arrives or the thread is interrupted.
            while (!wasMessageRead())
            {
              m_dataInRandevo.wait();
            }
          }
        }

        m_receiveTerminationReason = getReceiveTerminationReason();
      }
    }
   catch (Exception ex)
   {
      errorMessage = ex.getMessage();
      if (log.isErrorEnabled()) 
        log.error(RVThrowable.stackTraceToString(ex));
   }

   return errorMessage;
  }




  /**
   * Set local <code>host</code> address 
   * @param hostName The local <code>host</code> name
   * @return an empty <code>String</code> in case of success , for failure the
   * method return the exception message.
   */
   public String setLocalHost(String hostName)
  {
    try
    {
      m_telnet.setLocalHost(hostName);
    }
    catch(Exception e)
    {
      if (log.isErrorEnabled())
        log.error(RVThrowable.stackTraceToString(e));
      return e.getMessage();
    }
    return ""; // this is success.
  }

  
  /**
   * get local <code>host</code> name <code>IP</code> address  
   * @return a <code>String</code> contains the current local <code>host</code>
   * name.
   * in case of failure this method return the exception message.
   */
   public String getLocalHost()
  {
    String hostName = null;
    try
    {
      hostName  = m_telnet.getLocalHost();
    }
    catch(Exception e)
    {
      if (log.isErrorEnabled())
        log.error(RVThrowable.stackTraceToString(e));
      return e.getMessage();
    }

    return hostName;
  }

  
  private boolean isValidTimeOut()
  {
    return m_timeout > 0;
  }

  private boolean isValidPrompt()
  {
    return m_nextPrompt != null && m_nextPrompt.length() > 0;
  }

  /**
   * Must be called while holding m_dataInRandevo, since dataIn appends to m_pendingDocument under
   * that lock.
   */
  private boolean wasMessageRead()
  {
    String document = null;

    if (isValidPrompt())
    {
      // Only the text up to and including the first prompt is taken; anything after it stays
      // pending for the next receive. With prompt "$ " and pending "ls\r\nfile\r\n$ x", the
      // document is "ls\r\nfile\r\n$ " and "x" remains.
      int index = m_pendingDocument.toString().indexOf(m_nextPrompt);
      if (index != -1)
      {
        index += m_nextPrompt.length();
        document = m_pendingDocument.substring(0,index);
      }
    }
    else if (!isValidTimeOut())
    {
      document = m_pendingDocument.toString();
    }

    if (document != null)
    {
      m_document = document;
      m_pendingDocument.delete(0,document.length());
      return true;
    }
    return false;
  }

  private String getReceiveTerminationReason()
  {
    String message = "";

    // "Prompt was found" is reported only when the document ends with the prompt; every other
    // outcome, including an empty document, is reported as "TimeOut".
    if (m_document.length() > 0)
    {
      if (isValidPrompt())
      {
        if (m_document.endsWith(m_nextPrompt))
	{
          message = "Prompt was found";
	}
      }
    }

    if (message.length() == 0)
    {
      message = "TimeOut";
    }

    return message;
  }

  class TelnetListener implements TelnetEventListener
  {
    public void readyToSend(IpportReadyToSendEvent ready) {}
    public void error(TelnetErrorEvent error){}

    /**
     * Clearing m_connected here also covers disconnects started by the server, so send and receive
     * report "Not connected" afterwards.
     */
    public void disconnected(TelnetDisconnectedEvent disconnect)
    {
      m_connected = false;
      m_disconnectedRandevo.semSignal();
    }

    public void dataIn(TelnetDataInEvent dataIn)
   {
      synchronized (m_dataInRandevo)
      {
        // Appends under the same lock receive waits on, then wakes a waiting receive so it can
        // check for the prompt.
        m_pendingDocument.append(new String(dataIn.text));
        m_dataInRandevo.notify();
      }
    }


    public void connected(TelnetConnectedEvent connected)
    {
      // m_connected is set only on success, but the event is passed on either way so that connect
      // never blocks forever.
      if (connected.statusCode == 0)
      {
        m_connected  = true;
      }

      m_connectedRandevoObj = connected;
      m_connectedRandevo.semSignal();
    }

    /**
     * Every DO request from the server is refused with WONT.
     */
    public void doDo( TelnetDoDoEvent event )
    {
      try
      {
        m_telnet.setWontOption( event.optionCode ) ;
      }
      catch( Exception e )
      {
      }

    }

    public void will( TelnetWillEvent event )
    {
      try
      {
        // Of the WILL offers, only option 38 is refused with DONT; all others get no reply from
        // this listener.
        if( event.optionCode == 38 )
        {
        m_telnet.setDontOption(38) ;
        }
      }
      catch( Exception e )
      {
      }

    }

    public void dont( TelnetDontEvent e ) {}
    public void readyToSend(TelnetReadyToSendEvent e) {}
    public void subOption(TelnetSubOptionEvent e){}
    public void wont(TelnetWontEvent e) {}  
	/* (non-Javadoc)
	 * @see ipworks.TelnetEventListener#command(ipworks.TelnetCommandEvent)
	 */
	public void command(TelnetCommandEvent e)
	{
	}
	/* (non-Javadoc)
	 * @see ipworks.TelnetEventListener#connectionStatus(ipworks.TelnetConnectionStatusEvent)
	 */
	public void connectionStatus(TelnetConnectionStatusEvent event)
	{
		log.info("TELNET connectionStatus event = " + event.description);
		
	}
  }
public void setFirewallData(byte[]	firewallData) 
{
	// firewall data is not supported; only a warning is logged
	log.warn("TELNET setFirewallData()");
}

public void setFirewallHost(String firewallHost)
{
	try
  {
   m_telnet.setFirewallHost(firewallHost);
  }
  catch(IPWorksException ex)
  {
	  throw new RuntimeException(ex.getMessage());
  }
}
public void setFirewallPassword(String firewallPassword)
{
	try
	  {
	   m_telnet.setFirewallPassword(firewallPassword);
	  }
	  catch(IPWorksException ex)
	  {
	  throw new RuntimeException(ex.getMessage());
	  }
}
public void setFirewallPort(int firewallPort)
{
	try
	  {
	   m_telnet.setFirewallPort(firewallPort);
	  }
	  catch(IPWorksException ex)
	  {
	  	throw new RuntimeException(ex.getMessage());
	  }
}
public void setFirewallType(int firewallType)
{
	try 
  {
  	m_telnet.setFirewallType(firewallType);
  }
  catch (IPWorksException ex) 
  {
  	throw new RuntimeException(ex.getMessage());
  }	
}
public void setFirewallUser(String firewallUser)
{
	try
	  {
	   m_telnet.setFirewallUser(firewallUser);
	  }
	  catch(IPWorksException ex)
	  {
	   throw new RuntimeException(ex.getMessage());
	  }
}
/**
 * Always returns null.
 */
public byte[] getFirewallData() 
{
	// firewall data is not supported
	byte[]	retVal = null;
	return retVal;
}
/**
 * Any failure is ignored and null is returned; the other firewall getters return null or -1 the
 * same way.
 */
public String getFirewallHost()
{
	String retVal = null;
	try
  {
   retVal = m_telnet.getFirewallHost();
  }
  catch(Exception ex)
  {
  }
  return retVal;
}	

public String getFirewallPassword()
{	
	String retVal = null;
	try
  {
   retVal = m_telnet.getFirewallPassword();
  }
  catch(Exception ex)
  {
  }
  return retVal;
}
public int getFirewallPort()  
{
	int retVal = -1;
	try
  {
   retVal =  m_telnet.getFirewallPort();
  }
  catch(Exception ex)
  {
  }
  return retVal;
}
public int getFirewallType()
{
	int retVal = -1;
  try 
  {
  	retVal = m_telnet.getFirewallType();
  }
  catch (Exception ex) 
  {
  }
  return retVal;
}
public String getFirewallUser()
{
	String retVal = null;
	try
  {
   retVal = m_telnet.getFirewallUser();
  }
  catch(Exception ex)
  {
  }
  return retVal;
}

}
