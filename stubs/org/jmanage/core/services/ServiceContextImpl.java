/*
 * Stand-in for jManage's service context (jManage is not served). It opens one JMX connection,
 * on first use, to its jmx-service-url with the JDK's JMX remote client, and keeps it. Every
 * server type goes through that client, so vendor protocols (t3, iiop, P4) fail there.
 */
package org.jmanage.core.services;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.jmanage.core.auth.User;

public class ServiceContextImpl implements ServiceContext {

    private Map<String, String> moduleConfiguration;
    private MBeanServerConnection connection;

    public void setAppServerType(String appServerType) {
    }

    /** The login comes from the module configuration, where JMXPMCore puts the same one. */
    public void setUser(User user) {
    }

    public void setModuleConfiguration(Map<String, String> moduleConfiguration) {
        this.moduleConfiguration = moduleConfiguration;
    }

    synchronized MBeanServerConnection getConnection() throws Exception {
        if (connection == null) {
            String login = moduleConfiguration.get("login");
            String password = moduleConfiguration.get("password");
            Map<String, Object> env = new HashMap<String, Object>();
            if (login != null)
                env.put(JMXConnector.CREDENTIALS, new String[]{login, password});
            JMXServiceURL url = new JMXServiceURL(moduleConfiguration.get("jmx-service-url"));
            connection = JMXConnectorFactory.connect(url, env).getMBeanServerConnection();
        }
        return connection;
    }
}
