/*
 * Loads the log configuration named by the first argument, then logs a debug and an info message,
 * each only when Log.isLogging is true.
 */
package com.zentera.util.log;

public class LogTest {

    public static void main(String[] args)
    {
	Log.initCfg(args[0]);

	logAgain();

	if (Log.isLogging)
	    Log.logCategory.info("logging directly");
    }

    static void logAgain()
    {
	if (Log.isLogging)
	    Log.logCategory.debug("logging with Log.logCategory");
    }
}
