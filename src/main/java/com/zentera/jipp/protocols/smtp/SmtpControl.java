package com.zentera.jipp.protocols.smtp;

import com.zentera.jipp.util.Utilities;
import com.zentera.util.rvexception.RVThrowable;

import ipworks.IPWorksException;
import ipworks.Smtp;
import ipworks.SmtpConnectionStatusEvent;
import ipworks.SmtpEndTransferEvent;
import ipworks.SmtpErrorEvent;
import ipworks.SmtpEventListener;
import ipworks.SmtpExpandEvent;
import ipworks.SmtpPITrailEvent;
import ipworks.SmtpStartTransferEvent;
import ipworks.SmtpTransferEvent;

import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link SmtpEventListener} implementation for SMTP transport.
 */
public class SmtpControl implements SmtpEventListener
{
	//	 metrics counters
	public int m_nDataSize = 0;

	public int m_nDataCount = 0;

	public int m_nCommandSize = 0;

	public int m_nCommandCount = 0;

	public int m_nResponseCount = 0;

	// data fields
	public String m_sText = "";

	public String m_sAddressText = "";

	public String m_sCommandResponse = "";

	// simulated rates
	public long m_nSpeed = 0;

	// is last activity RESPONSE from server or REQUEST from client
	public boolean m_serverSideResponse = false;

	//an Smtp class instance
	public Smtp m_smtp;

	// time tokens
	private long tStart = 0;

	private long tFinish = 0;

	private Log log = LogFactory.getLog(this.getClass());

