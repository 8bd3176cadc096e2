/*
 * Wraps an ipworks Ftp object so that each FTP action returns an error message, or "" on success,
 * while the inner listener collects metrics about what went over the wire. Each action method
 * clears the metrics, resets the start time, sets properties on m_ftp and then calls the action.
 * The listener's callbacks add protocol text, reply codes, data text, byte counts and directory
 * entries to the public fields, and when m_nSpeed is positive they sleep to hold traffic to that
 * rate. Callers read those fields after an action, and the next action wipes them.
 */
package com.zentera.jipp.protocols.ftp;

import com.zentera.util.rvexception.RVThrowable;

import ipworks.Ftp;
import ipworks.FtpConnectionStatusEvent;
import ipworks.FtpDirListEvent;
import ipworks.FtpEndTransferEvent;
import ipworks.FtpErrorEvent;
import ipworks.FtpEventListener;
import ipworks.FtpPITrailEvent;
import ipworks.FtpStartTransferEvent;
import ipworks.FtpTransferEvent;
import ipworks.IPWorksException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


/**
 * This is a class used to access and control the ip-works Ftp class.
 */
public class FtpControl 
{
	private Log log = LogFactory.getLog(this.getClass());
    /**
     * Sum of bytesTransferred over all transfer events since the last clearMetrics; m_nCommandSize
     * below sums the character lengths of non-informational protocol messages.
     */
    public int m_nDataSize = 0;
    public int m_nCommandSize = 0;
    public int m_nDataCount = 0;
    public int m_nCommandCount = 0;
    public int m_nResponseCount = 0;
    /**
     * Holds each non-informational protocol message followed by " | ", for example "USER joe | 331
     * Password required | ".
     */
    public String m_sText = "";
    /**
     * Filled one entry per dirList callback and read by getFilenamesFromDirEntries; cleared at the
     * start of every action, so it only holds the latest listing.
     */
    public LinkedList<DirEntry> m_dirList = new LinkedList<DirEntry>();
    public String m_sCommandResponse = "";
    public String m_sDataText = "";
    /**
     * Throttle rate in bits per second, read by LineSpeedDelay; zero or a negative value turns
     * throttling off.
     */
    public long m_nSpeed = 0;

    /**
     * Registered with m_ftp in the constructor; being an inner class, it writes straight into this
     * object's fields.
     */
    public FtpListener m_Notifier = new FtpListener();

    public Ftp m_ftp;

    /**
     * tStart marks the start of the interval being throttled and tFinish the time of the latest
     * event; LineSpeedDelay compares the two against the time the bytes should have taken.
     */
    private long tStart = 0;
    private long tFinish = 0;

    public class FtpListener implements FtpEventListener {

    	
    	public void transfer(FtpTransferEvent e) 
    	{
    		tFinish = System.currentTimeMillis();

    		// Counters accumulate across every chunk of one transfer until the next clearMetrics.
    		m_nDataSize += e.bytesTransferred;
    		m_nDataCount++;
    		LineSpeedDelay(e.bytesTransferred);
    		if (e.text.length > 0) 
    		{
    			// Received bytes are turned into text with the platform default charset and
    			// appended, so m_sDataText grows with every chunk.
    			m_sDataText = new StringBuffer(m_sDataText).append(new String(e.text)).toString();
    		}
    	}

    	public void PITrail(FtpPITrailEvent e) 
    	{
    		// direction 2 is informational; everything else is protocol traffic
    		if (e.direction != 2) 
    		{
    			tFinish = System.currentTimeMillis();
    			int lLen = e.message.length();
    			m_sText = new StringBuilder().append(m_sText).append(e.message).toString();
    			m_nCommandSize += lLen;
    			m_sText = new StringBuilder().append(m_sText).append(" | ").toString();
    			m_nCommandCount++;
    			LineSpeedDelay(lLen);
    		}
    		// direction 1 carries server replies; keep their three-digit codes, one per reply, by its
    		// last line "ddd text" (the other lines of a multi-line reply, blank ones too, add none)
    		if (e.direction == 1 && e.message.matches("(?s)(.*\n)?\\d{3}( [^\n]*)?")) {
    			// The separator is added only before the second and later codes, so the string
    			// never starts with "|".
    			if (m_sCommandResponse.length() > 0) {
    				m_sCommandResponse = new StringBuilder().append(m_sCommandResponse).append("|").toString();
    			}
    			// Codes are joined with "|", e.g. "220|331|230".
    			m_sCommandResponse = new StringBuilder().append(m_sCommandResponse).append(e.message.substring(0,3)).toString();
    			m_nResponseCount++;
    		}
    	}

