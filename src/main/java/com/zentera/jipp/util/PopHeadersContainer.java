/*
 * Simple holder for one header's name and its list of values.
 */
package com.zentera.jipp.util;

public class PopHeadersContainer {

    public String key;
    public Object[] values;

    public PopHeadersContainer() {
        key = "";
    }

}
