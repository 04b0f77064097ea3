package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.IDSet;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An access request: its type (basic, query or execute), the subject's uids, roles and groups,
 * the object href with the one target node it selects, and the requested action.
 */
public class AccessRequest
{
  private final Element m_Element;
  private final String m_Type;
  private final Vector m_Uids, m_Roles, m_Groups;
  private final String m_Href;
  private final Node m_TargetNode;
  private final Action m_Action;

  /**
   * Reads the request; throws 601 when its object href does not select exactly one node of the
   * target document.
   */
  AccessRequest (Element accessReq, DOMHandler target) throws XaclException
  {
    m_Element = accessReq;
    m_Type = accessReq.getAttribute (IDSet.TYPE);
    Element subject = first (IDSet.SUBJECT);
    m_Uids = Acl.values (subject, IDSet.UID);
    m_Roles = Acl.values (subject, IDSet.ROLE);
    m_Groups = Acl.values (subject, IDSet.GROUP);
    m_Href = first (IDSet.OBJECT).getAttribute (IDSet.HREF);
    NodeList nodes = target.selectNodes (m_Href);
    if (nodes.getLength() != 1)
      throw new XaclException (601, "(" + m_Href + ")");
    m_TargetNode = nodes.item(0);
    m_Action = new Action (first (IDSet.ACTION));
  }

  private Element first (String tag)
  {
    return (Element)m_Element.getElementsByTagNameNS (IDSet.XACL_NS_URI, tag).item(0);
  }

  /** Returns the request type. */
  public String getType () { return m_Type; }

  /** Returns the object href of the request. */
  public String getTargetNodeXPath () { return m_Href; }

  /** Returns the node of the target document that the object href selects. */
  public Node getTargetNode () { return m_TargetNode; }

  Action getAction () { return m_Action; }

  Vector getUids () { return m_Uids; }

  Vector getRoles () { return m_Roles; }

  Vector getGroups () { return m_Groups; }

  /** Returns a copy of the request element for the document. */
  Element createElement (Document doc)
  {
    return (Element)doc.importNode (m_Element, true);
  }
}
