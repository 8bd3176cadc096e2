package com.zentera.util.rvexception;

import com.zentera.soapws.NativeLogger;

/**
 * Static helper; the text is produced by NativeLogger.
 */
public class RVThrowable {

    /**
     * @return the stack trace of t as text, or null when t is null
     */
    public static String stackTraceToString(Throwable t) {
        return NativeLogger.stackTraceToString(t);
    }
}
