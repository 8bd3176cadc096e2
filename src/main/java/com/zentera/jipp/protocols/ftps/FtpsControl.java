/*
 * Wraps one IPWorks SSL Ftps client so that each FTP action (logon, listing, upload, download,
 * rename, raw command) is a method that returns an empty string on success or the exception's
 * message on failure. Before calling into the client, the action methods reset the shared metrics
 * with clearMetrics and stamp tStart. The inner listener, registered in the constructor, then adds
 * to the outer fields: byte and message counters, command and data text, reply codes and directory
 * entries. It can also slow its callbacks to an emulated line speed set in m_nSpeed. Because the
 * next action clears these fields, they describe only the latest action.
 */
package com.zentera.jipp.protocols.ftps;

import com.zentera.util.rvexception.RVThrowable;

import ipworksssl.Ftps;
import ipworksssl.FtpsConnectionStatusEvent;
import ipworksssl.FtpsDirListEvent;
import ipworksssl.FtpsEndTransferEvent;
import ipworksssl.FtpsErrorEvent;
import ipworksssl.FtpsEventListener;
import ipworksssl.FtpsPITrailEvent;
import ipworksssl.FtpsSSLServerAuthenticationEvent;
import ipworksssl.FtpsSSLStatusEvent;
import ipworksssl.FtpsStartTransferEvent;
import ipworksssl.FtpsTransferEvent;
import ipworksssl.IPWorksSSLException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FtpsControl
{
    private Log log = LogFactory.getLog(this.getClass());

    public Ftps m_ftps;

    /**
     * The byte and event counters below are added to only by the listener and set back to zero by
     * clearMetrics.
     */
    public int m_nDataSize =0;
    public int m_nCommandSize = 0;
    public int m_nDataCount =0;
    public int m_nCommandCount =0;
    public int m_nResponseCount = 0;
    /**
     * Every non-excluded PITrail message is appended here, each followed by " | ".
     */
    public String m_sText = "";
    /**
     * Filled by dirList callbacks and emptied by clearMetrics, so it holds only the entries of the
     * latest listing.
     */
    public LinkedList<DirEntry> m_dirList = new LinkedList<DirEntry>();
    /**
     * Three-digit reply codes joined by "|", for example "220|331|230" after a logon.
     */
    public String m_sCommandResponse = "";
    public String m_sDataText = "";

    /**
     * Emulated line speed in bits per second; zero or less turns the delay off.
     */
    public long m_nSpeed = 0;

    /**
     * tStart and tFinish are shared by SetStartTime and the listener's LineSpeedDelay: tStart
     * marks when the current chunk is taken to have begun, and tFinish is when its callback
     * arrived.
     */
    private long tStart=0;
    private long tFinish=0;

    public FtpsListener m_Notifier = new FtpsListener();

    /**
     * A failed listener registration is logged and rethrown unchecked, keeping only the message,
     * so construction fails rather than leaving a client whose events are never recorded.
     */
    public FtpsControl()
    {
        m_ftps = new Ftps();

        try {
            m_ftps.addFtpsEventListener(m_Notifier);
        } catch (TooManyListenersException e) {
            if(log.isErrorEnabled()) {
                log.error(RVThrowable.stackTraceToString(e));
            }
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Inner class, so every callback writes straight into the enclosing instance's fields rather
     * than keeping state of its own.
     */
    public class  FtpsListener implements FtpsEventListener
    {
        public void transfer(FtpsTransferEvent event)
        {
            // tFinish must be stamped before LineSpeedDelay, which compares it against the time
            // the chunk should have taken.
            tFinish = System.currentTimeMillis();
            m_nDataSize +=event.bytesTransferred;
            m_nDataCount ++;
            LineSpeedDelay(event.bytesTransferred);

            // Data text is added only when the event carries bytes, and it keeps growing across
            // callbacks until clearMetrics empties it.
            if(event.text.length>0)  m_sDataText = new  StringBuffer(m_sDataText).append(new String(event.text)).toString();
        }

        public void PITrail(FtpsPITrailEvent event)
        {
            // Messages with direction 2 are neither recorded nor delayed; all others add to the
            // command size and count.
            if (event.direction != 2) {
                tFinish = System.currentTimeMillis();
                int SizeMessage = event.message.length();
                m_sText =  new StringBuilder().append(m_sText).append(event.message).toString();
                m_nCommandSize += SizeMessage;
                m_sText =  new StringBuilder().append(m_sText).append(" | ").toString();
                m_nCommandCount ++;
                LineSpeedDelay(SizeMessage);
            }
            // A reply counts once, by its last line "ddd text": the other lines of a multi-line
            // reply ("220-...", continuation lines, blank ones too) add no code.
            if (event.direction == 1 && event.message.matches("(?s)(.*\n)?\\d{3}( [^\n]*)?"))
            {
                // The separator goes in only after the first code, so a single reply gives "230"
                // with no leading "|".
                if (m_sCommandResponse.length()>0) m_sCommandResponse = new StringBuilder().append(m_sCommandResponse).append("|").toString();
                // Takes the first three characters of the whole message; for a one-line reply such
                // as "230 Login ok" this is "230".
                m_sCommandResponse = new StringBuilder().append(m_sCommandResponse).append(event.message.substring(0, 3)).toString();
                m_nResponseCount++;
            }
        }

        public void startTransfer(FtpsStartTransferEvent event)
        {
            tStart = System.currentTimeMillis();
        }

        public void endTransfer(FtpsEndTransferEvent event)
        {

        }

        public void error(FtpsErrorEvent event)
        {

        }

        public void SSLServerAuthentication(FtpsSSLServerAuthenticationEvent event)
        {
            if (!event.accept) {
                log.warn("FTPs server certificate was not accepted");
            }
        }

        public void SSLStatus(FtpsSSLStatusEvent event)
        {

        }

        public void dirList(FtpsDirListEvent event)
        {
            tFinish = System.currentTimeMillis();

            // Copies the parsed fields of one listing line; fileAttributes keeps the raw line.
            DirEntry entry = new DirEntry();
            entry.fileAttributes = event.dirEntry;
            entry.fileName = event.fileName;
            entry.fileTime = event.fileTime;
            entry.fileSize = event.fileSize;
            entry.isDir = event.isDir;

            m_dirList.add(entry);

            // The delay is charged by the length of the raw listing line, not by the file's size.
            LineSpeedDelay(event.dirEntry.length());
        }

        // Simulates the configured line speed (bits per second) by sleeping until the data could have arrived
        private void LineSpeedDelay(long DataLen)
        {
            if (m_nSpeed > 0){
                // The expected end is tStart plus the transmit time in milliseconds. Example: 500
                // bytes at 8000 bit/s gives 500*8*1000/8000 = 500 ms; if the callback came 100 ms
                // after tStart, the thread sleeps the remaining 400 ms.
                long tt = tStart + (DataLen*8*1000) / m_nSpeed;
                if (tt>tFinish) {
                    try{
                    Thread.sleep(tt-tFinish);
                    } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                }
                // Resets the reference point so the next chunk is timed from the end of this one,
                // not from the start of the action.
                tStart = System.currentTimeMillis();
            }
        }

        public void connectionStatus(FtpsConnectionStatusEvent event) {
            log.info("FTPs connectionStatus() event = "+event.description);
        }
    }

    /**
     * Called at the start of the action methods so the counters, texts and listing never mix two
     * actions; tStart and tFinish are not touched here.
     */
    private void clearMetrics()
    {
        m_nDataCount = 0;
        m_nDataSize =0;
        m_nCommandCount = 0;
        m_nCommandSize =0;
        m_nResponseCount =0;
        m_sDataText = "";
        m_sText = "";
        m_sCommandResponse="";
        m_dirList.clear();
    }

    private void SetStartTime()
    {
        tStart = System.currentTimeMillis();
    }

    /**
     * Negative modes fall back to mode 0.
     */
    private void SetTransferMode(int tMode) throws Exception
    {
        if (tMode>=0) m_ftps.setTransferMode(tMode);
         else m_ftps.setTransferMode(0);
    }

    public  String GetFilesList(String sFileName)
    {
        try
        {
            // For GetFilesList the remote file is set before the metrics are cleared; the order
            // has no effect on the recorded data.
            m_ftps.setRemoteFile(sFileName);
            clearMetrics();
            SetStartTime();
            m_ftps.listDirectory();

            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public  String Logon(String sRemoteHost, int nPort, String sUserName,String sPassword, boolean isPassive)
    {
        try
        {
            // Metrics are cleared before connecting so the greeting and login replies land in
            // m_sText and m_sCommandResponse.
            clearMetrics();

            m_ftps.setRemoteHost(sRemoteHost);
            // A negative port, or a null user or password, leaves the client's current value in
            // place.
            if (nPort>=0) m_ftps.setRemotePort(nPort);
            if (sUserName!=null)  m_ftps.setUser(sUserName);
            if (sPassword!=null)  m_ftps.setPassword(sPassword);
            SetStartTime();
            m_ftps.setSSLStartMode(2);
            m_ftps.logon();
            // Passive mode is set only after logon succeeds, so a failed logon leaves it
            // unchanged.
            m_ftps.setPassive(isPassive);

            return "";
        }
        catch (Exception e1)
        {
        	try {
				// Any half-open session is closed, and errors from that close are swallowed so the
				// caller gets the logon failure's message rather than the logoff's.
				m_ftps.logoff();
			} catch (Exception e) {
			} //no matter what happened before
            return e1.getMessage();
        }
    }

    public  String Logoff()
    {
        try
        {
            clearMetrics();
            SetStartTime();
            m_ftps.logoff();
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String Dir(String spec)
    {
        try
        {
            clearMetrics();
            m_ftps.setRemoteFile(spec);
            SetStartTime();
            m_ftps.listDirectoryLong();
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String ChangeDir(String DirName)
    {
        try
        {
            clearMetrics();
            SetStartTime();
            m_ftps.setRemotePath(DirName);
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String RemoveDir(String DirName)
    {
        try
        {
            clearMetrics();
            m_ftps.setRemoteFile(DirName);
            SetStartTime();

            m_ftps.removeDirectory(DirName);
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String MakeDir(String DirName)
    {
        try
        {
            clearMetrics();
            m_ftps.setRemoteFile(DirName);
            SetStartTime();
            m_ftps.makeDirectory(DirName);
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String Rename(String OldName, String NewName)
    {
        try
        {
            clearMetrics();
            m_ftps.setRemoteFile(OldName);
            SetStartTime();
            m_ftps.renameFile(NewName);
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String UploadUnique(String LocalFile,int Mode, int StartByte)
    {
        // The start byte is passed to the client as a decimal string; zero or negative input sends
        // "0", so the upload starts from the beginning.
        String startByte = Integer.toString(StartByte);
        try
        {
            clearMetrics();
            m_ftps.setLocalFile(LocalFile);
            m_ftps.setRemoteFile("xxx");
            if (Mode >=0)
                SetTransferMode(Mode);
            else
                SetTransferMode(0);

            if (StartByte >0) {
                m_ftps.setStartByte(startByte);
            }
            else {
                m_ftps.setStartByte("0");
            }
            SetStartTime();
            m_ftps.storeUnique();
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String UploadFile(String LocalFile,String RemoteFile,int Mode, int StartByte)
    {
        String startByte = Integer.toString(StartByte);

        try
        {
            clearMetrics();
            m_ftps.setLocalFile(LocalFile);
            m_ftps.setRemoteFile(RemoteFile);
            if (Mode >=0)
                SetTransferMode(Mode);
            else SetTransferMode(0);

            // Same start-byte rule as UploadUnique: only a positive offset resumes, for example
            // 1024 resumes after the first 1024 bytes.
            if (StartByte >0) {
                m_ftps.setStartByte(startByte);
            }
            else {
                m_ftps.setStartByte("0");
            }

            SetStartTime();
            m_ftps.upload();
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String AppendFile(String LocalFile,String RemoteFile,int Mode,int StartByte)
    {
        String startByte = Integer.toString(StartByte);
        try
        {
            clearMetrics();
            m_ftps.setLocalFile(LocalFile);
            m_ftps.setRemoteFile(RemoteFile);
            if (Mode >=0) SetTransferMode(Mode);
            else SetTransferMode(0);

            if (StartByte >0) {
                m_ftps.setStartByte(startByte);
            }
            else {
                m_ftps.setStartByte("0");
            }

            SetStartTime();
            m_ftps.append();
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String DeleteFile(String RemoteFileName)
    {
        try
        {
            clearMetrics();
            m_ftps.setRemoteFile(RemoteFileName);
            SetStartTime();
            m_ftps.deleteFile(RemoteFileName);
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String ChFileMod(String FileName,String FileAttribute)
    {
        try
        {
            clearMetrics();
            SetStartTime();
            // Builds a raw SITE command, for example FileAttribute "644" and FileName "a.txt" give
            // "SITE chmod 644 a.txt"; the reply code is recorded through PITrail like any other.
            m_ftps.setCommand("SITE chmod " + FileAttribute + " " + FileName);
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public String DownloadFile(String RemoteFileName,String LocalFileName,int StartByte,int Mode)
    {
        String startByte = Integer.toString(StartByte);

        try
        {
            clearMetrics();
            m_ftps.setRemoteFile(RemoteFileName);
            m_ftps.setLocalFile(LocalFileName);

            if (Mode >=0) SetTransferMode(Mode);
            else SetTransferMode(0);

            // A positive StartByte resumes the download at that offset; anything else sends "0".
            if (StartByte >0) {
                m_ftps.setStartByte(startByte);
            }
            else {
                m_ftps.setStartByte("0");
            }

            SetStartTime();
            m_ftps.download();
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    public  String  SendCommand(String Command)
    {
        try
        {
            clearMetrics();
            SetStartTime();
            // The raw command goes through setCommand, so its reply is counted and recorded in
            // m_sCommandResponse like the replies to the other actions.
            m_ftps.setCommand(Command);
            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    /**
     * Holds one parsed line of the latest listing; filled only by the listener's dirList callback.
     */
    public class DirEntry
    {
        public String fileAttributes;
        public String fileName;
        public String fileTime;
        public long fileSize;
        public boolean isDir;
    }

    /**
     * Returns the names of the non-directory entries of the latest listing, in listing order, or
     * an empty array if there are none.
     */
    public String[] getFilenamesFromDirEntries() {
    	List<String> filenames = new ArrayList<String>();
    	for(DirEntry curDirEntry: m_dirList) {
    		if( ! curDirEntry.isDir) {
    			filenames.add(curDirEntry.fileName);
    		}
    	}
    	return filenames.toArray(new String[0]);
    }

    /**
    *A collection of firewall settings.
    *<br><br>Do not use this method, Property is not yet supported.
    **/
	public void setFirewallData(byte[] firewallData){
		// Only logs a warning; the data is not passed to the client.
		log.warn("FTPs setFirewallData()");
	}
    /**
    *The name or IP address of the firewall (optional).
    **/
	public void
    setFirewallHost(String firewallHost) {try {m_ftps.setFirewallHost(firewallHost);} catch (IPWorksSSLException ex) {throw new RuntimeException(ex.getMessage());}}
   /**
   *FirewallPassword contains a password if authentication to the firewall is necessary.
   **/
	public void setFirewallPassword(String firewallPassword){try {m_ftps.setFirewallPassword(firewallPassword);} catch (IPWorksSSLException ex) {throw new RuntimeException(ex.getMessage());}}
    /**
    *The TCP port for the FirewallHost (optional).
    **/
    public void
    setFirewallPort(int firewallPort) {try {m_ftps.setFirewallPort(firewallPort);} catch (IPWorksSSLException ex) {throw new RuntimeException(ex.getMessage());}}
    /**
    *Determines the type of firewall to connect through.
    **/
    public void
    setFirewallType(int firewallType) {try {m_ftps.setFirewallType(firewallType);} catch (IPWorksSSLException ex) {throw new RuntimeException(ex.getMessage());}}
    /**
    *FirewallUser contains a user name if authentication to the firewall is necessary.
    *See FirewallPassword.
    **/
    public void
    setFirewallUser(String firewallUser) {try {m_ftps.setFirewallUser(firewallUser);} catch (IPWorksSSLException ex) {throw new RuntimeException(ex.getMessage());}}

    /**
    *<br><br>Do not use this method, Property is not yet supported.
    **/
    public byte[] getFirewallData(){byte[] retVal = null;return retVal;}
    /**
    *The name or IP address of the firewall (optional).
    **/
    public String
    getFirewallHost() {String retVal = null; try {retVal = m_ftps.getFirewallHost(); return retVal;} catch (Exception ex) {return retVal;}}
    /**
   *FirewallPassword contains a password if authentication to the firewall is necessary.
   **/
    public String
    getFirewallPassword() {String retVal = null; try {retVal = m_ftps.getFirewallPassword(); return retVal;} catch (Exception ex) {return retVal;}}
    /**
    *The TCP port for the FirewallHost (optional).
    **/
    public int
    getFirewallPort() {int retVal = -1; try {retVal = m_ftps.getFirewallPort(); return retVal;} catch (Exception ex) {return retVal;}}
    /**
    *Determines the type of firewall to connect through.
    **/
    public int
    getFirewallType() {int retVal = -1; try {retVal = m_ftps.getFirewallType(); return retVal;} catch (Exception ex) {return retVal;}}
    /**
    *FirewallUser contains a user name if authentication to the firewall is necessary.
    *See FirewallPassword.
    **/
    public String
    getFirewallUser() {String retVal = null; try {retVal = m_ftps.getFirewallUser(); return retVal;} catch (Exception ex) {return retVal;}}
     /**
     *The name of the local client, if desired.
     *LocalHost specifies the name or network address of the local host.
     **/
    public String setLocalHost(String hostName){
    	try{
        	// The metrics are cleared only after the client accepts the host; on failure the
        	// previous action's metrics stay in place.
        	m_ftps.setLocalHost(hostName);
        	clearMetrics();
        	SetStartTime();
        	return("");
    	}catch (Exception e){
    		if(log.isErrorEnabled()) {
    			log.error(RVThrowable.stackTraceToString(e));
    		}
    		return(e.getMessage());
    	}
    }

    public String getLocalHost(){
    	String hostName=null;
    	try{
    		// On failure this returns the exception's message where a host name would be, so a
    		// caller cannot tell the two apart by type.
    		hostName = m_ftps.getLocalHost();
    	}catch (Exception e){
    		if(log.isErrorEnabled()) {
    			log.error(RVThrowable.stackTraceToString(e));
    		}
    		return(e.getMessage());
    	}
		return(hostName);
    }
}
