/*
 * Drives VisualTool through Swing on the ex1 sample policy, request, target and role hierarchy.
 * Every read or change of Swing state goes through onEdt, which runs a task on the event dispatch
 * thread and waits for it. waitFor polls a condition there so that background work can finish. The
 * test first presses Start with no target and expects a warning dialog. It then starts a query and
 * cancels it at once. Finally it runs the query to the end and checks the decision node, its
 * colour and the console text.
 */
package com.ibm.xml.policy.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ibm.xml.policy.util.DOMSource;
import com.ibm.xml.policy.util.ErrorHandlerImpl;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.Test;

/** Drives the visual tool on the samples, as a user would; needs a display (CI uses Xvfb). */
public class VisualToolTest {

    private VisualTool tool;

    /**
     * A one-element array carries the result out of the lambda. Checked exceptions are wrapped in
     * RuntimeException because the Runnable cannot throw them.
     */
    private Object onEdt(Callable<Object> c) throws Exception {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try { result[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); }
        });
        return result[0];
    }

    private void waitFor(Callable<Object> condition) throws Exception {
        // Polls up to 100 times, 100 ms apart, giving a condition about ten seconds before the
        // last check fails the test.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(onEdt(condition)); i++) Thread.sleep(100);
        assertTrue(Boolean.TRUE.equals(onEdt(condition)));
    }

    /** The decision node under the salary element, or null. */
    private MyMutableTreeNode decisionNode() {
        // Looks only at the root's second child; a decision appears there as a child whose user
        // object is a DecisionTreeNode.
        TreeNode salary = ((TreeNode) tool.tree.getModel().getRoot()).getChildAt(1);
        for (int i = 0; i < salary.getChildCount(); i++) {
            MyMutableTreeNode n = (MyMutableTreeNode) salary.getChildAt(i);
            if (n.getUserObject() instanceof DecisionTreeNode) return n;
        }
        return null;
    }

    @Test
    public void startShowsColouredDecisionsWarnsWithoutInputAndSurvivesCancel() throws Exception {
        // The test is skipped without a display, since the tool opens real windows.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The role hierarchy file is named by this property, which is set before the tool is
        // built.
        System.setProperty("com.ibm.xml.policy.xacl.rh", "samples/ex1_rh.xml");
        DOMSource src = new DOMSource(new ErrorHandlerImpl());
        tool = (VisualTool) onEdt(() -> new VisualTool(
            src.parse(new File("samples/ex1_policy.xml"), false),
            src.parse("<status xmlns='http://www.trl.ibm.com/projects/xml/xacl'/>", false)));

        // Start with no target document: a warning with Strings' text.
        SwingUtilities.invokeLater(() -> tool.startButton.doClick());
        // Start is clicked through invokeLater because the modal dialog would block invokeAndWait;
        // the dialog is then found among the showing windows.
        JDialog[] dialog = new JDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) dialog[0] = (JDialog) w;
            return dialog[0] != null;
        });
        JOptionPane pane = (JOptionPane) dialog[0].getContentPane().getComponent(0);
        assertEquals(Strings.DIALOG_NO_FILE_OPENED, pane.getMessage());
        onEdt(() -> { dialog[0].dispose(); return null; });

        onEdt(() -> {
            // Loading, Start and Cancel run in one task on the event thread, so Cancel is pressed
            // before the query can finish, and no decision node appears.
            tool.loadAccessRequest(new File("samples/ex1_request.xml"));
            tool.openTargetDocument(new File("samples/ex1_target.xml"));
            tool.startButton.doClick();
            tool.cancelButton.doClick();
            return null;
        });
        waitFor(() -> tool.console.getText().contains("Query aborted"));
        assertEquals(null, onEdt(this::decisionNode));

        onEdt(() -> { tool.startButton.doClick(); return null; });
        waitFor(() -> decisionNode() != null);
        MyMutableTreeNode node = (MyMutableTreeNode) onEdt(this::decisionNode);
        assertEquals("grant", ((DecisionTreeNode) node.getUserObject()).permission);
        Color colour = (Color) onEdt(() -> tool.tree.getCellRenderer().getTreeCellRendererComponent(
            tool.tree, node, false, false, true, 0, false).getForeground());
        // The tree's renderer draws a grant in darker green.
        assertEquals(Color.green.darker(), colour);
        assertTrue(tool.console.getText().contains("The processing time was"));
        // The console ends with Strings.DONE once the run is over, and only then is the window
        // disposed.
        waitFor(() -> tool.console.getText().endsWith(Strings.DONE + "\n"));
        onEdt(() -> { tool.dispose(); return null; });
    }
}
