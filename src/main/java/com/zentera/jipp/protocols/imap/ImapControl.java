/*
 * Wraps an IPWorks Imap component so that each mailbox or message operation returns an error
 * string ("" on success, the exception's message otherwise) and records traffic metrics. Each
 * operation method first calls clearMetrics and SetStartTime and then drives the component. The
 * component's events go to the inner NotifyMe listener, which fills the public counters, text and
 * lists that callers read afterwards. When m_nSpeed is positive, NotifyMe also throttles: after
 * data-bearing events it sleeps so the data takes as long as it would at that bit rate, using
 * tStart and tFinish shared with the outer class.
 */
package com.zentera.jipp.protocols.imap;

import com.zentera.util.rvexception.RVThrowable;

import ipworks.IPWorksException;
import ipworks.Imap;
import ipworks.ImapConnectionStatusEvent;
import ipworks.ImapEndTransferEvent;
import ipworks.ImapErrorEvent;
import ipworks.ImapEventListener;
import ipworks.ImapMailboxACLEvent;
import ipworks.ImapMailboxListEvent;
import ipworks.ImapMessageInfoEvent;
import ipworks.ImapMessagePartEvent;
import ipworks.ImapPITrailEvent;
import ipworks.ImapStartTransferEvent;
import ipworks.ImapTransferEvent;

