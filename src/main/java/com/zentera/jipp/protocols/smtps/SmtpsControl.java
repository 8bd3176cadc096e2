package com.zentera.jipp.protocols.smtps;

import com.zentera.jipp.util.Utilities;
import com.zentera.util.rvexception.RVThrowable;

import ipworksssl.IPWorksSSLException;
import ipworksssl.Smtps;
import ipworksssl.SmtpsConnectionStatusEvent;
import ipworksssl.SmtpsEndTransferEvent;
import ipworksssl.SmtpsErrorEvent;
import ipworksssl.SmtpsEventListener;
import ipworksssl.SmtpsExpandEvent;
import ipworksssl.SmtpsPITrailEvent;
import ipworksssl.SmtpsSSLServerAuthenticationEvent;
import ipworksssl.SmtpsSSLStatusEvent;
import ipworksssl.SmtpsStartTransferEvent;
import ipworksssl.SmtpsTransferEvent;

import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link SmtpsEventListener} implementation for SMTPS transport.
 */
public class SmtpsControl implements SmtpsEventListener
{
	//	 metrics counters
	public int m_nDataSize = 0;

	public int m_nDataCount = 0;

	public int m_nCommandSize = 0;

	public int m_nCommandCount = 0;

	public int m_nResponseCount = 0;

	// data fields
	public Smtps m_smtps;

	public String m_sText = "";

	public String m_sAddressText = "";

	public String m_sCommandResponse = "";

	// simulated rates
	public long m_nSpeed = 0;

	// is last activity RESPONSE from server or REQUEST from client
	public boolean m_serverSideResponse = false;

	// time tokens
	private long tStart = 0;

	private long tFinish = 0;

	private int m_nSSLSecurityFlags = 0;
	
	private boolean m_bIsSSLSecurityFlagsSet = false;

	private Log log = LogFactory.getLog(this.getClass());

	//-------------------------------------------------------------------------
	/**
	 * C'tor
	 */
	public SmtpsControl()
	{
		try
		{
			m_smtps = new Smtps();

			// Register a event listener for this instance
			m_smtps.addSmtpsEventListener(this);
		}
		catch (TooManyListenersException ex)
		{
			if (log.isErrorEnabled())
			{
				log.error(RVThrowable.stackTraceToString(ex));
			}
			throw new RuntimeException(ex.getMessage());
		}
	}

	//--------------------------------------------------------------------------------
	// Smtps Events handler

	/**
	 * PITrail event handler of an internet transport operation This event is
	 * fired every time some bits are read and written during the transport
	 * operation.
	 * 
	 * @param e
	 *            A SmtpsPITrailEvent object contains transport operations
	 *            context
	 */
	public void PITrail(SmtpsPITrailEvent e)
	{
		// Direction 2 is left out of the text, counters and delay.
		if (e.direction != 2) // direction 2 is not counted
		{
			// line rates
			tFinish = System.currentTimeMillis();
			int size = e.message.length();

			m_sText += e.message;
			m_nCommandSize += size;
			m_sText += " | ";
			m_nCommandCount++;
			LineSpeedDelay(size);
		}

		// response code
		if (e.direction == 1)
		{
			// The "|" separator goes only between codes.
			if (m_sCommandResponse.length() > 0)
			{
				m_sCommandResponse += "|";
			}
			// Takes the three-character reply code; a shorter message throws
			// StringIndexOutOfBoundsException.
			m_sCommandResponse += e.message.substring(0, 3);
			m_nResponseCount++;

			// Stays set until resetMetrics.
			m_serverSideResponse = true;
		}
	}

	/**
	 * startTransfer event handler of an internet transport operation This event
	 * is fired immediatly before a transport operation start.
	 * 
	 * @param e
	 *            A SmtpsStartTransferEvent object contains transport operations
	 *            context
	 */
	public void startTransfer(SmtpsStartTransferEvent e)
	{
		// start timer
		tStart = System.currentTimeMillis();
	}

	/**
	 * endTransfer event handler of an internet transport operation This event
	 * is fired immediatly after a transport operation end.
	 * 
	 * @param e
	 *            A SmtpsEndTransferEvent object contains transport operations
	 *            context
	 */
	public void endTransfer(SmtpsEndTransferEvent e)
	{
		// N/A
	}

