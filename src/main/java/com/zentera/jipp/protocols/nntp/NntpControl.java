/*
 * Wraps an IPWorks Nntp component and registers itself as its event listener, so every server
 * event lands in this object's public fields. Most command methods first call ClearMetrics, then
 * SetStartTime, then drive the component, and return "" on success or the exception's message on
 * failure. During a command the events add up byte counts, protocol text and response codes, and
 * store group-list and overview events in m_data and article headers in m_headers; the caller
 * reads these fields after the command returns. tStart and tFinish are shared between
 * SetStartTime, the event handlers and LineSpeedDelay, which sleeps so that data seems to arrive
 * at m_nSpeed bits per second. main runs connect, post, count, list, fetch, decode and disconnect
 * in that order.
 */
package com.zentera.jipp.protocols.nntp;

import com.zentera.jipp.util.PopHeadersContainer;
import com.zentera.jipp.util.Utilities;

import ipworks.IPWorksException;
import ipworks.Nntp;
import ipworks.NntpConnectionStatusEvent;
import ipworks.NntpEndTransferEvent;
import ipworks.NntpErrorEvent;
import ipworks.NntpEventListener;
import ipworks.NntpGroupListEvent;
import ipworks.NntpGroupOverviewEvent;
import ipworks.NntpGroupSearchEvent;
import ipworks.NntpHeaderEvent;
import ipworks.NntpPITrailEvent;
import ipworks.NntpStartTransferEvent;
import ipworks.NntpTransferEvent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is an internal implementation of the Nntp protocol control.
 *
 * It collects the metrics delivered by the IPWorks Nntp events.
 *
 * NntpControl also provide an emulation of a chosen LineSpeed.
 *
 */
public class NntpControl implements NntpEventListener
{

	//Buffer Metrics for Protocol control.
	public int m_nDataSize = 0;
	/**
	 * Sum of the lengths of the PITrail messages whose direction is not 2.
	 */
	public int m_nCommandSize = 0;

	/**
	 * Number of transfer events since the last ClearMetrics.
	 */
	public int m_nDataCount = 0;
	public int m_nCommandCount = 0;

	/**
	 * Counts only PITrail events with direction 1.
	 */
	public int m_nResponseCount = 0;

	/**
	 * Each counted PITrail message followed by " | ", so the text always ends with that separator,
	 * e.g. "GROUP misc | 211 ... | ".
	 */
	public String m_sText = "";
	/**
	 * First three characters of each direction-1 message, joined by "|", e.g. "200|211".
	 */
	public String m_sCommandResponse = "";

	/**
	 * Every transferred line, each followed by CRLF.
	 */
	public String m_sDataText ="";

	//Simulated LineSpeed.
	public long m_nSpeed = 0; //don't use line speed

	public String m_sLastError = "";

	/**
	 * Holds NntpGroupListEvent and NntpGroupOverviewEvent objects in arrival order; ClearMetrics
	 * swaps in a new list, so a reference taken earlier keeps the old entries.
	 */
	public LinkedList m_data = new LinkedList();

	/**
	 * One HeaderContainer per header field; unlike m_data it is cleared in place.
	 */
	public LinkedList m_headers = new LinkedList();


	//Control Event Handelrs, only used for LineSpeed emulation.
	private long tStart = 0;
	/**
	 * Arrival time of the latest event; LineSpeedDelay measures the elapsed time from tStart to
	 * this value.
	 */
	private long tFinish = 0;

	//logger
	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * Public so callers can read results straight from the component, as main does with
	 * getArticleCount.
	 */
	public Nntp m_nntp= new Nntp();

	/*
	 * Registers this control as the listener for the events of the
	 * nntp talker.
	*/
	public NntpControl(){

		super();

		try {
			// The checked TooManyListenersException is rethrown unchecked, so construction fails
			// outright if the listener cannot be registered.
			m_nntp.addNntpEventListener(this);
		} catch (TooManyListenersException ex) {
			throw new RuntimeException(ex.getMessage());
		}

	}

	////// IPWorks nntp events //////////////////////////////////////



