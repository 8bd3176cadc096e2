package com.zentera.wlutil;

/**
 * Access to the product's environment variables (TV_BIN, LOG_DIR, ...).
 */
public class TVEnv {

    /**
     * @return the value of the environment variable
     * @throws IllegalStateException when the variable is not set
     */
    public static String getTVEnvVar(String name) {
        String value = System.getenv(name);
        // An unset variable fails here rather than as a null later on; an empty value is returned
        // unchanged.
        if (value == null) {
            throw new IllegalStateException("Environment variable " + name + " is not set");
        }
        return value;
    }
}
