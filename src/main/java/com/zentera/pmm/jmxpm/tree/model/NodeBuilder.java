package com.zentera.pmm.jmxpm.tree.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Builds the ObjectName tree: domain, then one grouping node per key property, type and j2eeType
 * first and the others in the order the name gives them, the last being the MBean's own node.
 */
public class NodeBuilder {

    public static Root createRoot() {
        // The count is static, so it is restarted for each new tree.
        ObjectNameNode.resetCount();
        return new Root();
    }

    public static void createObjectNameTree(Set names, Root root) {
        for (Object o : names) {
            ObjectName on = (ObjectName) o;
            List<String> keys = splitKeys(on.getKeyPropertyListString());
            Node parent = root.getChild(on.getDomain());

            if (parent == null) {
                parent = new Node(on.getDomain());
                root.putChild(parent);
            }
            // Every key but the last becomes a grouping node. For example, d:type=T,name=n gives
            // d, then type=T, then the MBean node name=n.
            for (int i = 0; i < keys.size() - 1; i++) {
                // An existing MBean node with this label is reused as the parent, so longer names
                // nest under it.
                Node node = parent.getChild(keys.get(i));
                if (node == null) {
                    node = new Node(keys.get(i));
                    parent.putChild(node);
                }
                parent = node;
            }

            String last = keys.get(keys.size() - 1);
            ObjectNameNode node = new ObjectNameNode(last, on);
            // A group of that name made by a longer ObjectName goes under this MBean's node.
            Node group = parent.getChild(last);
            if (group != null)
                node.takeChildren(group);
            // This replaces any group with the same label, whose children were moved into this
            // node.
            parent.putChild(node);
        }
    }

    /**
     * Splits "k1=v1,k2=v2" at the commas outside quoted values, type and j2eeType moved first.
     */
    private static List<String> splitKeys(String list) {
        List<String> keys = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;

        for (int i = 0; i < list.length(); i++) {
            char ch = list.charAt(i);
            // Inside quotes a backslash skips the next character, so \" does not end the value.
            if (ch == '\\' && quoted) {
                i++;
            } else if (ch == '"') {
                quoted = !quoted;
            } else if (ch == ',' && !quoted) {
                keys.add(list.substring(start, i));
                start = i + 1;
            }
        }
        keys.add(list.substring(start));
        // A type or j2eeType key that is already first stays there. Each later match moves to the
        // front, so name=n,type=T,j2eeType=J becomes j2eeType=J,type=T,name=n.
        for (int i = 1; i < keys.size(); i++) {
            if (keys.get(i).startsWith("type=") || keys.get(i).startsWith("j2eeType="))
                keys.add(0, keys.remove(i));
        }
        return keys;
    }
}
