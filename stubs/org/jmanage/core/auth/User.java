/*
 * Stand-in for jManage's user (jManage is not served): the login a context carries for
 * servers that take it from the user (WebSphere). ServiceContextImpl reads the same login from
 * its module configuration, so nothing is kept here.
 */
package org.jmanage.core.auth;

public class User {

    public void setUsername(String username) {
    }

    public void setPlaintextPassword(String plaintextPassword) {
    }
}
