package com.zentera.pmm.jmxpm.tree;

import com.zentera.pmm.jmxpm.tree.model.Node;
import com.zentera.pmm.jmxpm.tree.model.Root;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * TreeModel over the ObjectName tree. The nodes do not notify it: reload() tells the tree to
 * read everything again after the nodes changed.
 */
public class JmxTreeModel implements TreeModel {

    private final Root root;
    private final List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

    public JmxTreeModel(Root root) {
        this.root = root;
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        // getChildren builds a new array on each call, in label order, so indexes match
        // getIndexOfChild.
        return ((Node) parent).getChildren()[index];
    }

    public int getChildCount(Object parent) {
        Node[] children = ((Node) parent).getChildren();
        return children == null ? 0 : children.length;
    }

    /**
     * A node without children, the root too while it is still empty, is a leaf; so the tree
     * reads the root's children only when it is expanded after loading.
     */
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    /**
     * Labels are never edited through the tree, so the change is ignored.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getIndexOfChild(Object parent, Object child) {
        Node[] children = ((Node) parent).getChildren();
        for (int i = 0; children != null && i < children.length; i++) {
            // Children are compared by identity, not equals.
            if (children[i] == child)
                return i;
        }
        return -1;
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    public void reload() {
        // The event path holds only the root, so listeners reread the whole tree.
        TreeModelEvent event = new TreeModelEvent(this, new Object[]{root});
        // Listeners are called from a copy, so a listener may add or remove listeners during the
        // event.
        for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners)) {
            l.treeStructureChanged(event);
        }
    }
}