	/**
	 * Error event handler of an internet transport operation This event is
	 * fired every time error condition occurs during the transport operation.
	 * 
	 * @param e
	 *            A SmtpsErrorEvent object contains transport operations context
	 */
	public void error(SmtpsErrorEvent e)
	{
		// N/A
	}

	/**
	 * Expand event handler of an internet transport operation This event is
	 * fired every time the address is expanded on transport operation.
	 * 
	 * @param e
	 *            A SmtpsExpandEvent object contains transport operations
	 *            context
	 */
	public void expand(SmtpsExpandEvent e)
	{
		// line rates
		tFinish = System.currentTimeMillis();

		// expanded address
		if (m_sAddressText.length() > 0)
		{
			m_sAddressText += "|";
		}
		m_sAddressText += e.address;

		// The delay is based on the address length in characters.
		LineSpeedDelay(e.address.length());
	}

	/**
	 * Transfer event handler of an internet transport operation This event is
	 * fired every time some data transmitted on transport operation.
	 * 
	 * @param e
	 *            A SmtpsTransferEvent object contains transport operations
	 *            context
	 */
	public void transfer(SmtpsTransferEvent e)
	{
		// line rates
		tFinish = System.currentTimeMillis();

		// This is an int sum that can overflow on very large transfers.
		m_nDataSize += e.bytesTransferred;
		m_nDataCount++;
		LineSpeedDelay(e.bytesTransferred);
	}

	/**
	 * SSL Server Authentication event handler of an internet transport
	 * operation This event is fired every time an SSL handshake is performed
	 * between a server and a client.
	 * 
	 * @param e
	 *            A SmtpsSSLServerAuthenticationEvent object contains transport
	 *            operations context
	 */
	public void SSLServerAuthentication(SmtpsSSLServerAuthenticationEvent e)
	{
		// the component's own certificate validation decides on acceptance
		if (!e.accept && log.isErrorEnabled())
		{
			// Only logs the rejection; this handler does not change e.accept, so the outcome stays
			// with the component.
			log.error("SMTPs server certificate was not accepted");
		}
	}

	/**
	 * SSLStatus event handler of an internet transport operation This event is
	 * fired every time the Smtps component receives secure connection related
	 * diagnostic data from the server.
	 * 
	 * @param e
	 *            A SmtpsSSLStatusEvent object contains transport operations
	 *            context
	 */
	public void SSLStatus(SmtpsSSLStatusEvent e)
	{
		// N/A
	}

	//-------------------------------------------------------------------------
	/**
	 * Speed delay of network operation This method uses to slow down an
	 * internet transport operation.
	 * 
	 * @param size
	 *            An amount of data transferred on the last round of a transport
	 *            operation
	 */
	private void LineSpeedDelay(long size)
	{
		// Throttling is off when the speed is zero or less.
		if (m_nSpeed > 0)
		{
			// Same rate formula as the SMTP control: bytes times 8 times 1000 over m_nSpeed bits
			// per second gives milliseconds. For example, 500 bytes at 4000 gives 1000 ms after
			// tStart.
			long tTarget = tStart + (size) * 8 * 1000 / m_nSpeed;
			// A sleep only happens if the real transfer finished before the simulated time.
			if (tTarget > tFinish)
			{
				try
				{
					Thread.sleep(tTarget - tFinish);
				}
				catch (InterruptedException e)
				{
					// delay execution interrupted: the interrupt status is kept for the caller
					Thread.currentThread().interrupt();
				}
			}
			// Each chunk is timed from the end of the previous one.
			tStart = System.currentTimeMillis();
		}
	}

	/**
	 * Set a start time on delay calculation This method uses to register the
	 * start of a internet transport operation.
	 */
	private void SetStartTime()
	{
		tStart = System.currentTimeMillis();
	}

	/**
	 * Reset metrics
	 */
	private void resetMetrics()
	{
		m_nDataCount = 0;
		m_nDataSize = 0;
		m_nCommandCount = 0;
		m_nCommandSize = 0;
		m_nResponseCount = 0;
		m_sText = "";
		m_sCommandResponse = "";
		m_sAddressText = "";
		m_serverSideResponse = false;
	}

