package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.IDSet;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A hierarchy read from a document of nested elements, each with a name attribute: a name lies
 * below the names of all its ancestor elements. Elements without a name attribute (such as a
 * root that only holds the others) name nothing. A name may occur at several places; it then lies
 * below the ancestors of each.
 */
public class HierarchyImpl
implements Hierarchy
{
  private final Hashtable m_Uppers = new Hashtable(); // name -> Vector of the names above it

  /**
   * Reads the hierarchy.
   * @param doc the hierarchy document.
   */
  public HierarchyImpl (Document doc)
  {
    read (doc.getDocumentElement(), new Vector());
  }

  /** See Hierarchy. */
  public boolean isBelow (String name, String upper)
  {
    Vector uppers = (Vector)m_Uppers.get (name);
    return uppers != null && uppers.contains (upper);
  }

  private void read (Element elem, Vector ancestors)
  {
    Vector above = ancestors;
    if (elem.hasAttribute (IDSet.NAME)) {
      String name = elem.getAttribute (IDSet.NAME);
      Vector uppers = (Vector)m_Uppers.get (name);
      if (uppers == null)
        m_Uppers.put (name, uppers = new Vector());
      uppers.addAll (ancestors);
      above = new Vector (ancestors);
      above.addElement (name);
    }
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE)
        read ((Element)n, above);
    }
  }
}
