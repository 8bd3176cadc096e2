package com.zentera.util.rvexception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RVThrowable {

    /**
     * @return the stack trace of t as text, or null when t is null
     */
    public static String stackTraceToString(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
