package com.zentera.pmm.jmxpm.tree.model;

import javax.management.ObjectName;

/**
 * The node of one MBean, labelled with its last key property.
 */
public class ObjectNameNode extends Node {

    /**
     * The count is static, so it covers every node made since the last resetCount, including nodes
     * built outside NodeBuilder.
     */
    private static int objectNameCount = 0;

    private final ObjectName objectName;

    public ObjectNameNode(String name, ObjectName objectName) {
        super(name);
        this.objectName = objectName;
        objectNameCount++;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    /**
     * @return the number of ObjectNameNodes in the tree built last.
     */
    public static int getObjectNameCout() {
        return objectNameCount;
    }

    static void resetCount() {
        objectNameCount = 0;
    }
}