	//---------------------------------------------------------------------
	// control

	public String Connect(String host, int port, boolean esmtps,
			String username, String password)
	{
		try
		{
			m_smtps.setMailServer(host);
			// A negative port keeps the component's default.
			if (port >= 0)
			{
				m_smtps.setMailPort(port);
			}
			if (username != null)
			{
				m_smtps.setUser(username);
			}
			if (password != null)
			{
				m_smtps.setPassword(password);
			}
			m_smtps.setAllowExtensions(esmtps);
			// The reset and timer start come just before connect() so the events count toward this
			// connect only.
			resetMetrics();
			SetStartTime();
			m_smtps.connect();
			return "";
		}
		catch (Exception ex)
		{
			try
			{
				// Best-effort cleanup after a failure; its own errors are ignored so the original
				// error is returned.
				m_smtps.disconnect();
			}
			catch (Exception e)
			{
			}

			if (log.isErrorEnabled())
			{
				log.error(RVThrowable.stackTraceToString(ex));
			}
			// Errors come back as message text, and success as an empty string.
			return ex.getMessage();
		}
	}

	public String Disconnect()
	{
		try
		{
			resetMetrics();
			SetStartTime();
			m_smtps.disconnect();
			return "";
		}
		catch (Exception ex)
		{
			if (log.isErrorEnabled())
			{
				log.error(RVThrowable.stackTraceToString(ex));
			}
			return ex.getMessage();
		}
	}

	/**
	 * Send a command to the email server
	 * 
	 * @param command
	 *            command+params string
	 * @return error description string or empty string (success)
	 */
	public String SendCommand(String command)
	{
		try
		{
			// Clears headers from an earlier Send before issuing the raw command.
			m_smtps.resetHeaders();

			resetMetrics();
			SetStartTime();

			m_smtps.setCommand(command);
			return "";
		}
		catch (Exception ex)
		{
			if (log.isErrorEnabled())
			{
				log.error(RVThrowable.stackTraceToString(ex));
			}
			return ex.getMessage();
		}
	}

	/**
	 * Send an email to the server
	 * 
	 * @param mimeContent
	 *            email content MIME encoded
	 * @param emailParams
	 *            email headers[address1, address2, address3, address4,
	 *            address5, subject, mimeHeaders]
	 * @return error description string or empty string (success)
	 */
	public String Send(String mimeContent, String[] emailParams)
	{
		try
		{
			m_smtps.resetHeaders();
			// At least seven entries are needed; indexes 2 to 6 may be null and are then skipped.
			m_smtps.setSendTo(emailParams[0]);
			m_smtps.setFrom(emailParams[1]);
			if (emailParams[2] != null)
			{
				m_smtps.setCc(emailParams[2]);
			}
			if (emailParams[3] != null)
			{
				m_smtps.setBCc(emailParams[3]);
			}
			if (emailParams[4] != null)
			{
				m_smtps.setReplyTo(emailParams[4]);
			}
			if (emailParams[5] != null)
			{
				m_smtps.setSubject(emailParams[5]);
			}
			String mimeHeaders = "";
			if (emailParams[6] != null)
			{
				// The CRLF separates the extra headers from the boundary line.
				mimeHeaders = "\r\n" + emailParams[6];
			}
			m_smtps.setMessageText(mimeContent);
			// mimeContent must use this same fixed boundary for its parts.
			m_smtps.setOtherHeaders(Utilities.MIME_HEADER
					+ mimeHeaders);

			// The reset is placed after header setup so it measures only send().
			resetMetrics();
			SetStartTime();

			m_smtps.send();
			return "";
		}
		catch (Exception ex)
		{
			if (log.isErrorEnabled())
			{
				log.error(RVThrowable.stackTraceToString(ex));
			}
			return ex.getMessage();
		}
	}

