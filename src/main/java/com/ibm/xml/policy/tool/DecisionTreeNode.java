package com.ibm.xml.policy.tool;

import com.ibm.xml.policy.util.IDSet;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The user object of a decision's tree node: its permission, which TargetDocTreeCellRenderer
 * colours by, and its details, shown on a right-click.
 */
class DecisionTreeNode
{
  public String permission;
  /** The decision as the decision list writes it. */
  private final Element decision;

  DecisionTreeNode (Element decision)
  {
    this.decision = decision;
    permission = decision.getAttribute (IDSet.PERMISSION);
  }

  public String toString ()
  {
    return IDSet.DECISION + ": " + permission;
  }

  /** One line for each attribute of the decision and for each of its provisional actions. */
  String details ()
  {
    StringBuffer buf = new StringBuffer ();
    NamedNodeMap attrs = decision.getAttributes ();
    for (int i = 0; i < attrs.getLength (); i++)
      buf.append (attrs.item (i).getNodeName ()).append (": ")
        .append (attrs.item (i).getNodeValue ()).append ('\n');
    for (Node n = decision.getFirstChild (); n != null; n = n.getNextSibling ())
      if (n instanceof Element)
        buf.append (n.getLocalName ()).append (": ")
          .append (((Element) n).getAttribute (IDSet.NAME)).append ('\n');
    return buf.toString ();
  }
}
