/*
 * Starts an Apache SSHD server on loopback with a host key generated into a temporary folder, a
 * password check for one user, and a command factory that runs each command as a local process. It
 * then drives the SSH provider through RootPmmProvider. The test checks the counters of host
 * "Default", reads two of them, refreshes, and expects init with a wrong password to fail.
 */
package com.zentera.pmm.ssh;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.pmm.core.RootPmmProvider;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Against an SSH server on loopback that runs the commands on this machine. */
class SSHPmmProviderTest
{
    @Test
    void readsLoadAndMemoryOfTheHost(@TempDir Path dir) throws Exception
    {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 binds any free port; getPort gives the bound port once start has run.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
        server.setPasswordAuthenticator((user, password, session) -> "monitor".equals(user) && "secret".equals(password));
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.start();
        try
        {
            String connection = "pmm_provider=SSH;host=127.0.0.1;port=" + server.getPort() + ";user=monitor;password=";
            RootPmmProvider provider = new RootPmmProvider();
            assertEquals(0, provider.init(connection + "secret"));

            List<String> counters = Arrays.asList(provider.getCounters("Default"));
            // Uses containsAll rather than equality, so counters beyond these five do not fail the
            // test; the full list is printed on failure.
            assertTrue(counters.containsAll(List.of("Load average 1 min", "Load average 5 min", "Load average 15 min",
                    "MemTotal", "MemFree")), counters.toString());
            String[] values = provider.getMBeanValue("Default", new String[] { "MemTotal", "Load average 15 min" });
            assertEquals(2, values.length);
            for (String value : values)
                Double.parseDouble(value.substring(value.indexOf('=') + 1));
            assertEquals(0, provider.refresh());

            assertNotEquals(0, new RootPmmProvider().init(connection + "wrong"));
        }
        finally
        {
            // Stops the server even when an assertion above fails.
            server.stop(true);
        }
    }
}
