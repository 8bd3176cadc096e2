/*
 * Builds a Swing window that loads every MBean ObjectName from an MBeanService into a tree, shows
 * a text description of the selected MBean's attributes, and exports the tree to CSV or TXT.
 * showJMXTree schedules createAndShowGUI on the event thread and blocks on a semaphore until the
 * window closes. createAndShowGUI builds the panel and menu, then loadTree fills the shared root
 * node that the tree model, the export task and the Minimize Tree action all read.
 * getObjectNameDescription reads each attribute and uses getPaths to flatten composite, tabular
 * and J2EE statistic values into text lines. The same text serves both the selection view and the
 * TXT export.
 */
package com.zentera.pmm.jmxpm.tree;

import com.zentera.soapws.NativeLogger;
import com.zentera.pmm.jmxpm.tree.mock.MBeanServiceMock;
import com.zentera.pmm.jmxpm.tree.mock.ServiceContextMock;
import com.zentera.pmm.jmxpm.tree.model.Node;
import com.zentera.pmm.jmxpm.tree.model.NodeBuilder;
import com.zentera.pmm.jmxpm.tree.model.ObjectNameNode;
import com.zentera.pmm.jmxpm.tree.model.Root;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.TabularData;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jmanage.core.services.MBeanService;
import org.jmanage.core.services.ServiceContext;

/**
 * Panel that shows the JMX ObjectName tree and the attributes of the selected MBean.
 */
public class TreeViewer extends JPanel {

    /**
     * Scroll pane holding the JTree; its model is reloaded by the Minimize Tree action after the
     * root changes.
     */
    DemoArea demoArea;
    /**
     * Read-only output below the tree; written only through setText so the caret is reset each
     * time.
     */
    JTextArea textArea;
    static final String newline = "\n";

    static final String loading = "Loading..." + newline +
            "Please wait. This can take several minutes";
    static final String welcome = "JMX Full tree explorer" + newline +
            "Use the tree to explore the JMX structure, and edit the Filter Settings XML and INI files." + newline +
            "The files are located under the 'extensions\\pmm' directory";
    /**
     * The service and context are passed together on every query this class makes.
     */
    private final MBeanService mbeanService;
    private final ServiceContext context;
    /**
     * Created empty in the constructor and filled later by loadTree; the tree model, export
     * traversal and minimize action all share this one instance.
     */
    private final Root root;
    private final Logger logger = Logger.getLogger(TreeViewer.class.getName());

    private final Set<String> simpleTypes;

    public TreeViewer(MBeanService mbeanService, ServiceContext context) {
        super(new GridBagLayout());
        this.mbeanService = mbeanService;
        this.context = context;

        simpleTypes = new HashSet<String>();
        simpleTypes.add("int");
        simpleTypes.add("long");
        simpleTypes.add("double");
        simpleTypes.add("java.lang.Integer");
        simpleTypes.add("java.lang.Long");
        simpleTypes.add("java.lang.Double");

        // Must exist before DemoArea is built, because DemoArea's constructor hands root to its
        // JmxTreeModel.
        root = NodeBuilder.createRoot();

        GridBagLayout gridbag = (GridBagLayout) getLayout();
        GridBagConstraints c = new GridBagConstraints();

        // With BOTH fill and REMAINDER width, each added component takes a whole row, so the tree
        // sits above the text output.
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;

        //Create the demo area.
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(1, 1, 1, 1);
        demoArea = new DemoArea();
        gridbag.setConstraints(demoArea, c);
        add(demoArea);

        //Create output area.
        c.insets = new Insets(0, 0, 0, 0);
        // Only the insets change for the output area; the reused constraints keep weights of 1.0,
        // and setConstraints stores a copy, so the tree's settings are not altered.
        textArea = new JTextArea();
        textArea.setFont(new Font("Serif", Font.PLAIN, 14));
        textArea.setEditable(false);
        // The loading message stays until loadTree replaces it with the welcome text or an error
        // trace.
        setText(loading);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(200, 75));
        gridbag.setConstraints(scrollPane, c);
        add(scrollPane);

