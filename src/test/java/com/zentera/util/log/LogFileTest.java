/*
 * Points LogConfigFile at a log4j properties file that sends com.zentera.util.log at DEBUG to
 * RDFileAppender, sets that appender's folder, and checks that a logged line reaches java.log
 * there. It then sets up file logging in code with Log.initCfg and checks that messages and stack
 * traces are appended to a file that already has content.
 */
package com.zentera.util.log;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileTest {

    @Test
    void logsThroughRDFileAppenderIntoTheLogFolder(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("javalogconfig.ini");
        Files.writeString(config, "log4j.category.com.zentera.util.log=DEBUG, file\n"
                + "log4j.appender.file=com.zentera.util.log.RDFileAppender\n"
                + "log4j.appender.file.File=java.log\n"
                + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.file.layout.ConversionPattern=%p %m%n\n");
        Path logDir = Files.createDirectory(dir.resolve("log"));
        // Both settings are static and are set before the first use of Log in this test. The
        // relative File=java.log is expected to land in the folder given to setLogDir.
        LogConfigFile.fileName = config.toString();
        RDFileAppender.setLogDir(logDir.toString());

        assertTrue(Log.isLogging());
        Log.logCategory.info("hello from the test");

        assertTrue(Files.readString(logDir.resolve("java.log")).contains("INFO hello from the test"));

        // file logging set up in code appends to what the file holds, stack traces included
        Path file = Files.writeString(logDir.resolve("code.log"), "earlier\n");
        Log.initCfg(false, true, file.toString());
        Log.logCategory.info("appended");
        Log.printStackTrace(new Exception("traced"));
        String text = Files.readString(file);
        assertTrue(text.startsWith("earlier") && text.contains("appended") && text.contains("traced"), text);
    }
}
