package com.ibm.xml.policy.tool;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;

/**
 * A node of the VisualTool's tree: an element or attribute of the target document, labelled by a
 * String, or a decision on one, holding a DecisionTreeNode.
 */
class MyMutableTreeNode
extends DefaultMutableTreeNode
{
  /** The target document node that this tree node shows, or null for a decision. */
  final Node domNode;

  MyMutableTreeNode (Object userObject, Node domNode)
  {
    super (userObject);
    this.domNode = domNode;
  }
}
