/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * The FTP engine that Ftp and ipworksssl.Ftps share, over commons-net's FTPClient (FTPSClient
 * for Ftps). Every action blocks until the server has answered; events fire on the calling
 * thread during the call. Every command and reply goes to PITrail (direction 0 and 1). A 4xx or
 * 5xx reply fires error and throws E with the reply text ("550 No such file").
 *
 * TransferMode: 1 is ASCII (TYPE A, line ends turned to CRLF on the wire and back to this
 * machine's on the way in); any other value, 0 (the default) among them, is binary (TYPE I).
 * StartByte: a decimal offset; upload and download send REST with it, and every transfer skips
 * that many bytes of LocalFile (download writes LocalFile from there and cuts it at the end).
 * Listings: a dirList per entry, fileTime as "yyyy-MM-dd HH:mm" ("" when the entry has none);
 * a name listing (NLST) gives each name as fileName and dirEntry, size 0, no time, not a directory.
 */
package ipworks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory;
import org.apache.commons.net.io.FromNetASCIIInputStream;
import org.apache.commons.net.io.ToNetASCIIOutputStream;

public abstract class FtpEngine<L, E extends Exception> extends NetComponent<L, E> {

    /** The session, made by newClient at each logon; null before the first one and after logoff. */
    protected FTPClient client;

    private String remoteHost = "";
    private int remotePort = 21;
    private String user = "";
    private String password = "";
    private String remoteFile = "";
    private String localFile = "";
    private long startByte;
    private int transferMode;
    private boolean passive;

    /** A new, unconnected client. */
    protected abstract FTPClient newClient();

    /** Sends command (with arg, or none when null) over a new data connection; null when refused. */
    protected abstract Socket openData(String command, String arg) throws IOException;

    /** Runs after a successful login (Ftps protects the data channel here). */
    protected void secure() throws IOException {
    }

    protected abstract void firePITrail(int direction, String message);
    protected abstract void fireStartTransfer();
    protected abstract void fireTransfer(long bytes, byte[] text);
    protected abstract void fireEndTransfer();
    protected abstract void fireDirList(String entry, String name, long size, String time, boolean isDir);
    protected abstract void fireError(int code, String description);
    protected abstract void fireConnectionStatus(String event, String description);

    private interface Step {
        void run() throws IOException;
    }

    public void setRemoteHost(String remoteHost) throws E {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) throws E {
        this.remotePort = remotePort;
    }

    public void setUser(String user) throws E {
        this.user = user;
    }

    public void setPassword(String password) throws E {
        this.password = password;
    }

    public void setRemoteFile(String remoteFile) throws E {
        this.remoteFile = remoteFile == null ? "" : remoteFile;
    }

    public void setLocalFile(String localFile) throws E {
        this.localFile = localFile;
    }

    public void setStartByte(String startByte) throws E {
        try {
            this.startByte = Long.parseLong(startByte.trim());
        } catch (NumberFormatException e) {
            throw error("Bad start byte: " + startByte, e);
        }
    }

    public void setTransferMode(int transferMode) throws E {
        this.transferMode = transferMode;
    }

    public void setPassive(boolean passive) throws E {
        this.passive = passive;
        if (client != null) {
            dataMode();
        }
    }

    /** Connects to RemoteHost:RemotePort and logs in as User. */
    public void logon() throws E {
        client = newClient();
        client.addProtocolCommandListener(new CommandTrail(this::firePITrail));
        InetAddress local = localAddress();
        io(() -> {
            if (local == null) {
                client.connect(remoteHost, remotePort);
            } else {
                client.connect(InetAddress.getByName(remoteHost), remotePort, local, 0);
            }
            check();
            fireConnectionStatus("Connected", "Connected to " + remoteHost + ":" + remotePort);
            client.login(user, password);
            check();
            secure();
            dataMode();
        });
    }

    /** Sends QUIT when connected and closes the session; does nothing when there is none. */
    public void logoff() throws E {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                io(() -> client.logout());
            }
        } finally {
            try {
                client.disconnect();
            } catch (IOException e) {
            }
            client = null;
            fireConnectionStatus("Disconnected", "Disconnected from " + remoteHost);
        }
    }

    /** Changes the server's directory at once. */
    public void setRemotePath(String remotePath) throws E {
        io(() -> client.changeWorkingDirectory(remotePath));
    }

    /** The server's current directory (PWD), or "" when it can't be had. */
    public String getRemotePath() {
        try {
            String path = client == null ? null : client.printWorkingDirectory();
            return path == null ? "" : path;
        } catch (IOException e) {
            return "";
        }
    }

    /** Sends the raw command line at once. */
    public void setCommand(String command) throws E {
        io(() -> client.sendCommand(command));
    }

    public void makeDirectory(String name) throws E {
        io(() -> client.makeDirectory(name));
    }

    public void removeDirectory(String name) throws E {
        io(() -> client.removeDirectory(name));
    }

    public void deleteFile(String name) throws E {
        io(() -> client.deleteFile(name));
    }

    /** Renames RemoteFile to newName. */
    public void renameFile(String newName) throws E {
        io(() -> {
            client.rnfr(remoteFile);
            check();
            client.rnto(newName);
        });
    }

    /** Lists the names matching RemoteFile (NLST). */
    public void listDirectory() throws E {
        list("NLST");
    }

    /** Lists RemoteFile in the server's long form (LIST). */
    public void listDirectoryLong() throws E {
        list("LIST");
    }

    /** LocalFile to RemoteFile, both from StartByte. */
    public void upload() throws E {
        send("STOR", remoteFile, startByte);
    }

    /** LocalFile from StartByte to the end of RemoteFile. */
    public void append() throws E {
        send("APPE", remoteFile, 0);
    }

    /** LocalFile from StartByte to a new file named by the server. */
    public void storeUnique() throws E {
        send("STOU", null, 0);
    }

    /** RemoteFile to LocalFile, both from StartByte. */
    public void download() throws E {
        io(() -> {
            type();
            try (Socket data = open("RETR", remoteFile, startByte);
                 FileChannel file = FileChannel.open(Paths.get(localFile), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                InputStream in = data.getInputStream();
                copy(transferMode == 1 ? new FromNetASCIIInputStream(in) : in, Channels.newOutputStream(file.position(startByte)));
                file.truncate(file.position());
            }
            done();
        });
    }

    private void send(String command, String arg, long restart) throws E {
        io(() -> {
            type();
            try (InputStream in = Files.newInputStream(Paths.get(localFile))) {
                in.skipNBytes(startByte);
                try (Socket data = open(command, arg, restart)) {
                    OutputStream out = data.getOutputStream();
                    out = transferMode == 1 ? new ToNetASCIIOutputStream(out) : out;
                    copy(in, out);
                    out.flush();
                }
            }
            done();
        });
    }

    private void list(String command) throws E {
        io(() -> {
            FTPFileEntryParser parser = command.equals("LIST")
                    ? new DefaultFTPFileEntryParserFactory().createFileEntryParser(client.getSystemType()) : null;
            String charset = client.getControlEncoding();
            try (Socket data = open(command, remoteFile.isEmpty() ? null : remoteFile, 0)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(data.getInputStream(), charset));
                for (String line; (line = in.readLine()) != null; ) {
                    byte[] text = (line + "\r\n").getBytes(charset);
                    fireTransfer(text.length, text);
                    if (parser == null) {
                        fireDirList(line, line, 0, "", false);
                        continue;
                    }
                    FTPFile f = parser.parseFTPEntry(line);
                    if (f != null) {
                        Calendar t = f.getTimestamp();
                        fireDirList(line, f.getName(), f.getSize(), t == null ? "" : String.format("%tF %<tR", t), f.isDirectory());
                    }
                }
            }
            done();
        });
    }

    /** Opens the data connection for command (after REST restart when above 0) and fires startTransfer. */
    private Socket open(String command, String arg, long restart) throws IOException {
        client.setRestartOffset(restart);
        Socket data = openData(command, arg);
        check();
        if (data == null) {
            throw new IOException(client.getReplyString().trim());
        }
        fireStartTransfer();
        return data;
    }

    /** Reads the reply that ends a transfer and fires endTransfer. */
    private void done() throws IOException {
        client.completePendingCommand();
        fireEndTransfer();
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            fireTransfer(n, Arrays.copyOf(buf, n));
        }
    }

    private void type() throws IOException {
        client.setFileType(transferMode == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
        check();
    }

    private void dataMode() {
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
    }

    /** Throws the last reply when it is a 4xx or 5xx one. */
    private void check() throws IOException {
        int code = client.getReplyCode();
        if (code >= 400) {
            String reply = client.getReplyString().trim();
            fireError(code, reply);
            throw new IOException(reply);
        }
    }

    /** Runs step on the session, then checks the last reply; failures become E. */
    private void io(Step step) throws E {
        if (client == null) {
            throw error("Not logged on", null);
        }
        try {
            step.run();
            check();
        } catch (IOException e) {
            throw error(e.getMessage(), e);
        }
    }
}