import java.util.LinkedList;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImapControl
{
  /**
   * Sum of bytesTransferred from transfer events since the last clearMetrics; m_nDataCount counts
   * those events.
   */
  public int m_nDataSize = 0;
  /**
   * Total characters of PITrail messages whose direction is not 2; m_nCommandCount counts them,
   * and m_nResponseCount counts direction-1 lines of three or more characters.
   */
  public int m_nCommandSize = 0;
  public int m_nDataCount = 0;
  public int m_nCommandCount = 0;
  public int m_nResponseCount = 0;
  /**
   * Every counted PITrail message, each followed by " | ".
   */
  public String m_sText = "";
  public String m_sCommandResponse = "";
  public String m_sDataText = "";
  /**
   * Message ids added by messageInfo events; Retrieve walks this list after fetchMessageInfo fills
   * it.
   */
  public LinkedList<String> m_messageSet = new LinkedList<String>();
  public LinkedList<String> m_mailboxesSet = new LinkedList<String>();
  /**
   * One entry per message that Retrieve fetched: its headers followed by its text.
   */
  public LinkedList<String> m_wlSource = new LinkedList<String>();
  public Imap m_imap = new Imap();
  /**
   * Target line speed in bits per second; zero or a negative value turns throttling off.
   */
  public long m_nSpeed = 0;
  
	public NotifyMe m_Notifier;
	/**
	 * tStart marks the start of the current throttling interval and tFinish the time of the latest
	 * event; NotifyMe both reads and updates them.
	 */
	private long tStart = 0;
	private long tFinish = 0; 
	private Log log = LogFactory.getLog (this.getClass());
	
  public ImapControl()
  {
    m_Notifier = new NotifyMe();
    // Registering the listener is what routes the component's events into the metrics; if the
    // component refuses it, the error is logged and construction fails with a RuntimeException.
    try {
    	m_imap.addImapEventListener(m_Notifier);
    } catch (TooManyListenersException e) {
    	if (log.isErrorEnabled())
    		log.error( RVThrowable.stackTraceToString(e));
    	throw new RuntimeException(e.getMessage());
    }
  }
  
  public void SetStartTime()
  {
    this.tStart = System.currentTimeMillis();
  }
  
  /**
   * A negative port, null user or null password leaves the component's current setting unchanged.
   * On failure the connection is torn down, any error from that is ignored, and the first
   * exception's message is returned; an exception with no message yields null instead of "".
   */
  public String Connect( String sServer, int nPort, String sUser, String sPassword ) 
  {
    String sError = "";
    try {
      clearMetrics();
      m_imap.setMailServer(sServer);
      if (nPort >= 0)
    	  m_imap.setMailPort(nPort);
			if (sUser!=null)
      	m_imap.setUser(sUser);
			if (sPassword!=null)
      	m_imap.setPassword(sPassword);
      // The start time is set right before connect, so throttling is measured from the connection
      // attempt and not from property setup.
      SetStartTime();
      m_imap.connect();
    } catch(Exception e) {
      sError = e.getMessage();
      try {
        m_imap.disconnect();
      } catch(Exception e2) { }
    }
    
    return sError;
  }
  
  public String Disconnect()
  {
    String sError = "";
    try {
      clearMetrics();
      SetStartTime();
      m_imap.disconnect();
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
  
  public String CreateMailbox(String sMailboxName) 
  {
  	String sError = "";
  	try {
      clearMetrics();
      m_imap.setMailbox( sMailboxName );
      SetStartTime();
      m_imap.createMailbox();
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
    
  public String DeleteMailbox(String sMailboxName)
  {
    String sError = "";
    try {
      clearMetrics();
      m_imap.setMailbox(sMailboxName);
      SetStartTime();
      m_imap.deleteMailbox();
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
  
  public String RenameMailbox(String sOldMailboxName, String sNewMailboxName) 
  {
    String sError = "";
    try {
      clearMetrics();
      m_imap.setMailbox(sOldMailboxName);
      SetStartTime();
      m_imap.renameMailbox(sNewMailboxName);
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
    
  public String SubscribeMailbox(String sMailboxName) 
  {
    String sError = "";
    try {
      clearMetrics();
      m_imap.setMailbox(sMailboxName);
      SetStartTime();
      m_imap.subscribeMailbox();
    } catch(Exception e) {
      sError = e.getMessage();
    }
    return sError;
  }
    
  public String UnsubscribeMailbox(String sMailboxName) 
  {
    String sError = "";
    try {
      clearMetrics();
      m_imap.setMailbox( sMailboxName );
      SetStartTime();
      m_imap.unsubscribeMailbox();
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
  
  public String ListMailboxes() 
  {
    String sError = "";
    try {
      clearMetrics();
      // "*" is the IMAP wildcard, so the listing covers mailboxes at any depth; the names arrive
      // through mailboxList events into m_mailboxesSet.
      m_imap.setMailbox("*");
      SetStartTime();
      m_imap.listMailboxes();
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
  
  public String ListSubscribedMailboxes() 
  {
    String sError = "";
    try {
      clearMetrics();
      m_imap.setMailbox( "*" );
      SetStartTime();
      m_imap.listSubscribedMailboxes();
    } catch(Exception e) {
      sError = e.getMessage();
    }
    return sError;
  }
  
  /**
   * Selecting the mailbox is the whole operation; no count is read or returned here.
   */
  public String GetMessageCount(String sMailbox)
  {
    String sError = "";
    try {
      clearMetrics();
      m_imap.setMailbox(sMailbox);
      SetStartTime();
      m_imap.selectMailbox();
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
  
  public String Search(String sMailbox, String sSearchCriteria)
  {
    String sError = "";
    try {
      clearMetrics();
      m_imap.setMailbox(sMailbox);
      SetStartTime();
      m_imap.selectMailbox();
      m_imap.setSearchCriteria( sSearchCriteria );
      // The timer is restarted after the select, so the search's events are throttled from the
      // search's own start.
      SetStartTime();
      m_imap.searchMailbox();
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
  
  public String Delete(String sMailbox, String sMessageNumber) {
    String sError = "";
    try {
      clearMetrics();
      m_imap.setMailbox(sMailbox);
      SetStartTime();
      m_imap.selectMailbox();
      m_imap.setMessageSet(sMessageNumber);
      SetStartTime();
      // The set is flagged \Deleted and then expunged; in IMAP, expunge permanently removes
      // flagged messages from the selected mailbox.
      m_imap.setMessageFlags("\\Deleted");
      m_imap.deleteFromMailbox();
      SetStartTime();
      m_imap.expungeMailbox();
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
  
  public String Retrieve(String sMailbox, String sMessageNumber)
  {
    String sError = "";
    try {
      clearMetrics();
      m_imap.setMailbox(sMailbox);
      m_imap.selectMailbox();
      m_imap.setMessageSet(sMessageNumber);
      SetStartTime();
      // fetchMessageInfo fires messageInfo events that add ids to m_messageSet, and the loop below
      // reads the ids those events added.
      m_imap.fetchMessageInfo();
      for (int i = 0; i < m_messageSet.size(); ++i) {
        // Each id becomes the message set on its own, so the headers and text of one message are
        // fetched and joined into one m_wlSource entry.
        m_imap.setMessageSet(m_messageSet.get(i));
        SetStartTime();
        m_imap.fetchMessageHeaders();
        m_imap.fetchMessageText();
        m_wlSource.add(m_imap.getMessageHeaders() + m_imap.getMessageText());
      }
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
  
  public String SendCommand(String sCommand) {
    String sError = "";
    try {
      clearMetrics();
      SetStartTime();
      // Hands the raw command to the component through setCommand; its traffic is recorded by
      // PITrail into m_sText and m_sCommandResponse.
      m_imap.setCommand( sCommand );
    } catch(Exception e) {
      sError = e.getMessage();
    }
    
    return sError;
  }
   
  public class NotifyMe implements ImapEventListener
  {
  	
    public void transfer(ImapTransferEvent evt) 
    {
    	// Marks when this chunk arrived, so LineSpeedDelay can compare the time already spent with
    	// the time the bytes should take.
    	tFinish = System.currentTimeMillis();
    	m_nDataSize += evt.bytesTransferred;
    	m_nDataCount++;
    	LineSpeedDelay(evt.bytesTransferred);
    }
    
    public void PITrail(ImapPITrailEvent evt) 
    {
      // Messages with direction 2 are neither timed nor counted; all others add to m_sText and the
      // command totals.
      if( evt.direction != 2 ) {
        tFinish = System.currentTimeMillis();
      	int nLen = evt.message.length();
        m_sText += evt.message;
        m_nCommandSize += nLen;
        m_sText += " | ";
        m_nCommandCount++;
      	LineSpeedDelay(nLen);
      }
      // A line shorter than three characters (the closing ")" of a multi-line fetch response)
      // is not a response of its own and is left out.
      if( evt.direction == 1 && evt.message.length() >= 3 ) {
        // For the lines "* OK ready" and "a1 OK done", the result is "* O|a1 ".
        if( m_sCommandResponse.length() > 0 )
          m_sCommandResponse += "|";
        // Keeps only the first three characters of each response line, joined with "|".
        m_sCommandResponse += evt.message.substring(0, 3);
        ++m_nResponseCount;
      }
    }
    
    public void startTransfer(ImapStartTransferEvent evt) 
    {
      // Each transfer restarts the throttling interval, so its bytes are timed from this point.
      tStart = System.currentTimeMillis();
    }
    
    public void endTransfer(ImapEndTransferEvent evt) 
    {
    	
    }
    
    public void error(ImapErrorEvent evt) 
    {
    }
    
	public void mailboxList(ImapMailboxListEvent evt) 
	{
      tFinish = System.currentTimeMillis();
      // Fired once per mailbox during listMailboxes or listSubscribedMailboxes; the throttle is
      // based on the length of the name.
      m_mailboxesSet.add( evt.mailbox );
      LineSpeedDelay( evt.mailbox.length());
	}
	    
    public void messageInfo(ImapMessageInfoEvent evt) 
    {
      tFinish = System.currentTimeMillis();
      m_messageSet.add( evt.messageId );
      // Throttles by the lengths of the subject, date and sender strings, not by the size of the
      // whole message.
      LineSpeedDelay( evt.subject.length() + evt.messageDate.length() + evt.from.length());
    }
    
    public void messagePart(ImapMessagePartEvent evt) {
      tFinish = System.currentTimeMillis();
      LineSpeedDelay( evt.contentEncoding.length() + evt.contentType.length() + evt.parameters.length());
    }
    
    // Sleeps so that nLength bytes take as long as they would at m_nSpeed bits per second
    void LineSpeedDelay( long nLength )
    {
      if( m_nSpeed <= 0 )
        return;
      // Example: m_nSpeed 8000 and nLength 100 give 100*8*1000/8000 = 100 ms; if tFinish is 30 ms
      // after tStart, the thread sleeps 70 ms. Integer division means a 1-byte event at 9600 bps
      // adds 0 ms.
      long nTarget = tStart + nLength * 8 * 1000 / m_nSpeed;
      if( nTarget > tFinish )
      {
        // When woken early, the interrupt flag is restored so the caller can still see it.
        try { Thread.sleep( nTarget - tFinish ); }
        catch(InterruptedException e) { Thread.currentThread().interrupt(); }
      }
      // The next interval starts after the sleep, so each event's budget is measured from the end
      // of the previous delay.
      tStart = System.currentTimeMillis();
    }
  
  	public void connectionStatus(ImapConnectionStatusEvent arg0) 
  	{
  		log.info("IMAP: connectionStatus() event = "+arg0.description);
  	}

	public void mailboxACL(ImapMailboxACLEvent arg0) 
	{
		log.info("IMAP: mailboxACL() event = "+arg0);
	}


  }
  
  /**
   * Empties every counter, text and list the listener fills, so each operation's metrics describe
   * only that operation.
   */
  private void clearMetrics()
  {
	    m_nDataSize = 0;
	    m_nCommandSize = 0;
	    m_nDataCount = 0;
	    m_nCommandCount = 0;
	    m_nResponseCount = 0;
	    m_sText = "";
	    m_sCommandResponse = "";
	    m_sDataText = "";
	    m_messageSet.clear();
	    m_wlSource.clear();
	    m_mailboxesSet.clear();  	
  }
  /**
   * Sets the local host name.
   */		
  public String setLocalHost(String host)
  {
	try
	{
		m_imap.setLocalHost(host);
        // Metrics are cleared only once the component has accepted the host; a failure is logged
        // and its message returned.
        clearMetrics();
        SetStartTime();
	}
	catch (Exception e)
	{
		if (log.isErrorEnabled()) log.error(RVThrowable.stackTraceToString(e));
		return e.getMessage();
	}	
	return "";
  }
	
  /**
   * Gets the local host name.
   */
  public String getLocalHost()
  {
	String res = null;
	try
	{
		// On failure the exception's message is returned in place of the host, so a caller cannot
		// tell the two apart by type.
		res = m_imap.getLocalHost();
	}
	catch (Exception e)
	{
		if (log.isErrorEnabled()) log.error(RVThrowable.stackTraceToString(e));
		return e.getMessage();
	}	
  	return res;
  }
  public void setFirewallData(byte[] FireWallData) { log.warn("IMAP setFirewallData()"); }
  /**
   * Component errors are rethrown unchecked, so these setters fail loudly, unlike the getters
   * below.
   */
  public void setFirewallHost(String FireWallHost) { try{m_imap.setFirewallHost(FireWallHost);}catch(IPWorksException e){throw new RuntimeException(e.getMessage());} }
  public void setFirewallPassword(String FireWallPass) { try{m_imap.setFirewallPassword(FireWallPass);}catch(IPWorksException e){throw new RuntimeException(e.getMessage());} }
  public void setFirewallPort(int FireWallPort) { try{m_imap.setFirewallPort(FireWallPort);}catch(IPWorksException e){throw new RuntimeException(e.getMessage());} }
  public void setFirewallType(int FireWallType) { try{m_imap.setFirewallType(FireWallType);}catch(IPWorksException e){throw new RuntimeException(e.getMessage());} }
  public void setFirewallUser(String FirewallUser) { try{m_imap.setFirewallUser(FirewallUser);}catch(IPWorksException e){throw new RuntimeException(e.getMessage());} }
  
  public byte[] getFirewallData() { byte[] retVal=null;  return retVal; }
  /**
   * The getters swallow component errors and return null, or -1 for numbers, instead.
   */
  public String getFirewallHost() { String retVal = null; try{retVal=m_imap.getFirewallHost();}catch(Exception e){} return retVal; }
  public String getFirewallPassword() { String retVal = null; try{retVal=m_imap.getFirewallPassword();}catch(Exception e){} return retVal; }
  public int getFirewallPort() { int retVal = -1; try{retVal=m_imap.getFirewallPort();}catch(Exception e){} return retVal; }
  public int getFirewallType() { int retVal = -1; try{retVal=m_imap.getFirewallType();}catch(Exception e){} return retVal; }
  public String getFirewallUser() { String retVal = null;try{retVal=m_imap.getFirewallUser();}catch(Exception e){} return retVal; }

}