	public void transfer(NntpTransferEvent event) {

		// Stamped before the delay so the sleep counts only the time not already spent receiving
		// this line.
		tFinish = System.currentTimeMillis();

		m_nDataSize += event.bytesTransferred;
		m_nDataCount++; //Event Counter - statistic use only

		LineSpeedDelay(event.bytesTransferred);

		// An empty line is kept as a blank CRLF in m_sDataText, as MIME separator lines need.
		m_sDataText = (new StringBuffer(m_sDataText)).append((new String(event.text)))
						.append("\r\n").toString();
	}
  public void PITrail(NntpPITrailEvent event) {

		// Messages with direction 2 are left out of the text and command counts; all others are
		// counted.
		if( event.direction != 2)
			{

			tFinish = System.currentTimeMillis();

			int size = event.message.length();
			m_sText += event.message;

			m_nCommandSize += size;

			m_sText += " | ";

			m_nCommandCount++; //Event Counter, statistics only - nothing else.

			LineSpeedDelay(size);
			}


		if( event.direction == 1 ) //a response
			{
			// The separator goes only between codes, so the first code has no leading "|".
			if(m_sCommandResponse.length() > 0 )
				m_sCommandResponse += "|";

			// Takes the first three characters as the response code; a message shorter than three
			// characters makes substring throw.
			m_sCommandResponse += event.message.substring(0,3);

			m_nResponseCount++;
			}
	}
	public void startTransfer(NntpStartTransferEvent event) {
		// Restarts the delay clock at the start of each transfer.
		tStart = System.currentTimeMillis();

	}

	public void endTransfer(NntpEndTransferEvent event) {}
  public void error(NntpErrorEvent event) {

  }

	public void groupList(NntpGroupListEvent event) {
		tFinish = System.currentTimeMillis();

		m_data.add(event);

		// Only the group name's length counts toward the emulated transfer size.
		LineSpeedDelay(event.group.length());
	}
  public void groupOverview(NntpGroupOverviewEvent event) {
		tFinish = System.currentTimeMillis();

		m_data.add(event);

		// The emulated size is the sum of these three field lengths; other overview fields are not
		// counted.
		LineSpeedDelay(event.otherHeaders.length() + event.references.length() + event.subject.length() );
	}
  public void header(NntpHeaderEvent event) {
		tFinish = System.currentTimeMillis();

		//two options here, either we got a new header or it is a continuation
		//of an old one
		HeaderContainer header;

		// An empty field name marks a folded continuation line of the previous header.
		if ( ! "".equals(event.field) )
			{//new header
			if(log.isDebugEnabled())
						log.debug("header: recieved key = " + event.field);
			if(log.isDebugEnabled())
						log.debug("header: recieved value = " + event.value);

			header = new HeaderContainer();
			header.key = event.field;

			// Each line is kept separately, so a folded header keeps its lines in order.
			header.values.add(event.value);

			m_headers.add(header);
			}
		else
			{//a continuation
			if(log.isDebugEnabled())
					log.debug("header: recieved continuation = " + event.value);

			// getLast throws if a continuation arrives before any header has been stored.
			header = (HeaderContainer) m_headers.getLast();

			header.values.add(event.value);
			}

		// The delay is based on the value's length only, not the field name's.
		LineSpeedDelay(event.value.length());
	}


	public void groupSearch(NntpGroupSearchEvent e) {
	}
	public void connectionStatus(NntpConnectionStatusEvent event) {
		log.info("NNTP connectionStatus event = " + event.description);
	}


	////////// Used to simulate any desired line speed  ////////////////

	public void SetStartTime() {
		tStart = System.currentTimeMillis();
	}

	//For LineSpeed Emulation
	void LineSpeedDelay(long size) {

		// m_nSpeed is in bits per second; zero or a negative value turns the emulation off.
		// Example: 1000 bytes at 8000 gives 1000*8*1000/8000 = 1000 ms; if the event came 300 ms
		// after tStart, the thread sleeps 700 ms.
		if( m_nSpeed > 0)	//Any desired line speed
			{
			long tTarget = tStart + size  * 8 * 1000 / m_nSpeed; //(1000==millisecond)

			if( tTarget > tFinish)
				try{ Thread.sleep(tTarget - tFinish); } catch(InterruptedException e) { Thread.currentThread().interrupt(); }

			// Each event is timed from the end of the previous one, so delays do not add up across
			// events.
			tStart = System.currentTimeMillis(); //Adjust start to end previous operation.
			}

	}

	//////////	INTERNAL METHODS -> User Commands  ////////////////

