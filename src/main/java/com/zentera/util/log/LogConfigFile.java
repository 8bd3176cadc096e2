package com.zentera.util.log;

/**
 * Holds the name of the log configuration file.
 * Its class is also used as the name of the log category.
 *
 *  @see Log
 *
 */

public class LogConfigFile {

    /**
     * Must be set before Log loads to override the default.
     */
    public static String   fileName = null;
}
