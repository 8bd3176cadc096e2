package com.zentera.jipp.protocols.udp;

import com.zentera.util.rvexception.RVThrowable;

import ipworks.IPWorksException;
import ipworks.Udpport;
import ipworks.UdpportDataInEvent;
import ipworks.UdpportErrorEvent;
import ipworks.UdpportEventListener;
import ipworks.UdpportReadyToSendEvent;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
*	This class implements the <code>UDP</code> control.
*/
public class UdpControl
{
	public Udpport m_udpport;
	public LinkedList m_document = new LinkedList();
	public LinkedList m_pendingDocument = new LinkedList();
	public String m_recieveTerminationReason = "";
	public long m_timeOut;
	public int m_numberOfPackets;
	public int m_documentSize;
	private Object m_randevo = new Object();
	private Object m_randevoObj;
	private int m_defaultInBufferSize;
	private int m_defaultOutBufferSize;
	private int m_defaultPacketSize;
	private Log log = LogFactory.getLog(this.getClass());

	public UdpControl()
	{
		m_udpport = new Udpport();
		try
		{

			m_udpport.addUdpportEventListener(new UdpportListener());
		}
		catch (TooManyListenersException ex)
		{
			if (log.isErrorEnabled())
				log.error(RVThrowable.stackTraceToString(ex));
		}
	}
/**
 * This method binds the <code>jipp</code> attached to a specified port
 * @param localPort
 * the local port of the <code>jipp</code>
 * @param localHost
 * the local address of the <code>jipp</code>
 * @param maxPacketSize
 * not used
 * @param inBufferSize
 * not used
 * @param outBufferSize
 * not used
 * @return
 * an empty <code>String</code> in case of success other wise it return the
 * exception message.
 */
	public String bind(int localPort
		,String localHost
		,int maxPacketSize
		,int inBufferSize
		,int outBufferSize)
	{
		String message = "";

		try
		{
			// Deactivates the port first so that new local settings take effect on reactivation;
			// both lists are cleared so no datagrams from the old binding remain.
			m_udpport.setActive(false);
			m_document.clear();
			m_pendingDocument.clear();
			// A negative port or a null host leaves the current setting unchanged.
			if (localPort >= 0)
				m_udpport.setLocalPort(localPort);
			if (localHost != null)
				m_udpport.setLocalHost(localHost);
			m_udpport.setActive(true);
		}
		catch (Exception ex)
		{
			message = ex.getMessage();
		}
		return message;
	}
	/**
	 * This function tries to deactivate the UDP object.
	 * @return an empty message if no error occured otherwise it returns the error 				description.
	 */
	public String unbind()
	{
		String message = "";
	
		try
		{
			m_udpport.setActive(false);
		}
		catch (IPWorksException ex)
		{
			message = ex.getMessage();
		}
		return message;
	}
	
	/**
	 * This method sends data to the specified address.
	 * @param host
	 * the host address to send to
	 * @param port
	 * the port to send to
	 * @param dataToSend
	 * the data to send
	 * @return
	 * an empty <code>String</code> in case of success, 
	 * otherwise returns the message exception.
	 */
	
	public String send(String host,int port,String dataToSend)
	{
		String message = "";
		try
		{
			if (!m_udpport.isActive())
			{
				message = "Not bound";
			}
			else
			{
				m_udpport.setRemoteHost(host);
				m_udpport.setRemotePort(port);
				// Datagrams not yet read are discarded so the next receive only sees replies to
				// this send; under the lock dataIn appends with.
				synchronized (m_randevo)
				{
					m_pendingDocument.clear();
				}
				m_udpport.setDataToSend(dataToSend.getBytes());
			}
		}
		catch (Exception ex)
		{
			message = ex.getMessage();	
		}
		return message;
	}
	
	/**
	 * Thos method receiving data.
	 * @return An empty string in case of success , or the exception message.
	 */
	public String receive()
	{
		String message = "";

	    try 
	    {
            m_document.clear();

            m_recieveTerminationReason = "";
            synchronized(m_randevo)
            {
            	// Datagrams that arrived before this call are checked first, since their notify
            	// has already happened.
            	if (!checkFinishRead())
            	{
            		if (isValidTimeOut())
            		{
            			boolean finish = false;
            			// The remaining time shrinks by the measured elapsed time on each wakeup;
            			// e.g. 2000 ms, woken after 500 ms, waits again for 1500 ms.
            			long timeOut = m_timeOut;
            			long before;
            			while (!finish && timeOut > 0)
            			{
            				before = System.currentTimeMillis();
            				m_randevo.wait(timeOut);
            				timeOut -= System.currentTimeMillis() - before;
            				finish = checkFinishRead();
            			}
            			if (!finish)
            			{
            				// On timeout the pending list itself becomes the document and a new
            				// list replaces it, so partial data is handed over with no copying.
            				m_document = m_pendingDocument;
            				m_pendingDocument = new LinkedList();
            			}
            		}
            		else if (isValidNumberOfPackets())
            		{
            			// A packet count with no positive timeout waits with no limit until enough
            			// datagrams arrive.
            			while (!checkFinishRead())
            			{
            				m_randevo.wait();
            			}
            		}
            	}
            	m_recieveTerminationReason = getReceiveTerminationReason();
               m_documentSize = calcDocumentSize();
            }
	    }
	   catch (Exception ex)
	   {
	      message = ex.getMessage();
	   }
	   return message;
	}
	
	
	