	//-------------------------------------------------------------------------
	/**
	 * C'tor
	 */
	public SmtpControl()
	{
		try
		{
			m_smtp = new Smtp();

			// Register a event listener for this instance
			m_smtp.addSmtpEventListener(this);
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
	// Smtp Events handler

	/**
	 * PITrail event handler of an internet transport operation This event is
	 * fired every time some bits are read and written during the transport
	 * operation.
	 * 
	 * @param e
	 *            A SmtpPITrailEvent object contains transport operations context
	 */
	public void PITrail(SmtpPITrailEvent e)
	{
		// Messages with direction 2 add nothing to the text, size or command counters, and cause
		// no delay.
		if (e.direction != 2) // direction 2 is not counted
		{
			// line rates
			tFinish = System.currentTimeMillis();
			int size = e.message.length();

			// The message and its " | " separator are appended together, so m_sText always ends
			// with " | " once anything has been counted.
			m_sText += e.message;
			m_nCommandSize += size;
			m_sText += " | ";
			m_nCommandCount++;
			LineSpeedDelay(size);
		}

		// response code
		if (e.direction == 1)
		{
			// Response codes are joined with "|" and no leading separator, as in "220|250|354".
			if (m_sCommandResponse.length() > 0)
			{
				m_sCommandResponse += "|";
			}
			// Keeps only the first three characters, the SMTP reply code. A server message shorter
			// than three characters would throw here.
			m_sCommandResponse += e.message.substring(0, 3);
			m_nResponseCount++;

			// Stays true until the next resetMetrics, even if client lines follow.
			m_serverSideResponse = true;
		}
	}

	/**
	 * startTransfer event handler of an internet transport operation This event
	 * is fired immediatly before a transport operation start.
	 * 
	 * @param e
	 *            A SmtpStartTransferEvent object contains transport operations
	 *            context
	 */
	public void startTransfer(SmtpStartTransferEvent e)
	{
		// start timer
		tStart = System.currentTimeMillis();
	}

	/**
	 * endTransfer event handler of an internet transport operation This event
	 * is fired immediatly after a transport operation end.
	 * 
	 * @param e
	 *            A SmtpEndTransferEvent object contains transport operations
	 *            context
	 */
	public void endTransfer(SmtpEndTransferEvent e)
	{
		// N/A
	}

	/**
	 * Error event handler of an internet transport operation This event is
	 * fired every time error condition occurs during the transport operation.
	 * 
	 * @param e
	 *            A SmtpErrorEvent object contains transport operations context
	 */
	public void error(SmtpErrorEvent e)
	{
		// N/A
	}

	/**
	 * Expand event handler of an internet transport operation This event is
	 * fired every time the address is expanded on transport operation.
	 * 
	 * @param e
	 *            A SmtpExpandEvent object contains transport operations context
	 */
	public void expand(SmtpExpandEvent e)
	{
		// line rates
		tFinish = System.currentTimeMillis();

		// expanded address
		if (m_sAddressText.length() > 0)
		{
			// Expanded addresses are joined with "|", in the same form as the response codes.
			m_sAddressText += "|";
		}
		m_sAddressText += e.address;

		// The address length in characters is what gets throttled, not its encoded byte count.
		LineSpeedDelay(e.address.length());
	}

	/**
	 * Transfer event handler of an internet transport operation This event is
	 * fired every time some data transmitted on transport operation.
	 * 
	 * @param e
	 *            A SmtpTransferEvent object contains transport operations
	 *            context
	 */
	public void transfer(SmtpTransferEvent e)
	{
		// line rates
		tFinish = System.currentTimeMillis();

		// bytesTransferred is added to an int counter, so a very large run total can overflow it.
		m_nDataSize += e.bytesTransferred;
		m_nDataCount++;
		LineSpeedDelay(e.bytesTransferred);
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
		// A speed of zero or less turns throttling off, and tStart is then left as it is.
		if (m_nSpeed > 0)
		{
			// Target end time of this chunk at the simulated rate: size bytes times 8 bits,
			// converted to milliseconds over m_nSpeed bits per second. For example, 1000 bytes at
			// 8000 gives tStart plus 1000 ms.
			long tTarget = tStart + (size) * 8 * 1000 / m_nSpeed;
			// Only sleeps when the real transfer ran faster than the simulated line, so a slow
			// network adds no extra delay.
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
			// Restarts the interval after each chunk, so the next chunk's target is measured from
			// the end of this one.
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

	public String Connect(String host, int port, boolean esmtp, String username,
			String password)
	{
		try
		{
			m_smtp.setMailServer(host);
			// A negative port leaves the component's current port in place.
			if (port >= 0)
			{
				m_smtp.setMailPort(port);
			}
			if (username != null)
			{
				m_smtp.setUser(username);
			}
			if (password != null)
			{
				m_smtp.setPassword(password);
			}
			m_smtp.setAllowExtensions(esmtp);
			// Counters are cleared and the timer restarted just before the call that fires events,
			// so the metrics cover this operation only.
			resetMetrics();
			SetStartTime();
			m_smtp.connect();
			// Success is an empty string.
			return "";
		}
		catch (Exception ex)
		{
			try
			{
				// Tears down any half-open session after a failure; errors from this cleanup are
				// ignored, so the original message is what gets returned.
				m_smtp.disconnect();
			}
			catch (Exception e)
			{
			}

			if (log.isErrorEnabled())
			{
				log.error(RVThrowable.stackTraceToString(ex));
			}
			// Returns the error text instead of throwing, and an empty string on success, so
			// callers have to test for a non-empty result.
			return ex.getMessage();
		}
	}

	public String Disconnect()
	{
		try
		{
			resetMetrics();
			SetStartTime();
			m_smtp.disconnect();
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
			// Clears headers left over from a previous Send, so they do not mix into this command.
			m_smtp.resetHeaders();

			resetMetrics();
			SetStartTime();

			m_smtp.setCommand(command);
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
			m_smtp.resetHeaders();
			// emailParams must hold at least seven entries, or this throws
			// ArrayIndexOutOfBoundsException. Entries 0 and 1 are passed on even when null;
			// entries 2 to 6 are optional.
			m_smtp.setSendTo(emailParams[0]);
			m_smtp.setFrom(emailParams[1]);
			if (emailParams[2] != null)
			{
				m_smtp.setCc(emailParams[2]);
			}
			if (emailParams[3] != null)
			{
				m_smtp.setBCc(emailParams[3]);
			}
			if (emailParams[4] != null)
			{
				m_smtp.setReplyTo(emailParams[4]);
			}
			if (emailParams[5] != null)
			{
				m_smtp.setSubject(emailParams[5]);
			}
			String mimeHeaders = "";
			if (emailParams[6] != null)
			{
				// The leading CRLF puts the caller's headers on their own line after the boundary
				// parameter.
				mimeHeaders = "\r\n" + emailParams[6];
			}
			m_smtp.setMessageText(mimeContent);
			// The boundary is fixed, so mimeContent must already use this same boundary string for
			// its parts.
			m_smtp.setOtherHeaders(Utilities.MIME_HEADER
					+ mimeHeaders);

			// Metrics are reset after the headers are set up and just before send(), so only the
			// transfer itself is measured.
			resetMetrics();
			SetStartTime();

			m_smtp.send();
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
			m_smtp.resetHeaders();
			m_smtp.setSendTo(toEmail);

			resetMetrics();
			SetStartTime();

			m_smtp.verify(toEmail);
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
			m_smtp.setLocalHost(hostName);

			// This also clears metrics even though nothing is sent here.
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
			ret = m_smtp.getLocalHost();
		}
		catch (Exception ex)
		{
			if (log.isErrorEnabled())
			{
				log.error(RVThrowable.stackTraceToString(ex));
			}
			// On failure the error message is returned in place of the host name, so callers
			// cannot tell the two apart.
			ret = ex.getMessage();
		}
		return ret;
	}

	public void setFirewallData(byte[] firewallData_)
	{
		// Only logs a warning; the data is not stored, and getFirewallData always returns null.
		log.warn("SMTP setFirewallData()");
	}

	public void setFirewallHost(String firewallHost_)
	{
		try
		{
			m_smtp.setFirewallHost(firewallHost_);
		}
		catch (IPWorksException ex)
		{
			// The component's checked exception becomes an unchecked one, which differs from the
			// string-return style of the control methods.
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallPassword(String firewallPassword_)
	{
		try
		{
			m_smtp.setFirewallPassword(firewallPassword_);
		}
		catch (IPWorksException ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallPort(int firewallPort_)
	{
		try
		{
			m_smtp.setFirewallPort(firewallPort_);
		}
		catch (IPWorksException ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallType(int firewallType_)
	{
		try
		{
			m_smtp.setFirewallType(firewallType_);
		}
		catch (IPWorksException ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void setFirewallUser(String firewallUser_)
	{
		try
		{
			m_smtp.setFirewallUser(firewallUser_);
		}
		catch (IPWorksException ex)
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
			retVal = m_smtp.getFirewallHost();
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
			retVal = m_smtp.getFirewallPassword();
		}
		catch (Exception ex)
		{
		}
		return retVal;
	}

	public int getFirewallPort()
	{
		// -1 means the value could not be read; the getters swallow errors without logging them.
		int retVal = -1;
		try
		{
			retVal = m_smtp.getFirewallPort();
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
			retVal = m_smtp.getFirewallType();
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
			retVal = m_smtp.getFirewallUser();
		}
		catch (Exception ex)
		{
		}
		return retVal;
	}

	public void connectionStatus(SmtpConnectionStatusEvent e)
	{
		log.info("SMTP connectionStatus event = " + e.description);
	}
}