	private void ClearMetrics()
	{
			//Reset Metrics Fields,
			//the Metrics are only valid after a call successfuly went through.

			//Buffer Metrics for Protocol control.
			m_nDataSize = 0;
			m_nCommandSize = 0;

			m_nDataCount = 0;
			m_nCommandCount = 0;

			m_nResponseCount = 0;

			//text responses.
			m_sText = "";
			m_sCommandResponse = "";
			m_sDataText = "";

			//Control errors
			m_sLastError = "";

    	//received group list / overview events
  		m_data = new LinkedList();
  		// m_headers is cleared in place while m_data gets a new list, so old HeaderContainer
  		// references see an empty list.
  		m_headers.clear();

	}

	//////////	INTERNAL -> Private User Commands  ////////////////

	///   CONNECT returns "" if sucessfully

	public String Connect(String host, int port, String username, String password)
	{
		try
		{
			// Credentials are set only when given, so a null keeps whatever the component already
			// holds.
			ClearMetrics();

			m_nntp.setNewsServer(host);
			m_nntp.setNewsPort(port);

			if( username!=null)
				m_nntp.setUser(username);
			if( password!=null)
				m_nntp.setPassword(password);

			SetStartTime();
			m_nntp.connect();

			return ""; //Success
		}
		catch(Exception e)
		{
			// Closes any half-open connection; a failure here is ignored so the original error is
			// the one returned.
			try{ m_nntp.disconnect(); } catch(Exception e2){}

			return e.getMessage();
		}
	}

	///   DISCONNECT returns "" if sucessfully

