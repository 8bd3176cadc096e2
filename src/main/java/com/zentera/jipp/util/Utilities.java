/*
 * Static helpers for a counting semaphore, temp files, directory listings, MIME handling and error
 * strings. The MIME helpers either build a multipart message from a text body plus file or string
 * attachments, or decode a message (with optional separately supplied headers) into a MessageInfo.
 * getMimeMessage and decodeMessage both drive an ipworks Mime object in the same order: set parts
 * or input first, call encodeToString or decodeFromString, then read the results back.
 * createTempFile, getMimeMessage and decodeMessage log any exception and return null instead of
 * throwing, while saveToFile reports failure through its returned string.
 */
package com.zentera.jipp.util;

import com.zentera.util.rvexception.RVThrowable;

import ipworks.Mime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Utilities {
    /**
     * Counting semaphore on the object monitor; total keeps the initial count so semWaitForEmpty
     * can tell when every taken permit has been given back.
     */
    public final static class Semaphore {
        int counter;
        int total;

        public Semaphore(int x) {
            counter = x;
            total = counter;
        }

        /**
         * Blocks until counter equals total again, meaning every semWait so far has been matched
         * by a semSignal.
         */
        public final synchronized void semWaitForEmpty() {
            while (counter != total)
                try {
                    wait();
                } catch (InterruptedException e) {
                }
        }

        /**
         * Takes one permit, waiting while none remain; with new Semaphore(2), a third semWait
         * blocks until some thread calls semSignal.
         */
        public final synchronized void semWait() {
            while (counter <= 0)
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            counter--;
        }

        /**
         * notifyAll rather than notify, because semWait and semWaitForEmpty callers wait on the
         * same monitor for different conditions.
         */
        public final synchronized void semSignal() {
            counter++;
            notifyAll();
        }
    }

    /**
     * Writes data to a newly created temp file and returns it; a null data throws inside the try,
     * so it is logged and null is returned.
     */
    public static File createTempFile(String data) {
        try {
            File file = File.createTempFile("Ftp", ".txt");
            // Try-with-resources closes the writer, so the contents are fully written before the
            // File is returned.
            try (BufferedWriter buffer = new BufferedWriter(new FileWriter(file))) {
                buffer.write(data, 0, data.length());
                buffer.flush();
            }
            return file;
        } catch (Exception e) {
            LogFactory.getLog(Utilities.class).error(RVThrowable.stackTraceToString(e));
        }
        return null;
    }

    public static void removeTempFile(File file) {
         file.delete();
    }

    /**
     * Resolves pattern against the working directory without checking that the path exists.
     */
    public static String GetPath(String pattern) {
        File file = new File(pattern);
        return file.getAbsolutePath();
    }

    /**
     * Returns {directory with trailing separator, last name}, found by cutting the name's length
     * off the absolute path; with working directory /home/u, "data/a.txt" gives {"/home/u/data/",
     * "a.txt"}.
     */
    public static String[] splitFileName(String i_file) {
        File file = new File(i_file);
        String name = file.getName();
        String path = file.getAbsolutePath();
        return new String[]{path.substring(0, path.length() - name.length()), name};
    }

    public static class FileInfo {
        public String fileName;
        public boolean isDir;
    }

    /**
     * Like splitFileName's first element but keeps the path as given, so relative stays relative;
     * "dir/f.txt" gives "dir/" and a bare "f.txt" gives "".
     */
    public static String getRelativePath(String i_file) {
        File file = new File(i_file);
        String name = file.getName();
        String path = file.getPath();
        String result = path.substring(0, path.length() - name.length());
        // Backslashes become forward slashes so callers always see '/' separators.
        result = result.replace('\\','/');
        return result;
    }

    /**
     * Treats dir as a path inside a folder and lists only plain files of that folder; "logs/x"
     * lists files in "logs", and a bare name lists the working directory.
     */
    public static String[] dirList(String dir) {
        String folder = splitFileName(dir)[0];
        File file = new File(folder);
        File[] list = file.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile();
            }
        }
        );
        // listFiles returns null when the folder is missing or unreadable; callers get an empty
        // array instead.
        if (list == null)
        	return new String[0];
        String[] fileNames = new String[list.length];
        for (int i = 0; i < list.length; i++)
            fileNames[i] = list[i].getName();
        return fileNames;
    }

    /**
     * Same parent-folder rule as dirList, but directories are included and flagged through isDir.
     */
    public static FileInfo[] dirFullList(String dir) {
        File file = new File(dir);
        String name = file.getName();
        String full = file.getAbsolutePath();
        file = new File(full.substring(0, full.length() - name.length()));
        File[] list = file.listFiles();
        if (list == null)
        	return new FileInfo[0];
        FileInfo[] info = new FileInfo[list.length];
        for (int i = 0; i < list.length; i++) {
            info[i] = new FileInfo();
            info[i].fileName = list[i].getName();
            info[i].isDir = list[i].isDirectory();
        }
        return info;
    }

    /**
     * MIME_HEADER embeds the same boundary that getMimeMessage passes to setBoundary, so the two
     * stay consistent.
     */
    public static final String BOUNDARY = "__ZENTERA_WEBLOAD_BOUNDARY";
    public static final String MIME_HEADER = "MIME-Version: 1.0\r\nContent-Type: multipart/mixed;\r\n\tboundary=\"" + BOUNDARY + "\"";


    /**
     * Builds a multipart message: part 0 holds i_contents, then each non-null i_files entry adds
     * one attachment part in order. i_isFile and i_encodingType are read with the same index as
     * i_files, so each must be at least as long as i_files. A true i_isFile flag means the entry
     * is a path whose file is attached; false means the entry itself is the attachment text.
     */
    public static String getMimeMessage(String i_contents , String[] i_files , boolean[] i_isFile , int[] i_encodingType) {
    	Log log = LogFactory.getLog(Utilities.class);
    	if (log.isDebugEnabled())
    		log.debug("getMimeMessage: enter");
    	
        try {
            Mime mime = new Mime();
            // A null body becomes a single space so part 0 always has content.
            if (i_contents == null)
                i_contents = " ";
            if (i_files == null)
            	i_files = new String[0];
            // The first pass counts non-null entries so setPartCount is called before any part is
            // filled; {"a.txt", null, "b"} gives count 2 and three parts.
            int count = 0;
            for (int i = 0 ; i < i_files.length ; i++) {
                if (i_files[i] != null)
                    count++;
            }
        	if (log.isDebugEnabled())
        		log.debug("getMimeMessage: partCount=" + (count + 1));
            mime.setPartCount(count + 1);
            mime.setBoundary(BOUNDARY);
            mime.setPartDecodedString(0 , i_contents.getBytes());
            // The body gets an empty disposition; decodeMessage relies on that to tell body text
            // from attachments.
            mime.setPartContentDisposition(0, "");
        	if (log.isDebugEnabled())
        		log.debug("getMimeMessage: set part 0 to:\n " + i_contents);
            // idx numbers MIME parts apart from i because null entries are skipped; in the example
            // above "b" at i=2 becomes part 2.
            int idx = 1;
            for (int i = 0 ; i < i_files.length ; i++) {
                if (i_files[i] != null) {
                	if (i_isFile[i]) { //set the file name
	                    // Only the last path segment is used as the attachment's filename and
	                    // name.
	                    String fileName = new File(i_files[i]).getName();
	                    mime.setPartDecodedFile(idx, i_files[i]);
	                    mime.setPartFilename(idx, fileName);
	                    mime.setPartName(idx, fileName);
	                    if (log.isDebugEnabled())
	                		log.debug("getMimeMessage: set part " + idx + " to attachment , file =" + fileName);
                	}
                	else { //set the string
                		mime.setPartDecodedString(idx, i_files[i].getBytes());
                		if (log.isDebugEnabled())
                    		log.debug("getMimeMessage: set part " + idx + " to attachment , string =" + i_files[i]);
                	}
                    mime.setPartContentDisposition(idx, "attachment");
                    mime.setPartEncoding(idx, i_encodingType[i]);
                	if (log.isDebugEnabled())
                		log.debug("getMimeMessage: set part " + idx + " encoding to =" + i_encodingType[i]);
                    idx++;
                }
            }
            // Encoding must run after every part is configured; getMessage then yields the encoded
            // bytes, turned into a String with the platform default charset.
            mime.encodeToString();
            return new String(mime.getMessage());
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(RVThrowable.stackTraceToString(e));
        }
        return null;
    }

    /**
     * Overwrites fileName with data and returns "" on success or the exception's message on
     * failure, which may itself be null. synchronized makes all calls run one at a time across
     * threads.
     */
    public static synchronized String saveToFile(String fileName, String data) {
        try (FileWriter writer = new FileWriter(fileName)) {
            writer.write(data, 0, data.length());
            writer.flush();
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Uses the platform default charset.
     */
    public static byte[] stringToBytes(String str) {
        return str.getBytes();
    }

            private Log log = LogFactory.getLog(getClass());
            /**
             * Turns a Mime part-encoding code into a display name; any code outside 0 to 4 gives
             * "Unknown".
             */
            static private String getEncodingValue(int code) {
                String encodingValue;
                switch (code) {
                    case 0:
                        encodingValue = "7 Bit";
                        break;
                    case 1:
                        encodingValue = "Quoted-Printable";
                        break;
                    case 2:
                        encodingValue = "Base64";
                        break;
                    case 3:
                        encodingValue = "8 Bit";
                        break;
                    case 4:
                        encodingValue = "Binary";
                        break;
                    default:
                        encodingValue = "Unknown";
                }
                return encodingValue;
            }

            /**
             * Turns each bare LF into CRLF and leaves existing CRLF pairs alone, so "a\nb\r\nc"
             * becomes "a\r\nb\r\nc". temp is twice the input length, the worst case where every
             * byte is a bare LF.
             */
            public static String modifyNewLine(String str) {
                byte[] bytes = str.getBytes();
                byte[] temp = new byte[bytes.length * 2];
                int j = 0;
                for (int i = 0; i < bytes.length; i++) {
                    // Checking the previous input byte stops an existing CRLF from gaining a
                    // second CR; the i == 0 test avoids reading before the array start.
                    if (bytes[i] == 0x0A && (i == 0 || bytes[i - 1] != 0x0D)) {
                        temp[j++] = 0x0D;
                        temp[j++] = bytes[i];
                    } else {
                        temp[j++] = bytes[i];
                    }
                }
                return new String(temp, 0, j);
            }

            /**
             * One non-body part read back by decodeMessage; size is the part size Mime reports.
             */
            public static class Attachment{
                public String contentEncoding;
                public String contentType;
                public String fileName;
                public String partName;
                public String messageText;
                public int size;
            }

            /**
             * Result of decodeMessage; attachments holds Attachment objects and starts empty so it
             * is never null.
             */
            public static class MessageInfo{
                public String headers;
                public Object[] attachments;
                public String messageText;
                public int size;

                public MessageInfo()
                {
                    attachments = new Object[0];
                }

            }



            /**
             * Decodes message into a MessageInfo. When headers is non-null they are rebuilt as
             * header text and set apart from message; otherwise message alone is handed to Mime.
             * Any exception is logged and null is returned.
             */
            public static MessageInfo decodeMessage(PopHeadersContainer[] headers, String message)
        	{
            	Log log = LogFactory.getLog(Utilities.class);
            	if (log.isDebugEnabled())
            		log.debug("decodeMessage: enter");
                Mime mime;
                try {
                    mime = new Mime();
                    String headersString = "";
                    if (headers != null) {
                    	if (log.isDebugEnabled())
                    		log.debug("decodeMessage: headers length=" + headers.length);
                        for (int i = 0 ; i < headers.length ; i++) {
                            PopHeadersContainer curHeader = headers[i];
                        	if (log.isDebugEnabled())
                        		log.debug("decodeMessage: header key=" + curHeader.key);
                        	if (log.isDebugEnabled())
                        		log.debug("decodeMessage: header value=" + curHeader.values[0]);
                            // Each header becomes "key:" plus its first value, with further values
                            // after tabs, ending in CRLF; key "To" with values {"a","b"} gives
                            // "To:a\tb\r\n". Every header needs at least one value because
                            // values[0] is always read.
                            headersString += curHeader.key + ":";
                            headersString += curHeader.values[0];
                            for (int j = 1; j < curHeader.values.length; j++) {
                            	if (log.isDebugEnabled())
                            		log.debug("decodeMessage: value = " + curHeader.values[j]);
                                headersString += "\t" + curHeader.values[j];
                            }
                            headersString += "\r\n";
                        }
                        // Bare LFs inside header values are normalized to CRLF to match the line
                        // endings added above.
                        headersString = modifyNewLine(headersString);
                    	if (log.isDebugEnabled())
                    		log.debug("decodeMessage: headers = \n" + headersString);
                        mime.setMessageHeaders(headersString);
                        mime.setMessage(message.getBytes());
                  } else {
                        mime.setMessage(message.getBytes());
                  }
                    // Decoding must follow setMessage; part counts and contents are only read
                    // afterwards.
                    mime.decodeFromString();

                    String str = "";
                    LinkedList list = new LinkedList();
                    MessageInfo info = new MessageInfo();
                    info.headers = mime.getMessageHeaders();
                    int partCount = mime.getPartCount();
                	if (log.isDebugEnabled())
                		log.debug("decodeMessage: partCount = " + partCount);
                    // Parts with an empty disposition are joined into messageText and their sizes
                    // summed into info.size; every other part becomes an Attachment in part order,
                    // so info.size counts body parts only.
                    if (partCount > 0) { // decode each part
                        String contentDisposition = null;
                        for (int i = 0; i < partCount; i++) {
                            contentDisposition = mime.getPartContentDisposition(i);
                        	if (log.isDebugEnabled())
                        		log.debug("decodeMessage: decoding part " + i + ", contentDisposition = " + contentDisposition);
                            if (contentDisposition.equals("")) {
                            	if (log.isDebugEnabled())
                            		log.debug("decodeMessage: decoding part " + i + "  as a string");
                                str += new String(mime.getPartDecodedString(i));
                                info.size += mime.getPartSize(i);
                            } else {
                            	if (log.isDebugEnabled())
                            		log.debug("decodeMessage: decoding part " + i + " as a file");
                                Attachment attach = new Attachment();
                                attach.contentEncoding = getEncodingValue(mime.getPartEncoding(i));
                                attach.contentType = mime.getPartContentType(i);
                                attach.fileName = mime.getPartFilename(i);
                                attach.messageText = new String(mime.getPartDecodedString(i));
                            	if (log.isDebugEnabled())
                            		log.debug("decodeMessage: attachment message = " + attach.messageText);
                                attach.partName = mime.getPartName(i);
                                attach.size = mime.getPartSize(i);
                                list.add(attach);
                            }
                        }
                        info.messageText = new String(str);
                        info.attachments = list.toArray();
                    	if (log.isDebugEnabled())
                    		log.debug("decodeMessage: total attachments = " + info.attachments.length);
                    } else { // no attachments
                    	if (log.isDebugEnabled())
                    		log.debug("decodeMessage: no attachments to the message");
                    	info.messageText = new String(mime.getMessage());
                        info.size = mime.getMessage().length;
                    }
                    return info;
                } catch (Exception e) {
                	if (log.isErrorEnabled())
                		log.error(RVThrowable.stackTraceToString(e));
                	return null;
                }
            }

            /**
             * Returns {code, text}. A null errorString or a client-side error gives {"-1",
             * message}. A server string like "550 File not found" gives {"550", " File not
             * found"}, keeping the leading space. Without a space, or with a non-integer first
             * token, it returns {"-1", errorString} untrimmed.
             */
            public static String[] parseError(
                    String errorString,
                    String message,
                    boolean serverSideResponse ) {

                String[] err = new String[]{"-1", errorString};
                if (errorString == null || !serverSideResponse)
                    err[1] = message;
                else {
                    errorString = errorString.trim();
                    int i;
                    i = errorString.indexOf(" ");
                    if (i == -1)
                        return err;

                    String num = errorString.substring(0, i);
                    try {
                        // parseInt only validates the token; the token string itself is stored, so
                        // "0550" stays "0550".
                        Integer.parseInt(num);
                    } catch (NumberFormatException ex) {
                        return err;
                    }
                    err[0] = num;
                    err[1] = errorString.substring(i);
                }

                return err;
            }
}
