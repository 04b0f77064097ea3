/*
 * Renders tree cells so that a node whose user object is a DecisionTreeNode is drawn green for
 * grant and red for deny, with a light gray selection background and a right-click tooltip. Every
 * other node gets back the selection color captured at construction and no tooltip. One renderer
 * instance is reused for every cell, so each call sets both the selection color and the tooltip in
 * either branch.
 */
package com.ibm.xml.policy.tool;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.ibm.xml.policy.util.IDSet;

/**
 * This class extends the DefaultTreeCellRenderer to enable
 * decision tree nodes to be colored according to the permission
 * of the decision.
 */
public class TargetDocTreeCellRenderer
extends DefaultTreeCellRenderer
{
  private Color orgSelectionBackground;

  public TargetDocTreeCellRenderer ()
  {
    super();
    // Saved once so that non-decision cells can restore it after a decision cell has switched to
    // light gray.
    orgSelectionBackground = getBackgroundSelectionColor();
  }
  public Component getTreeCellRendererComponent 
  (JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
   int row, boolean hasFocus)
  {
    // The super call sets the text, icon and default foreground first, and the lines below only
    // override them.
    super.getTreeCellRendererComponent
    (tree, value, sel, expanded, leaf, row, hasFocus);
    if (isDecisionTreeNode (value))
      {
        DecisionTreeNode dtn = 
        (DecisionTreeNode) (((MyMutableTreeNode) value).getUserObject());
        // Any permission other than grant or deny keeps the default foreground set by the super
        // call.
        if (dtn.permission.equals (IDSet.GRANT))
          setForeground (Color.green.darker());
        else if (dtn.permission.equals (IDSet.DENY))
          setForeground (Color.red);
        setBackgroundSelectionColor (Color.lightGray);
        setToolTipText (Strings.DECISION_NODE_TIP);
      }
    else
      {
        setBackgroundSelectionColor (orgSelectionBackground);
        setToolTipText (null);
      }
    return this;
  }
  protected boolean isDecisionTreeNode (Object o)
  {
    // Every node passed in must be a MyMutableTreeNode, or the cast throws ClassCastException.
    MyMutableTreeNode node = (MyMutableTreeNode) o;
    if (node.getUserObject() instanceof DecisionTreeNode)
      return true;
    else
      return false;
  }

  protected boolean userObjectIs (Object o, String value)
  {
    MyMutableTreeNode node = (MyMutableTreeNode) o;
    // The user object must be a String, and the match is exact and case-sensitive.
    String label = (String) (node.getUserObject());
    if (label.equals (value))
      return true;
    else
      return false;
  }
}