	public String Disconnect()
	{
		try
		{
			// Metrics are cleared before disconnecting, so the events of the disconnect are what
			// remain afterwards.
			ClearMetrics();

			SetStartTime();
			m_nntp.disconnect();

			return ""; //Success
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
	}

	///   ListGroups - returns "" if sucessfully

	public String ListGroups(String startDate)
	{
		try
		{
			ClearMetrics();

			// A start date lists only the groups created since then; null lists every group.
			// Either way, groupList events fill m_data.
			if(startDate != null)
				{
				m_nntp.setCheckDate(startDate);
				SetStartTime();
				m_nntp.listNewGroups();
				}
			else
				{
				SetStartTime();
				m_nntp.listGroups();
				}

			return ""; //Success
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
	}

	///   GroupOverview - returns "" if sucessfully

	public String GroupOverview(String range, String group)
	{
		try
		{
			ClearMetrics();

			m_nntp.setCurrentGroup(group);

			// A null range falls back to "-".
			if(range != null)
				m_nntp.setOverviewRange(range);
			else
				m_nntp.setOverviewRange("-");

			SetStartTime();
			m_nntp.groupOverview();

			return ""; //Success
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
	}

	/**
	 * The fetched article's header events fill m_headers and its transfer events fill m_sDataText.
	 */
	public String GetArticle(String messageNumber, String group)
	{
		try
		{
			ClearMetrics();

			m_nntp.setCurrentGroup(group);

			m_nntp.setCurrentArticle(messageNumber);


			SetStartTime();
			m_nntp.fetchArticle();

			return ""; //Success
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
	}

	public String PostArticle(String mimeMessage,int maxHeaderLength, String[] headers )
	{
		try
		{
				ClearMetrics();

			// Clears the header values of any earlier post so they do not carry over into this
			// article.
			m_nntp.resetHeaders();

			//set the news groups
			m_nntp.setNewsgroups(headers[0]);

      // Indexes 1 to 5 are from, reply-to, subject, organization and references; a null entry
      // leaves that header unset. The array must have at least six entries.
      if( headers[1]!=null)
				m_nntp.setArticleFrom(headers[1]);
      if( headers[2]!=null)
				m_nntp.setArticleReplyTo(headers[2]);
      if( headers[3]!=null)
				m_nntp.setArticleSubject(headers[3]);

			if( headers[4]!=null)
				m_nntp.setOrganization(headers[4]);
			if( headers[5]!=null)
				m_nntp.setArticleReferences(headers[5]);

			//extra headers is a string consisting of headers separated by CRLFs.
			String extraHeaders = Utilities.MIME_HEADER;

			// The extra headers are always Utilities.MIME_HEADER, whatever the caller passes.
			m_nntp.setOtherHeaders(extraHeaders);

      m_nntp.setArticleText(mimeMessage);
      	SetStartTime();

			m_nntp.postArticle();

			return ""; //Success
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
	}

	/**
	 * Only selects the group; the caller then reads the count from m_nntp, as main does.
	 */
	public String GetArticleCount(String group)
	{
		try
		{
				ClearMetrics();

			m_nntp.setCurrentGroup(group);

			return ""; //Success
		}
		catch(Exception e)
		{
			return e.getMessage();
		}

	}

	///   SendCommand returns "" if sucessfully

	public String SendCommand(String command)
	{
			try
		{
			ClearMetrics();

             	SetStartTime();
			// Hands the raw command string to the component; responses arrive through PITrail.
			m_nntp.setCommand(command);

			return ""; //Success
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
	}


  public String setLocalHost(String hostName)
  {
      try
   {
      // The local host is set before the metrics are cleared, so a failure leaves the earlier
      // metrics in place.
      m_nntp.setLocalHost(hostName);

     				ClearMetrics();

     				SetStartTime();
      return ""; //Success
   }
   catch(Exception e)
   {
      return e.getMessage();
   }
  }

  /**
   * On failure the exception message is returned in place of a host name.
   */
  public String getLocalHost()
  {
    String hostName = null;
    try
    {
      hostName = m_nntp.getLocalHost();

      return hostName;
   }
   catch(Exception e)
   {
      return e.getMessage();
   }
  }

  /**
   * A non-static inner class, so it can only be created through an NntpControl instance, as
   * header() does.
   */
  public class HeaderContainer
  {
  	//attributes
  	public String key;
   	public LinkedList values;

   	/**
   	 * constructor
   	 */
   	public HeaderContainer()
   		{
   		key = "";
   		values = new LinkedList();
   		}
   	}

  /**
   * Expects ten arguments in this order; any failed step prints an error and exits with status 1.
   */
  public static void main(String[] args)
  	{
	    //get params
		String mailServer = args[0];
        int port = Integer.parseInt(args[1]);
		String userName = args[2];
		String password = args[3];
		String group = args[4];
		String attachmentFileName = args[5];
		String encodingType = args[6];
		String from = args[7];
		String replyTo = args[8];
		String subject = args[9];

       	NntpControl nntpControl = new NntpControl();

        try
	        {
        	//Connect
			String response = nntpControl.Connect(mailServer, port, userName, password);
			if ( ! response.equals("") )
				{
				System.out.println("ERROR: Connect: " + response );

				// A failed step ends with exit status 1.
				System.exit(1);
				}

			System.out.println("Connected to " + mailServer + " succesfully.");

			// POST article test

			//get mime message
			String[] files = new String[1];
			files[0] = attachmentFileName;
			boolean[] isFile = new boolean []{true};
			int[] encodingTypes = new int[1];
			// The encoding type is parsed as an integer code for Utilities.getMimeMessage.
			encodingTypes[0] = Integer.parseInt(encodingType);


			String mimeMessage = Utilities.getMimeMessage("This is the article text",
									files, isFile, encodingTypes);

			System.out.println("MimeMessage =  " + mimeMessage);

			String[] headers = new String [] { group,
				from,
				replyTo,
				subject,
				"organization",
				"refrences" };

			// The header count goes in as maxHeaderLength.
			response = nntpControl.PostArticle(mimeMessage, headers.length, headers);
			if ( ! response.equals("") )
				{
				System.out.println("ERROR: postArticle: " + response );

				System.exit(1);
				}

				// list newsgroups - get the number of articles in a group

			response = nntpControl.GetArticleCount(group);
			if ( ! response.equals("") )
				{
				System.out.println("ERROR: GetArticleCount: " + response );

				System.exit(1);
				}

			// Reads the count from the group that GetArticleCount selected.
			int articleCount = nntpControl.m_nntp.getArticleCount();

			System.out.println("article count = " + articleCount);

			// list newsgroups

			response = nntpControl.ListGroups(null);
			if(!response.equals(""))
				{
				System.out.println("ERROR: ListGroups: " + response);
				System.exit(1);
				}

			int totalGroups = nntpControl.m_data.size();
			System.out.println("ListGroups: "+ totalGroups + " groups are listed");


			// get an article

			//group is already defined

			NntpGroupListEvent nntpGroupListEvent = null;

			//find the entry that is related to this group
			Iterator i = nntpControl.m_data.iterator();
			// If no entry matches, the variable keeps the last entry visited; with an empty list
			// it stays null.
			while (i.hasNext())
				{
				nntpGroupListEvent = (NntpGroupListEvent) i.next();

				if(nntpGroupListEvent.group.equalsIgnoreCase(group))
					break;
				}

			System.out.println("group " + nntpGroupListEvent.group + " was found");

			int lastArticle = nntpGroupListEvent.lastArticle;

			System.out.println("last article = " + lastArticle);

			response = nntpControl.GetArticle(String.valueOf(lastArticle), group);
			if(!response.equals(""))
				{
				System.out.println("ERROR: GetArticle: " + response);
				System.exit(1);
				}

			System.out.println("article was retrieved");


			// Turns the fetched headers into the array form Utilities.decodeMessage takes,
			// together with the body text.
			PopHeadersContainer[] popHeadersContainer = convertToPopHeadersContainer(nntpControl.m_headers);

			Utilities.decodeMessage(popHeadersContainer, nntpControl.m_sDataText);

			//disconnect
			response = nntpControl.Disconnect();
			if ( ! response.equals("") )
				{
				System.out.println("ERROR: Disconnect: " + response );

				System.exit(1);
				}

			System.out.println("Disconnected from " + mailServer + " succesfully.");

		}
		catch (Exception e)
			{
			e.printStackTrace();
			System.exit(1);
			}
	}

	/**
	 * Builds one PopHeadersContainer per header in list order, with its values copied into an
	 * Object array; an empty list gives an empty array.
	 */
	private static PopHeadersContainer[] convertToPopHeadersContainer(LinkedList headersList)
		{
		int size = headersList.size();

		PopHeadersContainer[] popHeadersArray = new PopHeadersContainer[size];

		HeaderContainer headerContainer = null;

		int i = 0;
		Iterator iter = headersList.iterator();
		while ( iter.hasNext() )
			{
			headerContainer = (HeaderContainer) iter.next();

			popHeadersArray[i] = new PopHeadersContainer();

			popHeadersArray[i].key = headerContainer.key;
			popHeadersArray[i].values = headerContainer.values.toArray();

			i++;
			}

		return popHeadersArray;
		}

	// fire wall support: starts from here
	public void setFirewallData(byte[] firewallData)
		{
		// Only logs a warning; the data is not passed to the component.
		log.warn("NNTP setFirewallData()");
		}

	public void setFirewallHost(String firewallHost)
		{
		try
			{
			// The IPWorksException is rethrown unchecked and keeps only its message; the other
			// firewall setters work the same way.
			m_nntp.setFirewallHost(firewallHost);
			}
      	catch (IPWorksException ex)
      		{
      		throw new RuntimeException(ex.getMessage());
      		}
		}

   public void setFirewallPassword(String firewallPassword)
   	{
	    try
	       {
	       m_nntp.setFirewallPassword(firewallPassword);
	       }
        catch (IPWorksException ex)
        	{
        	throw new RuntimeException(ex.getMessage());
        	}
   	}

	public void setFirewallPort(int firewallPort)
		{
	    try
	       {
	       m_nntp.setFirewallPort(firewallPort);
	       }
        catch (IPWorksException ex)
        	{
        	throw new RuntimeException(ex.getMessage());
        	}
   	}

	public void setFirewallType(int firewallType)
		{
	    try
	       {
	       m_nntp.setFirewallType(firewallType);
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
	       m_nntp.setFirewallUser(firewallUser);
	       }
        catch (IPWorksException ex)
        	{
        	throw new RuntimeException(ex.getMessage());
        	}
		}

	public byte[] getFirewallData()
		{
		// Always returns null.
		byte[] retVal = null;

		return retVal;
		}

	public String getFirewallHost()
		{
		String retVal = null;

        	try
	        	{
		        // Any exception is swallowed and null returned, so null can mean either unset or a
		        // failed read.
		        retVal = m_nntp.getFirewallHost();
		        }
        	catch (java.lang.Exception ex) {}

		return retVal;
		}

	public String getFirewallPassword()
		{
		String retVal = null;

        	try
	         	{
		        retVal = m_nntp.getFirewallPassword();
	         	}
        	catch (java.lang.Exception ex) {}

		return retVal;
		}

	public int getFirewallPort()
		{
		// -1 is returned when the component throws; getFirewallType works the same way.
		int retVal = -1;

        	try
	         	{
		        retVal = m_nntp.getFirewallPort();
	         	}
        	catch (java.lang.Exception ex) {}

		return retVal;
		}

	public int getFirewallType()
		{
		int retVal = -1;

        	try
	         	{
		        retVal = m_nntp.getFirewallType();
	         	}
        	catch (java.lang.Exception ex) {}

		return retVal;
		}

	public String getFirewallUser()
		{
		String retVal = null;

        	try
		        {
		        retVal = m_nntp.getFirewallUser();
		        }
        	catch (java.lang.Exception ex) {}

		return retVal;
		}

	// fire wall  support - ends here

}
