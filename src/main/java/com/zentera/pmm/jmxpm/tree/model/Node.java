package com.zentera.pmm.jmxpm.tree.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * A node of the ObjectName tree: a domain or key grouping, or (as ObjectNameNode) an MBean.
 * Children are kept sorted by label; a node without children is a leaf.
 */
public class Node {

    private String name;
    /**
     * The TreeMap keeps children sorted by label. A child with an existing label replaces the old
     * one.
     */
    private Map<String, Node> children = new TreeMap<String, Node>();

    public Node(String name) {
        this.name = name;
    }

    /**
     * @return the children, or null for a leaf.
     */
    public Node[] getChildren() {
        return children.isEmpty() ? null : children.values().toArray(new Node[children.size()]);
    }

    Node getChild(String name) {
        return children.get(name);
    }

    void putChild(Node child) {
        children.put(child.name, child);
    }

    void takeChildren(Node from) {
        // Takes over from's map itself, not a copy.
        children = from.children;
    }

    /**
     * Replaces each grouping child that has a single child by that child, its label prefixed
     * with the group's, all the way down.
     */
    void minimizeChildren(String separator) {
        Map<String, Node> minimized = new TreeMap<String, Node>();

        for (Node child : children.values()) {
            String joint = separator;
            // The chain stops at an MBean node. For example, domain "a" holding only type=B, which
            // holds only MBean name=c, becomes "a:type=B,name=c".
            while (!(child instanceof ObjectNameNode) && child.children.size() == 1) {
                Node only = child.children.values().iterator().next();
                only.name = child.name + joint + only.name;
                joint = ",";
                child = only;
            }
            child.minimizeChildren(",");
            // The child is re-keyed under its new label, since the key must equal the name.
            minimized.put(child.name, child);
        }
        children = minimized;
    }

    public String toString() {
        return name;
    }
}
