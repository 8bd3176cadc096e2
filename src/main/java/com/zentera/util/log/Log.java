package com.zentera.util.log;

import com.zentera.wlutil.TVEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * Utility class used to log any kind of information into a log file.
 * The log mechanism is a wrapper for apache log4j.
 * The configuration is read statically from javalogconfig.ini in $TV_BIN,
 * and can be reloaded using the initCfg functions.<br/>
 *
 * A typical usage will be : <br><CODE><PRE>
 *  if (Log.isLogging)
 *		Log.logCategory.debug("message to log");
 *  </PRE></CODE>
 * It is more efficient to use the "if" statement when the message string
 * requires to be concacted from tokens every time when logging.
 *
 * @see org.apache.log4j.Category
 */

public class Log {

  public static Category onOffCategory = null;
  public static Category logCategory = null;
  public static boolean isLogging = false;

  private static boolean logToConsole = false;
  private static boolean logToFile = false;
  private static PrintStream logPrintStream = null;

  static {
	// Respects a file name assigned before this class loads.
	if (LogConfigFile.fileName == null) {
	  try {
		// If TV_BIN cannot be read, the relative name falls back to the working directory.
		LogConfigFile.fileName = TVEnv.getTVEnvVar("TV_BIN") + File.separator + "javalogconfig.ini";
	  } catch (Exception e) {
		System.out.println("Exception on TVEnv.getTVEnvVar(\"TV_BIN\")");
		LogConfigFile.fileName = "javalogconfig.ini";
		System.out.println("Using configuration file: " + LogConfigFile.fileName);
	  }
	}

	if (RDFileAppender.getLogDir() == null) {
	  try {
		  RDFileAppender.setLogDir(TVEnv.getTVEnvVar("LOG_DIR"));
	  } catch (Exception e) {
		System.out.println("Exception on TVEnv.getTVEnvVar(\"LOG_DIR\")");
		// The fallback is an absolute path at the filesystem root.
		RDFileAppender.setLogDir(File.separator + "log" + File.separator);
		System.out.println("Using log dir: " + RDFileAppender.getLogDir());
	  }
	}

	// Configures before the categories are fetched, so isLogging reflects the file.
	initCfg(LogConfigFile.fileName);

	onOffCategory = Category.getInstance(Log.class);
	// isLogging caches the Log category level; it changes only when an initCfg overload that
	// refreshes it runs.
	isLogging = onOffCategory.isDebugEnabled();

	// Messages go to the LogConfigFile category, which is separate from the on/off switch
	// category.
	logCategory = Category.getInstance(LogConfigFile.class);

	if (isLogging) {
	  Date date = new Date(System.currentTimeMillis());
	  logCategory.debug( "\n\n\nLog (priority is " +logCategory.getPriority() + ") is started on " + date);
	}
	else
	  System.out.println("Logging for Java is not enabled");
  }

  // Loads the log configuration from the given properties file
  public static void initCfg(String configFileName)
  {
	try {
	  // This overload does not refresh isLogging.
	  PropertyConfigurator.configure(configFileName);
	} catch (Exception e) {
	  System.out.println("Failed to load log configuration file: " + configFileName);
	  e.printStackTrace();
	}
  }

  /**
   * Configures logging to the console and/or to a file.
   *
   * @param _logToConsole   Log to the console
   * @param _logToFile      Log to the given file
   * @param logFileName     Log file name
   *
   */
  public static void initCfg(boolean _logToConsole, boolean _logToFile, String logFileName)
  {
	try {
	  PatternLayout patternLayout = new PatternLayout("[%t] %p %l - %m%n");
      
      if (_logToConsole) {
        ConsoleAppender consoleAppender = new ConsoleAppender(patternLayout); // ConsoleAppender.SYSTEM_OUT
        // BasicConfigurator adds to the root, so repeated calls attach duplicate appenders.
        BasicConfigurator.configure(consoleAppender);
        logToConsole = true;
      }

      if (_logToFile) {
        FileAppender fileAppender = new FileAppender(patternLayout, logFileName, true);
        BasicConfigurator.configure(fileAppender);
    	  // Opens the same file a second time, appending like FileAppender does.
    	  FileOutputStream fileOutputStream = new FileOutputStream(logFileName, true);
		  logPrintStream = new PrintStream(fileOutputStream, true);
        logToFile = true;
      }

	  isLogging = onOffCategory.isDebugEnabled();
    }
	catch (Exception e) {
	  System.out.println("Exception on init log utility");
	  e.printStackTrace();
    }
  }

    /**
     * Log configuration parameters, programmatically.
     * If required, configuration can be loaded through this method.
     * The decision if to print or not taken by onOffCetegory var
     *
     * @see org.apache.log4j.PropertyConfigurator
     *
     * @param properties     Log configuration parameters
     *
     */
    public static void initCfg(Properties properties) {
      // Unlike the file overload, a failure here propagates to the caller.
      PropertyConfigurator.configure(properties);
      isLogging = onOffCategory.isDebugEnabled();
    }

  /**
   * Are we logging mode enabled ?
   *
   * @return boolean    True if we are logging mode is enabled.
   *
   */
  public static boolean isLogging() {
	return isLogging;
  }

  // Log function for runtime exception
  public static void printStackTrace(Exception e)
  {
	// Prints nothing unless the boolean initCfg enabled the console or file output.
	if (logToConsole)
	  e.printStackTrace();
	if (logToFile)
	  e.printStackTrace(logPrintStream);
  }

  public static void main(String[] args)
  {
	// Expects a configuration file path as the first argument.
	initCfg(args[0]);
	logCategory.debug("Debug message");
	logCategory.info("Info message");
  }

}