    	public void startTransfer(FtpStartTransferEvent e) 
    	{
    		// Restarts the throttle clock when the data transfer begins, so the time spent on
    		// earlier commands does not count against the transfer.
    		tStart = System.currentTimeMillis();
    	}
    	public void endTransfer(FtpEndTransferEvent e) 
    	{
    		log.info("FTP endTransfer event = "+e);
    	}
    	
    	public void error(FtpErrorEvent e)
    	{
    		log.info("FTP error event = "+e.description);
    	}

    	public void dirList(FtpDirListEvent e)
    	{
    		tFinish = System.currentTimeMillis();

    		DirEntry entry = new DirEntry();

    		entry.fileAttributes = e.dirEntry;
    		entry.fileName = e.fileName;
    		entry.fileTime = e.fileTime;
    		entry.fileSize = e.fileSize;
    		entry.isDir = e.isDir;

    		m_dirList.add(entry);
    		// The length of the raw listing line is used as the byte count to throttle.
    		LineSpeedDelay(e.dirEntry.length());
    	}

    	private void LineSpeedDelay(long nBytes)
    	{
    		if (m_nSpeed > 0)
    		{
    			// Expected finish time for nBytes at m_nSpeed bits per second; e.g. 1000 bytes at
    			// 8000 gives 1000*8*1000/8000 = 1000 ms, so if tFinish is 200 ms after tStart the
    			// thread sleeps 800 ms.
    			long tt = tStart + (nBytes * 8 * 1000) / m_nSpeed;
    			if (tt > tFinish)
    			{
    				try
    				{
    					// An interrupted sleep ends the delay early; the interrupt status is kept
    					// for the caller.
    					Thread.sleep(tt - tFinish);
    				}
    				catch(InterruptedException ie)
    				{
    					Thread.currentThread().interrupt();
    				}
    			}
    			// Each chunk is timed from here, so the next delay covers only the bytes of the
    			// next event.
    			tStart = System.currentTimeMillis();
    		}
    	}

		
		public void connectionStatus(FtpConnectionStatusEvent event) {
			log.info("FTP connectionStatus() event = "+event.description);
			
		}
    }
    
    /**
     * Creates the Ftp object and attaches the listener; a TooManyListenersException is logged and
     * rethrown as a RuntimeException with its message only.
     */
    public FtpControl()
    {
    	m_ftp = new Ftp();
		try {
			m_ftp.addFtpEventListener(m_Notifier);
			
			
		} catch (TooManyListenersException e) 
		{
			log.error(RVThrowable.stackTraceToString(e));
			throw new RuntimeException(e.getMessage());
		}

    }

    private void clearMetrics()
    {
    	m_nDataCount = 0;
    	m_nDataSize = 0;
    	m_nCommandCount = 0;
    	m_nCommandSize = 0;
    	m_nResponseCount = 0;
    	m_sDataText = "";
    	m_sText = "";
    	m_sCommandResponse = "";
    	m_dirList.clear();
    }

    private void SetStartTime()
    {
    	tStart = System.currentTimeMillis();
    }

    private void SetTransferMode(int nTransferMode) throws Exception
    {
    	// A negative mode is sent as 0; the callers already map negative values the same way
    	// before calling.
    	if (nTransferMode >= 0) m_ftp.setTransferMode(nTransferMode); else m_ftp.setTransferMode(0);
    }

