/*
 * Sends log messages either to java.util.logging alone or, once initNativeLogger has loaded the
 * native library, to two native methods as well. A single lazily created instance comes from
 * getLogger. The static flag set by initNativeLogger is read on each call of debug, log, error and
 * warn, so calling it once switches all later messages to the native path. error can also open a
 * Swing error dialog through showError, and stackTraceToString turns a throwable into text for the
 * native calls.
 */
package com.zentera.soapws;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class NativeLogger {

    /**
     * Volatile so that the unsynchronized logging methods on other threads see the value written
     * inside the synchronized initNativeLogger.
     */
    private static volatile boolean nativeLoggerInitialized = false;
    /**
     * Written only inside the synchronized getLogger and null until its first call.
     */
    private static NativeLogger instance = null;

    private static Logger javaLogger = Logger.getLogger (NativeLogger.class.getName ());

    /**
     * Reached only while the flag is true, because a native method called before its library is
     * loaded throws UnsatisfiedLinkError.
     */
    private native void WlTraceMsg (String p_polyString);

    private native void WlErrorMsg (String p_polyString);

    private NativeLogger () {
    }

    /**
     * Call in order to enable the native logger. 
     * If this method is not called, the java {@link Logger} will be used instead.
     */
    public static synchronized void initNativeLogger () {
        // Repeated calls return here, so the library is loaded at most once.
        if (nativeLoggerInitialized)
            return;

        System.loadLibrary ("PMJMX");

        // Set only after loadLibrary returns. If loading throws, the flag stays false, the Java
        // logger keeps being used, and a later call tries again.
        nativeLoggerInitialized = true;
    }

    public static synchronized NativeLogger getLogger() {
        if (instance != null) {
            return instance;
        }
        instance = new NativeLogger();
        return instance;
    }

    public void debug(String msg) {
        // With the native path on, debug output goes at FINE, which the default INFO configuration
        // hides. Without it, the output goes at INFO and is also echoed to stdout. Debug text
        // never reaches native code.
        if (nativeLoggerInitialized) {
            javaLogger.fine(msg);
        } else {
            javaLogger.info(msg);
            System.out.println (msg);
        }
    }

    public void log(String msg) {
        if (nativeLoggerInitialized) {
            WlTraceMsg (msg);
            javaLogger.info (msg);
        } else {
            javaLogger.info (msg);
        }
    }

    public void error(String msg) {
        error (msg, null);
    }

    public void error(String msg, Throwable t) {
        error (msg, t, false);
    }

    public void error(String msg, Throwable t, boolean p_ShowErrorDialog) {
        if (nativeLoggerInitialized) {
            // Both branches record the throwable at SEVERE. The native branch also appends the
            // stack trace text; when t is null, the concatenation appends the word null.
            javaLogger.log (Level.SEVERE, msg, t);
            WlErrorMsg (msg + "\n" + stackTraceToString (t));

        } else {
            javaLogger.log (Level.SEVERE, msg, t);
        }

        // The dialog comes after logging, so the message is already recorded while the modal
        // dialog blocks.
        if (p_ShowErrorDialog) {
            showError (msg, t);
        }
    }

    public void showError(String message, Throwable t) {
        try {
            // A look-and-feel failure is only printed, and the dialog is still shown.
            UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName ());
        } catch (Exception e) {
            e.printStackTrace ();
        }

        // JOptionPane renders each array element on its own line. The second line is the
        // throwable's toString, or empty when t is null.
        String[] multiLineMsg = new String[] { message, t == null ? "" : t.toString () };

        JOptionPane pane = new JOptionPane ();
        pane.setMessage (multiLineMsg); // set the message
        pane.setMessageType (JOptionPane.ERROR_MESSAGE); // set message type

        // createDialog returns a modal dialog, so setVisible blocks until the user closes it, and
        // dispose then frees it.
        JDialog d = pane.createDialog (null, "Error");
        d.setVisible (true);
        d.dispose ();
    }

    public static String stackTraceToString(Throwable t) {

        // Null input gives null, which the concatenations in error and warn render as the word
        // null.
        if (t == null) {
            return null;
        }

        final StringWriter sw = new StringWriter ();
        final PrintWriter pw = new PrintWriter (sw);

        t.printStackTrace (pw);

        return sw.toString ();

    }

    public void warn(String msg) {
        warn (msg, null);
    }

    public void warn(String msg, Throwable t) {
        if (nativeLoggerInitialized) {
            javaLogger.log (Level.WARNING, msg, t);
            // Warnings go to the native trace sink with their stack trace, not to WlErrorMsg.
            WlTraceMsg (msg + "\n" + stackTraceToString (t));
        } else {
            javaLogger.log (Level.WARNING, msg, t);
        }
    }

}
