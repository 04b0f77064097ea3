/*
 * A Swing window for trying XACL access requests against a policy and status loaded once by main.
 * The File menu parses an access request and a target document. The target document's elements and
 * attributes become a JTree, and nodeMap records the tree node made for each DOM node. Start
 * removes earlier decision nodes and passes the four documents to the ThreadedXACLProcessor.
 * queryFinish then hangs each decision under the tree node found in nodeMap for its target.
 * Console output and dialogs go through onEventThread so any thread may call println or error.
 */
package com.ibm.xml.policy.tool;

import com.ibm.xml.policy.util.DOMSource;
import com.ibm.xml.policy.util.ErrorHandlerImpl;
import com.ibm.xml.policy.util.IDSet;
import com.ibm.xml.policy.xacl.DecisionList;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The XACL Visual Tool: shows a target document as a tree, runs an access request against the
 * policy given at start, and shows each decision under the node it is for.
 */
public class VisualTool
extends JFrame
{
  final Console console = new Console (System.out, System.err);
  final JTree tree = new JTree (new MyMutableTreeNode (Strings.NO_TITLE, null));
  final JButton startButton = new JButton (Strings.START_BUTTON);
  final JButton cancelButton = new JButton (Strings.CANCEL_BUTTON);
  private final ThreadedXACLProcessor processor = new ThreadedXACLProcessor (this);
  private final DOMSource source = new DOMSource (new ErrorHandlerImpl ());
  private final JFileChooser chooser = new JFileChooser (".");
  /**
   * The policy and status stay fixed for the window's life, while accessReq and targetDoc remain
   * null until loaded; startEvaluation refuses to run while either is still null.
   */
  private final Document policy;
  private final Document status;
  private Document accessReq = null;
  private Document targetDoc = null;
  /** The tree node of each element and attribute of the target document. */
  private final Map nodeMap = new HashMap ();

  public VisualTool (Document policy, Document status)
  {
    super (Strings.PROG_NAME + " - " + Strings.NO_TITLE);
    this.policy = policy;
    this.status = status;

    JMenuBar bar = new JMenuBar ();
    JMenu file = new JMenu (Strings.MENU_MAIN_FILE);
    // Both file items share one chooser, so each dialog opens in the directory the previous one
    // was left in.
    addItem (file, Strings.MENU_LOAD_ACCESS_REQ, () -> {
      if (chooser.showOpenDialog (this) == JFileChooser.APPROVE_OPTION)
        loadAccessRequest (chooser.getSelectedFile ());
    });
    addItem (file, Strings.MENU_OPEN_TARGET_DOC, () -> {
      if (chooser.showOpenDialog (this) == JFileChooser.APPROVE_OPTION)
        openTargetDocument (chooser.getSelectedFile ());
    });
    addItem (file, Strings.MENU_FILE_EXIT, () -> System.exit (0));
    JMenu tools = new JMenu (Strings.MENU_MAIN_TOOLS);
    addItem (tools, Strings.MENU_TOOLS_CLEAR_CONSOLE, () -> console.clear ());
    bar.add (file);
    bar.add (tools);
    setJMenuBar (bar);

    tree.setCellRenderer (new TargetDocTreeCellRenderer ());
    tree.setRowHeight (Strings.TREE_CELL_HEIGHT);
    ToolTipManager.sharedInstance ().registerComponent (tree);
    ToolTipManager.sharedInstance ().setInitialDelay (Strings.TREE_INITDELAY);
    ToolTipManager.sharedInstance ().setDismissDelay (Strings.TREE_DISMISSDELAY);
    // Both press and release are handed to showDetails, because the platform decides which of the
    // two is the popup trigger.
    tree.addMouseListener (new MouseAdapter () {
      public void mousePressed (MouseEvent e) { showDetails (e); }
      public void mouseReleased (MouseEvent e) { showDetails (e); }
    });

    for (JButton b : new JButton[] {startButton, cancelButton}) {
      b.setPreferredSize (Strings.BUTTON_SIZE);
      b.setMargin (new Insets (2, 2, 2, 2));
    }
    startButton.addActionListener (e -> startEvaluation ());
    cancelButton.addActionListener (e -> processor.stopProcessor ());
    JPanel buttons = new JPanel ();
    buttons.add (startButton);
    buttons.add (cancelButton);

    JSplitPane split = new JSplitPane (JSplitPane.VERTICAL_SPLIT,
                                       new JScrollPane (tree), new JScrollPane (console));
    // When the frame is resized, 70 percent of the extra height goes to the tree and the rest to
    // the console.
    split.setResizeWeight (0.7);
    getContentPane ().add (split, BorderLayout.CENTER);
    getContentPane ().add (buttons, BorderLayout.SOUTH);
    setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
    setSize (700, 600);
  }

  private void addItem (JMenu menu, String label, Runnable action)
  {
    JMenuItem item = new JMenuItem (label);
    item.addActionListener (e -> action.run ());
    menu.add (item);
  }

  /** Parses the access request that Start will run. */
  void loadAccessRequest (File f)
  {
    try {
      // accessReq is assigned only after a successful parse, so a failed load keeps the previously
      // loaded request for the next Start.
      accessReq = source.parseByFileName (f.toURI ().toString (), false);
      println (Strings.MENU_LOAD_ACCESS_REQ + ": " + f);
    }
    catch (Exception e) {
      error (Strings.DIALOG_XML_PARSE_ERROR + "\n" + f + "\n" + e.getMessage ());
    }
  }

  /** Parses the target document and shows its elements and attributes as the tree. */
  void openTargetDocument (File f)
  {
    try {
      println (Strings.DIALOG_TARGET_DOC_OPEN);
      // On a parse failure the early return leaves targetDoc, nodeMap and the tree as they were,
      // so the three stay consistent with the old document.
      targetDoc = source.parseByFileName (f.toURI ().toString (), false);
    }
    catch (Exception e) {
      error (Strings.DIALOG_XML_PARSE_ERROR + "\n" + f + "\n" + e.getMessage ());
      return;
    }
    // Cleared first so the map holds only nodes of the new document; queryFinish would otherwise
    // find parents in a tree no longer shown.
    nodeMap.clear ();
    tree.setModel (new DefaultTreeModel (buildTree (targetDoc.getDocumentElement ())));
    String path = f.getPath ();
    // With a limit of 40 and a path of 55 characters, substring (15) keeps the last 40 characters
    // behind TITLE_PREFIX.
    if (path.length () > Strings.TITLE_LENGTH)
      path = Strings.TITLE_PREFIX + path.substring (path.length () - Strings.TITLE_LENGTH);
    setTitle (Strings.PROG_NAME + " - " + path);
  }

  /**
   * Attributes come before child elements among a node's children. Text, comments and other
   * non-element children get no tree node.
   */
  private MyMutableTreeNode buildTree (Element e)
  {
    MyMutableTreeNode node = new MyMutableTreeNode (e.getNodeName (), e);
    nodeMap.put (e, node);
    NamedNodeMap attrs = e.getAttributes ();
    for (int i = 0; i < attrs.getLength (); i++) {
      Attr a = (Attr) attrs.item (i);
      // Attributes whose name starts with xmlns, such as namespace declarations, get neither a
      // tree node nor a nodeMap entry, so a decision on one is not shown.
      if (a.getName ().startsWith ("xmlns")) continue;
      MyMutableTreeNode an = new MyMutableTreeNode ("@" + a.getName () + "=" + a.getValue (), a);
      nodeMap.put (a, an);
      node.add (an);
    }
    for (Node c = e.getFirstChild (); c != null; c = c.getNextSibling ())
      if (c instanceof Element) node.add (buildTree ((Element) c));
    return node;
  }

  /** Warns when an input is missing, else clears the old decisions and starts the processor. */
  void startEvaluation ()
  {
    if (targetDoc == null) {
      JOptionPane.showMessageDialog (this, Strings.DIALOG_NO_FILE_OPENED,
                                     Strings.INPUT_MISSING, JOptionPane.WARNING_MESSAGE);
      return;
    }
    if (accessReq == null) {
      JOptionPane.showMessageDialog (this, Strings.NO_AccessRequest,
                                     Strings.INPUT_MISSING, JOptionPane.WARNING_MESSAGE);
      return;
    }
    // Decision nodes are the children whose domNode is null. The loop runs backwards so that
    // removing index i does not shift the children still to be checked.
    for (Object o : nodeMap.values ()) {
      MyMutableTreeNode node = (MyMutableTreeNode) o;
      for (int i = node.getChildCount () - 1; i >= 0; i--)
        if (((MyMutableTreeNode) node.getChildAt (i)).domNode == null) node.remove (i);
    }
    ((DefaultTreeModel) tree.getModel ()).reload ();
    println (Strings.START_EVAL);
    println (Strings.DIALOG_EVALUATION_START);
    processor.start (accessReq, targetDoc, policy, status);
  }

  /** Called by the processor's thread when a run ends; thread is null when it was cancelled. */
  public void queryFinish (Thread thread)
  {
    // The decision list is read on the calling thread, and the EDT task reads the list captured
    // here rather than asking the processor later.
    DecisionList list = processor.getDecisionList ();
    SwingUtilities.invokeLater (() -> {
      if (thread == null || list == null) {
        println ("Query aborted");
        return;
      }
      try {
        // d walks the decision elements of the list's document in step with the list's indices, so
        // the i-th decision element is the one shown for getDecision (i).
        Node d = list.getDocument ().getDocumentElement ().getFirstChild ();
        for (int i = 0; i < list.size (); i++) {
          while (!IDSet.DECISION.equals (d.getLocalName ())) d = d.getNextSibling ();
          MyMutableTreeNode parent =
            (MyMutableTreeNode) nodeMap.get (list.getDecision (i).getTargetNode ());
          if (parent != null) {
            MyMutableTreeNode node = new MyMutableTreeNode (new DecisionTreeNode ((Element) d), null);
            parent.add (node);
            // The parent is expanded first. nodeStructureChanged then tells the model about the
            // child that add made behind its back, and makeVisible scrolls to the new decision.
            tree.expandPath (new TreePath (parent.getPath ()));
            ((DefaultTreeModel) tree.getModel ()).nodeStructureChanged (parent);
            tree.makeVisible (new TreePath (node.getPath ()));
          }
          d = d.getNextSibling ();
        }
        println (Strings.DONE);
      }
      catch (Exception e) {
        error (e.toString ());
      }
    });
  }

  private void showDetails (MouseEvent e)
  {
    // Only popup triggers open the details dialog, and only over a decision node; clicks on
    // element and attribute rows do nothing.
    if (!e.isPopupTrigger ()) return;
    TreePath path = tree.getPathForLocation (e.getX (), e.getY ());
    if (path == null) return;
    Object o = ((MyMutableTreeNode) path.getLastPathComponent ()).getUserObject ();
    if (o instanceof DecisionTreeNode)
      JOptionPane.showMessageDialog (this, ((DecisionTreeNode) o).details (),
                                     IDSet.DECISION, JOptionPane.INFORMATION_MESSAGE);
  }

  /** Prints a line to the console and scrolls it to the end. */
  public void println (String message)
  {
    // The console is updated and scrolled in one task, so the scroll happens after this line has
    // been added.
    onEventThread (() -> {
      console.println (message);
      console.scrollToEnd ();
    });
  }

  /** Shows an error dialog and prints the message to the console. */
  public void error (String message)
  {
    println (message);
    onEventThread (() -> JOptionPane.showMessageDialog (this, message, Strings.ERROR,
                                                        JOptionPane.ERROR_MESSAGE));
  }

  private static void onEventThread (Runnable r)
  {
    // On the EDT the task runs at once, so calls from Swing handlers complete in order; other
    // threads queue it with invokeLater.
    if (SwingUtilities.isEventDispatchThread ()) r.run ();
    else SwingUtilities.invokeLater (r);
  }

  /** Starts the tool: java com.ibm.xml.policy.tool.VisualTool policy.xml [status.xml] */
  public static void main (String[] args)
    throws Exception
  {
    if (args.length < 1) {
      System.err.println ("usage: VisualTool policy.xml [status.xml]");
      System.exit (1);
    }
    DOMSource src = new DOMSource (new ErrorHandlerImpl ());
    // A parse failure here propagates out of main before any window is created.
    Document policy = src.parse (new File (args[0]), false);
    // Without a second argument, the status is an empty status element in the XACL namespace.
    Document status = args.length > 1 ? src.parse (new File (args[1]), false)
      : src.parse ("<" + IDSet.STATUS + " xmlns=\"" + IDSet.XACL_NS_URI + "\"/>", false);
    // The frame is built and shown on the EDT, as Swing components require.
    SwingUtilities.invokeLater (() -> new VisualTool (policy, status).setVisible (true));
  }
}
