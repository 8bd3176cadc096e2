/*
 * Keeps one SSH session to a Linux host and reads its counters into named values through it. init
 * lets the base class set up first and stops on a nonzero result, then opens the session and takes
 * a first reading with refresh. Each refresh runs two cat commands through execute, which opens
 * and closes its own exec channel on the shared session. The values are stored as text. The return
 * codes are 0 for success, 1 when a read fails, 3 when the connection fails, and otherwise
 * whatever the base init returned.
 */
package com.zentera.pmm.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.zentera.pmm.core.AbstractPmmProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads a Linux host's counters over SSH: the three load averages of /proc/loadavg and each
 * "Name: value" line of /proc/meminfo (values in kB).
 * Keys: host, port (22 if not given), user, password, plus pmm-extensions-dir and filter-filename
 * read by AbstractPmmProvider. The host key is not checked.
 */
public class SSHPmmProvider extends AbstractPmmProvider
{
    /**
     * Set by init and used by every later execute call; it stays open across refreshes.
     */
    private Session session;

    public SSHPmmProvider(Map<String, String> connectionMap)
    {
        super(connectionMap);
    }

    @Override
    public int init()
    {
        int res = super.init();
        if (res != 0)
            return res;

        // When the port key is missing, the session uses 22.
        String port = this.connectionMap.get("port");
        try
        {
            this.session = new JSch().getSession(this.connectionMap.get("user"), this.connectionMap.get("host"),
                    port == null ? 22 : Integer.parseInt(port));
            this.session.setPassword(this.connectionMap.get("password"));
            this.session.setConfig("StrictHostKeyChecking", "no");
            // Waits up to 30 seconds for the connection and login.
            this.session.connect(30000);
        }
        catch (JSchException e)
        {
            this.logger.error("Error connecting to " + this.connectionMap.get("host"), e);
            // Returning 3 keeps a failed connection apart from a failed read, which refresh
            // reports as 1.
            return 3;
        }

        // The values are ready as soon as init succeeds.
        return this.refresh();
    }

    @Override
    public int refresh()
    {
        // Dropping the old values first means a name that no longer appears in the output does not
        // keep a stale value.
        this.clear();
        try
        {
            // A line such as "0.52 0.58 0.59 1/389 12345" splits into five fields, and only the
            // first three are used; output with fewer fields throws
            // ArrayIndexOutOfBoundsException, which is caught below.
            String[] load = this.execute("cat /proc/loadavg").trim().split("\\s+");
            this.addValue("Load average 1 min", load[0]);
            this.addValue("Load average 5 min", load[1]);
            this.addValue("Load average 15 min", load[2]);

            for (String line : this.execute("cat /proc/meminfo").split("\n"))
            {
                // A line such as "MemTotal:       16318480 kB" becomes the name "MemTotal" with
                // the value "16318480".
                int colon = line.indexOf(':');
                // A line with no colon, such as the empty piece after a trailing newline, is
                // skipped, and so is a line that starts with a colon.
                if (colon > 0)
                    this.addValue(line.substring(0, colon), line.substring(colon + 1).replace("kB", "").trim());
            }
        }
        catch (JSchException | IOException | ArrayIndexOutOfBoundsException e)
        {
            this.logger.error("Error reading counters over SSH", e);
            return 1;
        }
        return 0;
    }

    /**
     * Runs a command on the session and returns its standard output.
     */
    private String execute(String command) throws JSchException, IOException
    {
        // Each command gets a fresh channel; the finally block closes only the channel, so the
        // session stays usable for the next command.
        ChannelExec channel = (ChannelExec) this.session.openChannel("exec");
        try
        {
            channel.setCommand(command);
            // The stream is taken before connect so that it is ready before the command's output
            // starts.
            InputStream in = channel.getInputStream();
            channel.connect(30000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads until the remote command closes its standard output; standard error is not
            // collected.
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
        finally
        {
            channel.disconnect();
        }
    }
}
