package com.zentera.util.log;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;

/**
 * A log4j file appender whose file lands in the log folder (LOG_DIR), so that
 * a javalogconfig.ini can name it with a plain file name.
 */
public class RDFileAppender extends FileAppender {

    /**
     * Static, so one folder applies to every appender in the JVM; while null, file names are used
     * as configured.
     */
    private static String logDir = null;

    public static String getLogDir() {
        return logDir;
    }

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
            throws IOException {
        if (logDir != null) {
            // Only the last path element is kept: "logs/app.log" with log folder "out" becomes
            // "out/app.log".
            fileName = new File(logDir, new File(fileName).getName()).getPath();
        }
        super.setFile(fileName, append, bufferedIO, bufferSize);
    }
}