	/**
	 * Verify an email address by the server
	 * 
	 * @param toEmail
	 *            email address to address to
	 * @return error description string or empty string (success)
	 */
	public String Verify(String toEmail)
	{
		try
		{
			m_smtps.resetHeaders();
			m_smtps.setSendTo(toEmail);

			resetMetrics();
			SetStartTime();

			m_smtps.verify(toEmail);
			return "";
		}
		catch (Exception ex)
		{
			if (log.isErrorEnabled())
			{
				log.error(RVThrowable.stackTraceToString(ex));
			}
			return ex.getMessage();
		}
	}

	/**
	 * <p>
	 * Sets the host name to associate with your host or external IP address to
	 * be used with Mail sending.
	 */
	public String setLocalHost(String hostName)
	{
		try
		{
			m_smtps.setLocalHost(hostName);

			// Metrics are also cleared here even though nothing is transmitted.
			resetMetrics();
			SetStartTime();

			return "";
		}
		catch (Exception ex)
		{
			if (log.isErrorEnabled())
			{
				log.error(RVThrowable.stackTraceToString(ex));
			}
			return ex.getMessage();
		}
	}

	public String getLocalHost()
	{
		String ret = null;
		try
		{
			ret = m_smtps.getLocalHost();
		}
		catch (Exception ex)
		{
			if (log.isErrorEnabled())
			{
				log.error(RVThrowable.stackTraceToString(ex));
			}
			// The error text takes the place of the host name in the return value.
			ret = ex.getMessage();
		}
		return ret;
	}

	public void setFirewallData(byte[] firewallData_)
	{
		// The firewall data is neither stored nor applied, only logged.
		log.warn("SMTPs setFirewallData()");
	}

	public void setFirewallHost(String firewallHost_)
	{
		try
		{
			m_smtps.setFirewallHost(firewallHost_);
		}
		catch (IPWorksSSLException ex)
		{
			// The SSL component's checked exception is rethrown unchecked.
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallPassword(String firewallPassword_)
	{
		try
		{
			m_smtps.setFirewallPassword(firewallPassword_);
		}
		catch (IPWorksSSLException ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallPort(int firewallPort_)
	{
		try
		{
			m_smtps.setFirewallPort(firewallPort_);
		}
		catch (IPWorksSSLException ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallType(int firewallType_)
	{
		try
		{
			m_smtps.setFirewallType(firewallType_);
		}
		catch (IPWorksSSLException ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallUser(String firewallUser_)
	{
		try
		{
			m_smtps.setFirewallUser(firewallUser_);
		}
		catch (IPWorksSSLException ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
	}

	public byte[] getFirewallData()
	{
		byte[] retVal = null;
		return retVal;
	}

	public String getFirewallHost()
	{
		String retVal = null;
		try
		{
			retVal = m_smtps.getFirewallHost();
		}
		catch (Exception ex)
		{
		}
		return retVal;
	}

	public String getFirewallPassword()
	{
		String retVal = null;
		try
		{
			retVal = m_smtps.getFirewallPassword();
		}
		catch (Exception ex)
		{
		}
		return retVal;
	}

	public int getFirewallPort()
	{
		// -1 stands for an unreadable value; errors are not logged.
		int retVal = -1;
		try
		{
			retVal = m_smtps.getFirewallPort();
		}
		catch (Exception ex)
		{
		}
		return retVal;
	}

	public int getFirewallType()
	{
		int retVal = -1;
		try
		{
			retVal = m_smtps.getFirewallType();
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
			retVal = m_smtps.getFirewallUser();
		}
		catch (Exception ex)
		{
		}
		return retVal;
	}

	public void connectionStatus(SmtpsConnectionStatusEvent e)
	{
		log.info("SMTPs connectionStatus event = " + e.description);
	}

	public void setSSLSecurityFlags(int nSSLSecurityFlags)
	{
		// Zero or negative values are ignored, so once flags are set they cannot be cleared
		// through this method.
		if (nSSLSecurityFlags <= 0)
		{
			return;
		}
		
		// the flags are only stored, not passed to the Smtps component
		m_nSSLSecurityFlags = nSSLSecurityFlags;
		// Records that the flags were set, which lets a stored zero be told apart from "never
		// set".
		m_bIsSSLSecurityFlagsSet = true;
	}
}
