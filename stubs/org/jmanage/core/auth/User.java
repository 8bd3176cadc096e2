/*
 * Stand-in for jManage's user (jManage is not served): the login a context carries for
 * servers that take it from the user (WebSphere).
 */
package org.jmanage.core.auth;

public class User {

    private String username;
    private String plaintextPassword;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPlaintextPassword(String plaintextPassword) {
        this.plaintextPassword = plaintextPassword;
    }

    public String getUsername() {
        return username;
    }

    public String getPlaintextPassword() {
        return plaintextPassword;
    }
}
