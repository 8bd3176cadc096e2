/*
 * Collects FTP directory-listing entries from callback events and logs the other FTP events, each
 * log message prefixed with the address given at construction. startTransfer creates a fresh list,
 * each dirList event appends to it, and getFileList exposes it read-only, so startTransfer must
 * fire before listing entries arrive.
 */
package com.zentera.aws.ftp;

import ipworks.FtpConnectionStatusEvent;
import ipworks.FtpDirListEvent;
import ipworks.FtpEndTransferEvent;
import ipworks.FtpErrorEvent;
import ipworks.FtpEventListener;
import ipworks.FtpPITrailEvent;
import ipworks.FtpStartTransferEvent;
import ipworks.FtpTransferEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class FtpEventListenerImpl implements FtpEventListener {
    
    private final Logger log = Logger.getLogger(FtpEventListenerImpl.class.getName());
    
    /**
     * Null until the first startTransfer; each later startTransfer replaces it, so it holds only
     * the latest listing's entries.
     */
    private List<FtpDirListEvent> fileList;
    private final String address;
    
    public FtpEventListenerImpl(String address) {
        this.address = address;
    }
    
    /**
     * Returns read-only list of files and directories, or null if dirList()
     * hasn't been executed  yet (startTransfer() wasn't called)
     * @return read-only list of listed entries, or null
     */
    public List<FtpDirListEvent> getFileList() {
        if (fileList == null) return null;
        // Wraps rather than copies, so entries appended by later dirList events show through the
        // returned view until the next startTransfer swaps the list.
        return Collections.unmodifiableList(fileList);
    }

    @Override
    public void PITrail(FtpPITrailEvent fpte) {
        return;
    }

    @Override
    public void startTransfer(FtpStartTransferEvent fstre) {
        log.finer(address+": startTransfer");
        fileList = new ArrayList<>();
    }

    @Override
    public void dirList(FtpDirListEvent fdle) {
        // Directory entries get a leading slash in the log line.
        log.fine(address+": dirList:"+
                (fdle.isDir ? "/" : "")+fdle.dirEntry+","+fdle.fileName+","+fdle.fileSize);
        fileList.add(fdle);
    }

    @Override
    public void endTransfer(FtpEndTransferEvent fetre) {
        log.finer(address+": endTransfer");
    }

    @Override
    public void error(FtpErrorEvent fee) {
        log.warning(address+": FTP Error: "+fee.errorCode+": "+fee.description);
    }

    @Override
    public void transfer(FtpTransferEvent fte) {
        log.finest(address+": transferred: "+fte.bytesTransferred);
    }

    @Override
    public void connectionStatus(FtpConnectionStatusEvent fcse) {
        log.finest(address+": event: "+fcse.connectionEvent);
    }
    
}
