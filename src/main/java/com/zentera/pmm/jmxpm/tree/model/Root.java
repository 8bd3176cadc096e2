package com.zentera.pmm.jmxpm.tree.model;

/**
 * The top of the ObjectName tree; its children are the domains.
 */
public class Root extends Node {

    public Root() {
        super("JMX");
    }

    /**
     * Collapses chains of single-child grouping nodes into one node, e.g. a domain holding one
     * MBean becomes "domain:key=value". Every ObjectNameNode stays; a second call changes nothing.
     */
    public void minimize() {
        // ":" joins a domain to its first key, as in an ObjectName, and deeper joins use ",".
        minimizeChildren(":");
    }
}
