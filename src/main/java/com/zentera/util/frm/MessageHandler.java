package com.zentera.util.frm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class retrieves messages from message files.
 * The format of a message file is as follows:<br/>
 *   Each line contains a message.<br/>
 *   Each line is of the format: <messageID> = <messageText> <br/>
 *   <messageID> may be a string. <br/>
 *   The first method called in this class should be setFrmPath(frmPath) to set<br/>
 *   the path for the message files to look for. Then, getMessage(frmFileName, messageID) <br/>
 *   can be called. Loaded message files are cached.<br/>
 *   
 * @see java.util.Properties
 * @see java.util.Hashtable
 */

public class MessageHandler{
   
    /**
     * Cache of loaded files keyed by bare file name; it is never invalidated, so file edits need a
     * restart.
     */
    private static Hashtable frmFileHash = new Hashtable(3);
    /**
     * Concatenated directly with the file name, so the path must end with a separator.
     */
    private static String m_frmPath = new String();
    
    /**
     * Sets the path for the message files.  This method must be called first before
     * getMessage can retrieve a message.
     * @param  frmPath path of message files, prepended to the file name
     */
    
    public static void setFrmPath(String frmPath){
	m_frmPath = frmPath;
    }

    /**
     * Retrieves a message according to a message ID.
     * @param frmFileName Should be bare file name, e.g. sm_events.frm.
     * This method should be called after the path is set
     * (see setFrmPath()) using the path of the message file and the message file name.
     * @param messageID ID for message.
     */
    public static String getMessage(String frmFileName, String messageID){
	String message = new String();
	
	// The map is not locked for the load; two threads may both load the same file, and the later
	// put wins.
	Properties frmProp = (Properties)frmFileHash.get(frmFileName);
	if (frmProp == null){
	    frmProp = new Properties();
	    try (FileInputStream fileInputStream = new FileInputStream(m_frmPath + frmFileName)){
		frmProp.load(fileInputStream);
	    }
	    catch(FileNotFoundException e){
		// Error text is returned in place of the message and nothing is cached, so the next call
		// retries the load.
		return frmFileName + " not found";
	    }
	    catch(IOException e){
		return "IO Error getting message file name = " + frmFileName +
		    " id = " + messageID;
	    }
	    frmFileHash.put(frmFileName, frmProp);
	}
	
	// Lookup is by string key, so "10" and "010" are different IDs.
	message = frmProp.getProperty(messageID);
	if (message == null){
	    message = "Message not found, file name = " + frmFileName + " id = " + messageID;
	}
	return message;
    }	
    

    /**
     * For internal testing only.
     */

    public static void main(String[] args){
	
	// Hardcoded Windows path, used only by this test entry point.
	MessageHandler.setFrmPath("v:\\frm\\");
	System.out.println(MessageHandler.getMessage("webwatch.frm", "10"));
	System.out.println(MessageHandler.getMessage("webwatch.frm", "20"));
    }
}
