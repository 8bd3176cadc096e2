/*
 * Sends debug text to an optional log file and an optional AWT window list, both kept in static
 * fields that stay null until SetLogFile or SetLogWindow sets them; WriteMessage writes to
 * whichever are set and ignores null text.
 */
package com.zentera.util.general;

import java.awt.Frame;
import java.awt.List;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public final class DebugMessages {

    private static PrintWriter LogFile = null;
    private static Frame LogWindow = null;
    private static List LogList = null;

    public static void SetLogFile( String logfilename)
		throws IOException
    {
		if (logfilename == null)
			return;
		if (logfilename.equals(""))
			return;
		// The new writer is opened before the old one is closed, so if the open throws, the
		// previous file stays in use.
		PrintWriter previousLogFile = LogFile;
		LogFile = new PrintWriter(new FileOutputStream(logfilename), true);
		if (previousLogFile != null)
			previousLogFile.close();
    }

    public static void SetLogWindow( String title, int width, int height)
    {
		LogWindow =  new Frame(title);
		LogList = new List(1, false);
		LogWindow.setSize(width, height);
		LogWindow.add(LogList);
		LogWindow.show();
    }

    public static void WriteMessage(String message)
    {
		if (message == null)
			return;

		if ( LogFile != null)
			LogFile.println(message);

		if ( LogWindow != null)
			LogList.add(message);
    }
}
