/*
 * Tests NodeBuilder's tree of MBean names: build turns strings into ObjectNames, roots them under
 * a fresh Root, and labels lists each child's toString, so the assertions compare the tree's shape
 * as lists of labels. The first test checks grouping and sorting. The second checks that
 * Root.minimize folds single-child groups without dropping any MBean.
 */
package com.zentera.pmm.jmxpm.tree.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class NodeBuilderTest {

    /**
     * LinkedHashSet keeps the given order, so the sorted output the tests expect must come from
     * NodeBuilder; a name given twice collapses into one entry.
     */
    static Root build(String... names) throws Exception {
        Set<ObjectName> set = new LinkedHashSet<>();
        for (String name : names) {
            set.add(new ObjectName(name));
        }
        Root root = NodeBuilder.createRoot();
        NodeBuilder.createObjectNameTree(set, root);
        return root;
    }

    static List<String> labels(Node node) {
        List<String> result = new ArrayList<>();
        for (Node child : node.getChildren()) {
            result.add(child.toString());
        }
        return result;
    }

    @Test
    void groupsByDomainThenTypeThenOtherKeyProperties() throws Exception {
        // The input is out of order, and keys appear in varying order. "b:name=2,type=Pool" and
        // "b:type=Pool,name=1" must both land under type=Pool. The quoted value "p,q" must stay
        // one key property despite its comma.
        Root root = build("b:name=2,type=Pool", "b:type=Pool,name=1", "a:type=Memory",
                "c:type=Manager,context=/x", "c:type=Manager", "d:type=Q,name=\"p,q\"");

        assertEquals(List.of("a", "b", "c", "d"), labels(root));
        Node pool = root.getChildren()[1].getChildren()[0];
        assertEquals("type=Pool", pool.toString());
        assertEquals(List.of("name=1", "name=2"), labels(pool));
        ObjectNameNode one = (ObjectNameNode) pool.getChildren()[0];
        assertEquals(new ObjectName("b:name=1,type=Pool"), one.getObjectName());
        // A leaf MBean reports null for its children, not an empty array.
        assertNull(one.getChildren());
        // an MBean whose name starts another one's holds that one
        ObjectNameNode manager = (ObjectNameNode) root.getChildren()[2].getChildren()[0];
        assertEquals(new ObjectName("c:type=Manager"), manager.getObjectName());
        assertEquals(List.of("context=/x"), labels(manager));
        assertEquals(List.of("name=\"p,q\""), labels(root.getChildren()[3].getChildren()[0]));
    }

    @Test
    void minimizeJoinsSingleChildGroupsAndKeepsEveryMBean() throws Exception {
        Root root = build("a:type=Memory", "b:type=Pool,name=1", "b:type=Pool,name=2", "d:type=Q,name=x");

        // minimize runs twice and the expected shape holds afterwards, so a second call must not
        // fold b's two-child group or split the labels already joined.
        root.minimize();
        root.minimize();

        // Single-child chains join into one label: domain a, whose only child is type=Memory,
        // becomes "a:type=Memory", and d's chain becomes "d:type=Q,name=x". b's Pool keeps two
        // children, so it stays a group.
        assertEquals(List.of("a:type=Memory", "b:type=Pool", "d:type=Q,name=x"), labels(root));
        assertInstanceOf(ObjectNameNode.class, root.getChildren()[0]);
        assertEquals(new ObjectName("d:type=Q,name=x"), ((ObjectNameNode) root.getChildren()[2]).getObjectName());
        assertEquals(List.of("name=1", "name=2"), labels(root.getChildren()[1]));
    }
}