    public String GetFilesList(String sRemoteFile)
    {
    	try
    	{
    		// The remote file is set before the metrics are cleared; any listing entries reach
    		// m_dirList through the listener's dirList callback.
    		m_ftp.setRemoteFile(sRemoteFile);
    		clearMetrics();
    		SetStartTime();
    		m_ftp.listDirectory();

    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }
    
    public String Logon(String sServer, int nPort, String sUserName, String sPassword, boolean passive)
    {
    	try
    	{
    		clearMetrics();
    		m_ftp.setRemoteHost(sServer);
    		
    		// A negative port and a null user or password leave the values already set on m_ftp in
    		// place.
    		if (nPort >= 0)
    			m_ftp.setRemotePort(nPort);
    		
    		if (sUserName != null)
    			m_ftp.setUser(sUserName);
    		
    		if (sPassword != null)
    			m_ftp.setPassword(sPassword);
    		
    		SetStartTime();
    		m_ftp.logon();
    		// Passive mode is set only after logon has succeeded.
    		m_ftp.setPassive(passive);  // set passive ftp
    		
    	}
    	catch (Exception e)
    	{
    		try
    		{
    			// On any failure a logoff is attempted, its own errors are ignored, and the
    			// original failure's message is returned.
    			m_ftp.logoff();
    		}
    		catch (Exception ee)
    		{
    		}
    		return e.getMessage();
    	}

    	return "";
    }
  
    public String Logoff()
    {
    	try
    	{                         
    		clearMetrics();
    		SetStartTime();
    		m_ftp.logoff();
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }
    
    public String Dir(String sDir)
    {
    	try
    	{
    		clearMetrics();
    		// Long listing of sDir; each entry arrives in m_dirList through dirList.
    		m_ftp.setRemoteFile(sDir);
    		SetStartTime();
    		m_ftp.listDirectoryLong();
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }

    public String ChangeDir(String sDir)
    {
    	try
    	{
    		clearMetrics();
    		SetStartTime();
    		// The directory change is made by setting the remote path property; errors come back
    		// as the message.
    		m_ftp.setRemotePath(sDir);
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }

    public String RemoveDir(String sDir)
    {
    	try
    	{
    		clearMetrics();
    		m_ftp.setRemoteFile(sDir);
    		SetStartTime();
    		m_ftp.removeDirectory(sDir);
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }

    public String MakeDir(String sDir)
    {
    	try
    	{
    		clearMetrics();
    		m_ftp.setRemoteFile(sDir);
    		SetStartTime();
    		m_ftp.makeDirectory(sDir);
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }

    public String Rename(String sFrom, String sTo)
    {
    	try
    	{
    		clearMetrics();
    		// sFrom is set as the remote file and renameFile receives only the new name.
    		m_ftp.setRemoteFile(sFrom);
    		SetStartTime();
    		m_ftp.renameFile(sTo);
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }

    public String UploadUnique(String sLocalFile, int nMode, int nOffs)
    {
    	String sOffs = Integer.toString(nOffs);

    	try
    	{
    		clearMetrics();
    		m_ftp.setLocalFile(sLocalFile);
    		// storeUnique is called with a fixed remote file name; only the local file, mode and
    		// offset come from the arguments.
    		m_ftp.setRemoteFile("xxx");
    		if (nMode >= 0) SetTransferMode(nMode); else SetTransferMode(0);
    		// Only a positive offset is passed as the start byte; zero or a negative offset
    		// restarts from "0".
    		if (nOffs > 0) m_ftp.setStartByte(sOffs); else m_ftp.setStartByte("0");
    		SetStartTime();
    		m_ftp.storeUnique();

    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}


    	return "";
    }

    public String UploadFile(String sLocalFile, String sRemoteFile, int nMode, int nOffs)
    {
    	String sOffs = Integer.toString(nOffs);

    	try
    	{
    		clearMetrics();
    		m_ftp.setLocalFile(sLocalFile);  
    		m_ftp.setRemoteFile(sRemoteFile);
    		if (nMode >= 0) SetTransferMode(nMode); else SetTransferMode(0);
    		if (nOffs > 0) m_ftp.setStartByte(sOffs); else m_ftp.setStartByte("0");
    		SetStartTime();
    		m_ftp.upload();
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }

    public String AppendFile(String sLocalFile, String sRemoteFile, int nMode, int nOffs)
    {
    	String sOffs = Integer.toString(nOffs);

    	try
    	{
    		clearMetrics();
    		m_ftp.setLocalFile(sLocalFile);
    		m_ftp.setRemoteFile(sRemoteFile);
    		if (nMode >= 0) SetTransferMode(nMode); else SetTransferMode(0);
    		if (nOffs > 0) m_ftp.setStartByte(sOffs); else m_ftp.setStartByte("0");
    		SetStartTime();
    		m_ftp.append();
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }

    public String DeleteFile(String sFile)
    {
    	try
    	{
    		clearMetrics();
    		m_ftp.setRemoteFile(sFile);
    		SetStartTime();
    		m_ftp.deleteFile(sFile);
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }

    public String ChFileMod(String sFile, String sMod)
    {
    	try
    	{
    		clearMetrics();

    		SetStartTime();
    		// Builds a SITE command, e.g. sMod "755" and sFile "a.txt" give "SITE chmod 755
    		// a.txt".
    		m_ftp.setCommand("SITE chmod "+sMod+" "+sFile);
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }

    /**
     * Unlike the upload methods, the offset comes before the mode in this signature.
     */
    public String DownloadFile(String sRemoteFile, String sLocalFile, int nOffs, int nMode)
    {
    	String sOffs = Integer.toString(nOffs);

    	try
    	{
    		clearMetrics();
    		m_ftp.setRemoteFile(sRemoteFile);
    		m_ftp.setLocalFile(sLocalFile);
    		if (nMode >= 0) SetTransferMode(nMode); else SetTransferMode(0);
    		if (nOffs > 0) m_ftp.setStartByte(sOffs); else m_ftp.setStartByte("0");
    		SetStartTime();
    		m_ftp.download();
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }

    public String SendCommand(String sCmd)
    {
    	try
    	{
    		clearMetrics();
    		SetStartTime();
    		// The raw command text is handed to m_ftp as is; reply codes collect in
    		// m_sCommandResponse.
    		m_ftp.setCommand(sCmd);
    	}
    	catch (Exception e)
    	{
    		return e.getMessage();
    	}

    	return "";
    }
    
    
    /**
     * Set the local host that we will bind to.
     * @param hostName   name of the local host env. desired to bind to.
     *
     * @return Msg about what happened. This will be blank if all went well.
     */
    public String setLocalHost(String hostName)
    {
    	try
    	{
    		// The metrics are cleared only after the host is set, so a failure leaves the previous
    		// action's metrics in place.
    		m_ftp.setLocalHost(hostName);
    		clearMetrics();
    		SetStartTime();
    	}
    	catch (Exception e)
    	{
    		log.error(RVThrowable.stackTraceToString(e));
    		return e.getMessage();
    	}

    	return "";
    }
    
    /**
     * Returns the local host name, or the exception message on failure; the two cannot be told
     * apart by the caller.
     */
    public String getLocalHost()
    {
    	String msg = null;
    	try
    	{
    		msg = m_ftp.getLocalHost();
    	}
    	catch (Exception e)
    	{
    		log.error(RVThrowable.stackTraceToString(e));
    		return e.getMessage();
    	}

    	return msg;
    }
    
    public class DirEntry 
    {
		public String fileAttributes;
		public String fileName;
		public String fileTime;
		public long fileSize;
		public boolean isDir;
	}

	/**
	 * Collects the names of entries that are not directories, in listing order, and returns an
	 * empty array when there are none.
	 */
	public String[] getFilenamesFromDirEntries()
    {
    	String names[];
    	List<String> list = new ArrayList<String>();
    	
    	Iterator<DirEntry> it = m_dirList.iterator() ;
    	
    	while (it.hasNext())
    	{
    		DirEntry entry = it.next();
    		if (entry.isDir == false)
    			list.add(entry.fileName);
    	}
    	names = list.toArray(new String[0]);
    	
    	return names;
    }
    
    
    /**
     * Reads the remote path up to 101 times while it is empty and returns "" if it never becomes
     * non-empty.
     */
    public String getCurrentPath()
    {
    	int i = 0;
    	String path = "";
    	do 
    	{
    		path = m_ftp.getRemotePath();
    		i++;
    	} while(path.equals("") && i <= 100);
    	
    	return path;
    }

	public void setFirewallData(byte[] firewallData) {
		log.warn("FTP setFirewallData()");

	}

	/**
	 * The firewall setters rethrow IPWorksException as a RuntimeException that carries only the
	 * message.
	 */
	public void setFirewallHost(String firewallHost) {
		try {
			m_ftp.setFirewallHost(firewallHost);
		} catch (IPWorksException e1) {
			throw new RuntimeException(e1.getMessage());
		}
	}

	public void setFirewallPassword(String firewallPassword) {
		try {
			m_ftp.setFirewallPassword(firewallPassword);
		} catch (IPWorksException e1) {
			throw new RuntimeException(e1.getMessage());
		}

	}

	public void setFirewallPort(int firewallPort) {
		try {
			m_ftp.setFirewallPort(firewallPort);
		} catch (IPWorksException e1) {
			throw new RuntimeException(e1.getMessage());
		}

	}

	public void setFirewallType(int firewallType) {
		try {
			m_ftp.setFirewallType(firewallType);
		} catch (IPWorksException e1) {
			throw new RuntimeException(e1.getMessage());
		}
	}

	public void setFirewallUser(String firewallUser) {
		try {
			m_ftp.setFirewallUser(firewallUser);
		} catch (IPWorksException e1) {
			throw new RuntimeException(e1.getMessage());
		}
	}
	
	public byte[] getFirewallData() {
		byte[] retVal = null;
		return retVal;
	}

	/**
	 * The firewall getters swallow any exception and return null for strings or -1 for numbers, so
	 * those values also mean failure.
	 */
	public String getFirewallHost() {
		String retVal = null;
		
		try {
			retVal = m_ftp.getFirewallHost();
		} catch (Exception e) {
		}
		return retVal;
	}

	public String getFirewallPassword() 
	{
		String retVal = null;
		try {
			retVal = m_ftp.getFirewallPassword();
		} catch (Exception e) {
		}

		return retVal;
	}

	public int getFirewallPort() 
	{
		int retVal = -1;
		try {
			retVal = m_ftp.getFirewallPort();
		} catch (Exception e) {
		}

		return retVal;
	}

	public int getFirewallType() 
	{
		int retVal = -1;
		try {
			retVal = m_ftp.getFirewallType();
		} catch (Exception e) {
		}
		return retVal;		
	}

	public String getFirewallUser() 
	{
		String retVal = null;
		try {
			retVal = m_ftp.getFirewallUser();
		} catch (Exception e) {
		}

		return retVal;		
	}
}