	public static class DataInfo
	{
		public String datagram;
		public String address;
		public int port;
	}

	
	public String setLocalHost(String hostName)
	{
		try 
		{
			m_udpport.setLocalHost(hostName);
		} 
		catch(Exception e) 
		{
			if (log.isErrorEnabled())
					log.error(RVThrowable.stackTraceToString(e));
			return e.getMessage();
		}
		return "";
	}	


	public String getLocalHost() 
	{
		String hostName = null;
		 try 
		 {
		 	hostName  = m_udpport.getLocalHost();
		 } 
		 catch(Exception e) 
		 {
		 	if (log.isErrorEnabled())
		 			log.error(RVThrowable.stackTraceToString(e));
		 	return e.getMessage();
		 	}
		 return hostName;
	}


	public String getReceiveTerminationReason()
	{
	   String message = "";

		 if (m_document.size() > 0)
		 {
		 	if (isValidNumberOfPackets())
		    {
		    	if (m_document.size() == m_numberOfPackets)
	        message = "Number of packets reached";
	    }
	  }

	  if (message.length() == 0)
	  {
	     message = "TimeOut";
	  }

	  return message;
	}

  private boolean isValidTimeOut()
  {
   return m_timeOut > 0;
  }

  private boolean isValidNumberOfPackets()
  {
  	return m_numberOfPackets > 0;
  }

  private boolean checkFinishRead()
  {
      LinkedList document = new LinkedList();
      boolean isValidNumberOfPackets = isValidNumberOfPackets();
      boolean isVallidTimeOut = isValidTimeOut();
     
       
      // Exactly m_numberOfPackets datagrams are taken from the front; any extra datagrams stay
      // pending for the next receive. With 3 requested and 5 pending, 3 are returned and 2 remain.
      if (isValidNumberOfPackets && m_pendingDocument.size() >= m_numberOfPackets)
      {
      	for (int i = 0; i < m_numberOfPackets; i++)
      	{
            document.add(m_pendingDocument.get(i));
      	}
      }
    
     // With neither a packet count nor a timeout every pending datagram is taken, so receive
     // returns at once.
     if (!isValidNumberOfPackets && !isVallidTimeOut)
     {
      document = new LinkedList(Arrays.asList(m_pendingDocument.toArray()));
     }

     // An empty result counts as not finished, so with no limits and nothing pending receive
     // reports "TimeOut" with an empty list.
     if (document.size() > 0)
     {
            m_document = document;
            for (int i = 0; i < document.size(); i++)
            {
            	m_pendingDocument.removeFirst();
            }
     		    return true;
     }
     return false;
 }

 private int calcDocumentSize()
 {
    int size = 0;
  
    for (int i = 0; i < m_document.size(); i++)
    {
    	// Size is the sum of the datagram string lengths in characters, not bytes; e.g. datagrams
    	// "ab" and "cde" give 5.
    	size += ((DataInfo)m_document.get(i)).datagram.length();
    }
  
    return size;
 }

  private void setMaxPacketSize(int maxPacketSize) throws Exception
  {
  }

  class UdpportListener implements UdpportEventListener
  {
    public void readyToSend(UdpportReadyToSendEvent ready){}
    public void error(UdpportErrorEvent error){}

    public void dataIn(UdpportDataInEvent dataIn)
    {
        // Appends under the lock receive waits on, then wakes it to recheck the packet count.
        synchronized (m_randevo)
        {
            DataInfo info = new DataInfo();

            info.address = dataIn.sourceAddress;
            info.datagram = new String(dataIn.datagram);
            info.port = dataIn.sourcePort;
            m_pendingDocument.add(info);
            m_randevo.notify();
        }
    }
  }
  
  @Override
  public void finalize() throws Throwable
  {
  	 	// Releases the port if the object is collected while still bound.
  	 	if (m_udpport.isActive())
  	 	{
  	 		m_udpport.setActive(false);
  	 	}
  	 	super.finalize();
  }
}