        setPreferredSize(new Dimension(800, 700));
        //Set up the content pane.
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    }

    /**
     * Creates a JMenuBar with JMenus on top level and JMenuItems as a drop-down.
     *
     * @param frame The parent frame of this component.
     */
    public void createJMenuBar(final JFrame frame) {
        //Create the menu bar.
        JMenuBar menuBar = new JMenuBar();

        //Build the first menu.
        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menu.getAccessibleContext().setAccessibleDescription("The only menu in this program that has menu items");
        menuBar.add(menu);

        // Each export item gets a listener carrying its ExportType, which also sets the default
        // file extension.
        JMenuItem csvExportMenuItem = new JMenuItem("Export to CSV", KeyEvent.VK_C);
        csvExportMenuItem.addActionListener(new ExportActionListener(frame, ExportType.CSV));
        menu.add(csvExportMenuItem);

        JMenuItem txtExportMenuItem = new JMenuItem("Export to TXT", KeyEvent.VK_T);
        txtExportMenuItem.addActionListener(new ExportActionListener(this, ExportType.TXT));
        menu.add(txtExportMenuItem);

        JMenuItem minimizeTree = new JMenuItem("Minimize Tree", KeyEvent.VK_M);
        minimizeTree.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // minimize restructures the shared root in place; reload makes the JTree re-read
                // the whole model, otherwise the view would keep showing the old nodes.
                root.minimize();
                demoArea.model.reload();
            }
        });
        menu.add(minimizeTree);

        menu.addSeparator();
        JMenuItem exitMenuItem = new JMenuItem("Exit", KeyEvent.VK_X);
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Posting WINDOW_CLOSING sends Exit through the same windowClosing handler as the
                // title-bar close button, so the semaphore is released and the frame disposed in
                // one place.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        menu.add(exitMenuItem);

        frame.setJMenuBar(menuBar);
    }

    /**
     * Runs on the event thread, scheduled after the frame is shown. The "*:*" pattern matches
     * every ObjectName in every domain. Any Throwable is caught and its stack trace is shown in
     * the text area in place of the welcome text.
     */
    public void loadTree() {
        try {
            logger.info("Getting all ObjectNames");
            Set queryNames = mbeanService.queryNames(context, "*:*");
            logger.info("Create tree model");
            NodeBuilder.createObjectNameTree(queryNames, root);
            root.minimize();
            logger.info("done");
            setText(welcome);
            // Expanding the root path makes the first level of children visible once loading is
            // done.
            demoArea.tree.expandPath(new TreePath(root));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error getting data", t);
            setText("Error getting data." + newline + NativeLogger.stackTraceToString(t));
        }
    }

    /**
     * Update the text view.
     *
     * @param txt The new text to set.
     */
    private void setText(String txt) {
        textArea.setText(txt);
        // Moving the caret to 0 makes the scroll pane show the top of a long text instead of its
        // end.
        textArea.setCaretPosition(0);
    }


    /**
     * The constant's name doubles as the default file extension, giving JMX.CSV or JMX.TXT.
     */
    public enum ExportType {
        CSV, TXT
    }

    class ExportActionListener implements ActionListener {
        private final Component parent;
        private final ExportType exportType;

        public ExportActionListener(Component parent, ExportType exportType) {
            this.parent = parent;
            this.exportType = exportType;
        }

        public void actionPerformed(ActionEvent e) {
            //Create a file chooser
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File("JMX." + exportType.name()));
            int returnVal = chooser.showSaveDialog(parent);
            // Cancel or a dialog error returns before anything is opened or written.
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }

            final File selectedFile = chooser.getSelectedFile();
            // The progress maximum comes from ObjectNameNode's static count; ExportTask advances
            // progress once for each ObjectNameNode it writes.
            final ProgressMonitor monitor =
                    new ProgressMonitor(parent,
                            "Exporting to " + selectedFile.getName(),
                            "initialize export", 0,
                            ObjectNameNode.getObjectNameCout());
            monitor.setProgress(0);
            ExportTask task = new ExportTask(parent, monitor, selectedFile, exportType);
            // execute runs doInBackground on a worker thread, so this handler returns at once.
            task.execute();
        }
    }

    /**
     * columnList and out are shared between doInBackground and the recursive helpers; both are set
     * up before the traversal starts.
     */
    class ExportTask extends SwingWorker<Void, Void> {
        List<String> columnList;
        PrintWriter out;
        private final Component parent;
        private final ExportType exportType;
        /**
         * Counts exported ObjectNameNodes, and that count is the progress value.
         */
        private int exportObjectNames = 0;
        private final ProgressMonitor monitor;
        private final File selectedFile;

        public ExportTask(Component parent, ProgressMonitor monitor, File selectedFile, ExportType exportType) {
            this.parent = parent;
            this.monitor = monitor;
            this.selectedFile = selectedFile;
            this.exportType = exportType;
        }

        /*
          * Main task. Executed in background thread.
          */
        @Override
        protected Void doInBackground() throws Exception {

            try {
                out = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
            } catch (IOException e1) {
                // If the file cannot be opened, a dialog shows the cause and nothing is written.
                JOptionPane.showMessageDialog(parent, "Error opening file " + selectedFile.getName() + newline +
                        e1.getLocalizedMessage());
                logger.log(Level.WARNING, "Error opening file " + selectedFile.getName(), e1);
                return null;
            }
            columnList = new ArrayList<String>();
            // In CSV mode the traversal writes data rows and grows columnList as a side effect,
            // adding each new key property name it meets.
            exportNodes(root.getChildren());
            // The header line is written only after all rows, because the full set of columns is
            // known only once the traversal ends. Quotes are doubled, so a key a"b is written as
            // "a""b".
            if (exportType.equals(ExportType.CSV)) {
                out.print("domain");
                for (String c : columnList) {
                    out.print(",\"" + c.replace("\"", "\"\"") + "\"");
                }
                out.println();
            }
            // Closing flushes the BufferedWriter; without it the buffered tail of the file would
            // be lost.
            out.close();
            monitor.close();
            return null;
        }

        /**
         * Depth-first walk in pre-order: each node is written before its children. A cancel makes
         * the current level return, and every enclosing loop checks isCanceled again on its next
         * iteration, so the whole walk stops.
         */
        private void exportNodes(Node[] children) {
            if (children == null) {
                return;
            }
            for (Node node : children) {
                if (monitor.isCanceled()) {
                    return;
                }

                exportNode(node);
                exportNodes(node.getChildren());
            }
        }

        private void exportNode(Node node) {
            // Only ObjectName nodes produce output; other nodes are still walked for their
            // children.
            if (!(node instanceof ObjectNameNode)) {
                return;
            }
            ObjectNameNode onn = (ObjectNameNode) node;
            ObjectName on = onn.getObjectName();

            monitor.setNote(on.getCanonicalName());
            // Post-increment means the first exported node reports progress 0, the second 1, and
            // so on.
            monitor.setProgress(exportObjectNames++);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (exportType.equals(ExportType.CSV)) {
                List<String> data = new ArrayList<String>(columnList.size());
                // Each key property is placed in its column, and a new column is appended the
                // first time a key is seen. For example, with columns [type] and a name holding
                // type=x and name=y, type goes to index 0 and name becomes column 1.
                for (Map.Entry<String, String> e : on.getKeyPropertyList().entrySet()) {
                    int i = columnList.indexOf(e.getKey());
                    if (i == -1) {
                        i = columnList.size();
                        columnList.add(e.getKey());
                    }
                    // Pads with empty strings so set(i) is in range; a row grows only to its
                    // highest used column, so earlier rows may be shorter than the final header.
                    while (data.size() <= i) {
                        data.add("");
                    }
                    data.set(i, e.getValue());
                }
                // The domain is the first field and is written unquoted.
                out.print(on.getDomain());
                for (String d : data) {
                    out.print(",\"" + d.replace("\"", "\"\"") + "\"");
                }
                out.println();
            } else if (exportType.equals(ExportType.TXT)) {
                // TXT output reuses the same description as the selection view, so each MBean's
                // attributes are queried from the service again.
                out.println(getObjectNameDescription(on));
            }
        }
    }

    /**
     * JTree demo area.
     */
    class DemoArea extends JScrollPane {

        /**
         * Returned as both the minimum and the preferred size; the grid weights then let the tree
         * grow beyond 100x100.
         */
        Dimension minSize = new Dimension(100, 100);
        JTree tree;
        JmxTreeModel model;

        public DemoArea() {
            model = new JmxTreeModel(root);
            tree = new JTree(model);
            //Create a tree that allows one selection at a time.
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

            //Listen for when the selection changes.
            tree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    // Every tree element comes from the JmxTreeModel over Node objects, which is
                    // why the cast holds.
                    Node node = (Node) tree.getLastSelectedPathComponent();
                    if (node == null) {//Nothing is selected
                        return;
                    }
                    displayNode(node);
                }
            });

            setViewportView(tree);
        }

        /**
         * Runs on the event thread through invokeLater and writes the full description into the
         * text area.
         */
        private class DescriptionRetriever implements Runnable {
            private final ObjectName on;

            public DescriptionRetriever(ObjectName on) {
                this.on = on;
            }

            public void run() {
                setText(getObjectNameDescription(on));
            }

        }

        private void displayNode(Node node) {
            // Selecting a node that is not an ObjectNameNode leaves the current text unchanged.
            if (node instanceof ObjectNameNode) {
                final ObjectNameNode onn = (ObjectNameNode) node;
                ObjectName on = onn.getObjectName();
                setText("[" + on.toString() + "]" + newline +
                        "Retrieveing measurements, please wait...");

                // The lookup is queued as a later event-thread task after the placeholder text is
                // set, instead of running inside the selection callback.
                SwingUtilities.invokeLater(new DescriptionRetriever(on));

            }
        }

        @Override
        public Dimension getMinimumSize() {
            return minSize;
        }

        @Override
        public Dimension getPreferredSize() {
            return minSize;
        }
    }

    /**
     * Builds a header of name, domain and key property string, then one block per attribute.
     * Readable attributes whose top-level value is numeric go in the first group. Unreadable,
     * non-numeric, structured or failed values go under "#Other types:". Any exception outside a
     * single attribute read appends an error note to whatever text has been built so far.
     */
    public String getObjectNameDescription(ObjectName on) {
        StringBuilder nodeDesc = new StringBuilder();
        try {
            nodeDesc.append("[" + on.toString() + "]" + newline);
            nodeDesc.append("Domain=" + on.getDomain() + newline);
            nodeDesc.append("Filter=" + on.getKeyPropertyListString() + newline);
            nodeDesc.append(newline);
            // The MBean metadata supplies the attribute list that is walked below.
            MBeanInfo info = mbeanService.getMBeanInfo2(context, on);

            MBeanAttributeInfo[] attrs = info.getAttributes();
            StringBuilder simpleAttsDesc = new StringBuilder();
            StringBuilder otherAttsDesc = new StringBuilder();
            boolean hasSimple = false;
            boolean hasOthers = false;
            for (MBeanAttributeInfo attrInfo : attrs) {

                boolean enabled = true;
                if (!attrInfo.isReadable()) {
                    enabled = false;
                }
                String attrName = attrInfo.getName();
                Object value;
                try {
                    value = mbeanService.getAttribute(context, on, attrName);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Cannot get value for attribute " + attrName, e);
                    // A failed read becomes a non-numeric string, so that attribute is listed
                    // under the other types.
                    value = "Value not available";
                }
                boolean simple = isNumeric(value);
                // For example, "HeapMemoryUsage" gives "Heap Memory Usage=HeapMemoryUsage";
                // getPaths then adds prefixes and suffixes to this for nested values.
                String pathName = splitName(attrName) + "=" + attrName;
                String[] paths = getPaths(pathName, value);

                // A composite value is not numeric at the top level, so it goes to the other group
                // even when its leaves are numbers.
                enabled = enabled && (simple);
                String fullAttrDesc = "";
                for (String p : paths) {
                    fullAttrDesc += p + newline;
                }

                if (enabled) {
                    simpleAttsDesc.append(fullAttrDesc);
                    hasSimple = true;
                } else {
                    otherAttsDesc.append(fullAttrDesc);
                    hasOthers = true;
                }

            }
            // When no attribute qualifies, a marker line stands in for the simple group.
            if (hasSimple)
                nodeDesc.append(simpleAttsDesc); else nodeDesc.append("#No simple types"+newline);
            nodeDesc.append(newline);
            if (hasOthers) {
                nodeDesc.append("#Other types:"+newline);
                nodeDesc.append(otherAttsDesc);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error getting node description", e);
            nodeDesc.append("#Error getting node description." + newline +
                    e.toString() + newline + e.getLocalizedMessage());
        }
        return (nodeDesc.toString());
    }

    /**
     * Recursively flattens a value into text lines. A numeric leaf gives a "#class [value]" line
     * followed by its path. For example, path P with CompositeData key "used" holding Long 5 gives
     * "#class java.lang.Long [5]" and then "used P:used". Null gives no lines.
     */
    private String[] getPaths(String pathName, Object o) {
        List<String> retVal = new ArrayList<String>();

        if (o == null) {
            return new String[]{};
        }
        if (isNumeric(o)) {
            retVal.add("#" + o.getClass().toString() + " [" + o.toString() + "]");
            retVal.add(pathName);
        } else if (o instanceof CompositeData) {
            CompositeData compositeData = (CompositeData) o;
            CompositeType type = compositeData.getCompositeType();
            for (String key : type.keySet()) {
                Object value = compositeData.get(key);
                logger.info("Composite value:" + value + " " + (value == null ? "null" : value.getClass().toString()));
                String[] childPaths = getPaths(key + " " + pathName + ":" + key, value);
                retVal.addAll(Arrays.asList(childPaths));
            }
        } else if (o instanceof TabularData) {
            TabularData tabularData = (TabularData) o;
            for (Object key : tabularData.keySet()) {
                // TabularData keys are Lists of index values; converting one to an array lets get
                // find the row. Its toString, such as "[a]", becomes part of the path.
                Object[] keyArr = ((List) key).toArray();
                CompositeData value = tabularData.get(keyArr);
                String[] childPaths = getPaths(key + " " + pathName + ":" + key, value);
                retVal.addAll(Arrays.asList(childPaths));
            }
        } else if (o instanceof Stats) {
            Stats stats = (Stats) o;
            // Each statistic is recursed into under its own name, and is then handled by the
            // statistic branches below.
            for (Statistic s : stats.getStatistics()) {
                String[] childPaths = getPaths(s.getName() + " " + pathName + ":" + s.getName(), s);
                retVal.addAll(Arrays.asList(childPaths));
            }

            // STATISTIC TYPES //
        } else if (o instanceof CountStatistic) {
            CountStatistic s = (CountStatistic) o;
            return getPaths("Count " + pathName + ":" + "Count", s.getCount());
        } else if (o instanceof BoundedRangeStatistic) {
            BoundedRangeStatistic s = (BoundedRangeStatistic) o;
            return getPaths("Current " + pathName + ":" + "Current", s.getCurrent());
        } else if (o instanceof RangeStatistic) {
            RangeStatistic s = (RangeStatistic) o;
            return getPaths("Current " + pathName + ":" + "Current", s.getCurrent());
        } else if (o instanceof TimeStatistic) {
            // A TimeStatistic is expanded into four numeric paths: count, max, min and total time.
            TimeStatistic s = (TimeStatistic) o;
            retVal.addAll(Arrays.asList(getPaths("Count " + pathName + ":" + "Count", s.getCount())));
            retVal.addAll(Arrays.asList(getPaths("MaxTime " + pathName + ":" + "MaxTime", s.getMaxTime())));
            retVal.addAll(Arrays.asList(getPaths("MinTime " + pathName + ":" + "MinTime", s.getMinTime())));
            retVal.addAll(Arrays.asList(getPaths("TotalTime " + pathName + ":" + "TotalTime", s.getTotalTime())));
        } else {
            // Any other type becomes one "#" line with its class name and toString, so it is never
            // listed as a plain path.
            return new String[]{"#" + pathName + " (" + o.getClass().getName() + ") [" + o.toString() + "]"};
        }

        return retVal.toArray(new String[retVal.size()]);
    }

    /**
     * True for any Number, or for a String that Double.parseDouble accepts, such as "3.5", "1e3"
     * or "NaN"; "abc" and null give false.
     */
    private boolean isNumeric(Object o) {
        if (o instanceof Number) {
            return true;
        }
        if (o instanceof String) {
            String s1 = (String) o;
            //simple verification that String is numeric string
            try {
                Double.parseDouble(s1);
                return true;
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        return false;
    }

    /**
     * Inserts a space only where a lowercase letter is followed by an uppercase one:
     * "HeapMemoryUsage" becomes "Heap Memory Usage", while "URLPath" stays unchanged because no
     * lowercase letter comes before the P.
     */
    public static String splitName(String name) {
        boolean lastCharLower = false;
        StringBuilder newName = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (lastCharLower && Character.isUpperCase(ch)) {
                newName.append(" ");
                newName.append(ch);
            } else {
                newName.append(ch);
            }
            lastCharLower = Character.isLowerCase(ch);
        }
        return newName.toString();
    }

    /**
     * Create the GUI and show it. For thread safety, this method should be
     * invoked from the event-dispatching thread.
     */
    private static void createAndShowGUI(MBeanService mbeanService, ServiceContext context, final Semaphore canContinue) {
        //Create and set up the window.
        final JFrame frame = new JFrame("JMX Tree Viewer");
        // Closing is left to the window listener below, which releases the semaphore before
        // disposing the frame.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        //Create and set up the content pane.
        final TreeViewer treeViewer = new TreeViewer(mbeanService, context);
        treeViewer.createJMenuBar(frame);
        treeViewer.setOpaque(true); //content panes must be opaque
        frame.setContentPane(treeViewer);

        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Wakes the thread blocked in showJMXTree's acquire.
                canContinue.release();
                frame.dispose();
            }
        });

        //Display the window.
        frame.pack();
        frame.setVisible(true);

        // Scheduled after setVisible, so the frame appears with the loading text before the slow
        // query runs.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                treeViewer.loadTree();
            }
        });

    }

    /**
     * Blocks the calling thread until the window closes. It must not be called on the event
     * thread, because acquire would then block the very thread that has to run createAndShowGUI.
     */
    public static void showJMXTree(final MBeanService mbeanService, final ServiceContext context) {
        try {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts with zero permits, so acquire waits until windowClosing releases one.
        final Semaphore canContinue = new Semaphore(0);
        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI(mbeanService, context, canContinue);
            }
        });
        try {
            // If interrupted, the wait ends and the method returns even though the window may
            // still be open.
            canContinue.acquire();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs the viewer against mock service and context objects. The one-permit semaphore has no
     * waiter, so closing the window only adds a permit, and the main thread returns right after
     * scheduling.
     */
    public static void main(String[] args) {
        final MBeanService mbeanService = new MBeanServiceMock();
        final ServiceContext context = new ServiceContextMock();

        try {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI(mbeanService, context, new Semaphore(1));
            }
        });
    }
}
