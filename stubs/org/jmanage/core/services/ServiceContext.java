/*
 * Stand-in for jManage's service context (jManage is not served): which server to reach and how.
 */
package org.jmanage.core.services;

import java.util.Map;

import org.jmanage.core.auth.User;

public interface ServiceContext {

    void setAppServerType(String appServerType);

    void setUser(User user);

    /** Keys host, port, jndi-path, jmx-service-url, and login and password when given. */
    void setModuleConfiguration(Map<String, String> moduleConfiguration);
}
