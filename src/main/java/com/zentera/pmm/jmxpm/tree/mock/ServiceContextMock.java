/*
 * Stands in for the service context and discards every setting it is given, since MBeanServiceMock
 * never reads its context.
 */
package com.zentera.pmm.jmxpm.tree.mock;

import java.util.Map;

import org.jmanage.core.auth.User;
import org.jmanage.core.services.ServiceContext;

/**
 * Context for MBeanServiceMock, which needs no server settings.
 */
public class ServiceContextMock implements ServiceContext {

    /**
     * Does nothing, like the two setters below.
     */
    public void setAppServerType(String appServerType) {
    }

    public void setUser(User user) {
    }

    public void setModuleConfiguration(Map<String, String> moduleConfiguration) {
    }
}
