package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.IDSet;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A policy: its property and the acls of its xacl elements.
 */
class Policy
{
  private final Property m_Property;
  private final Vector m_Acls = new Vector();

  Policy (Element policy)
  {
    m_Property = new Property ((Element)policy.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.PROPERTY).item(0));
    NodeList xacls = policy.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.XACL);
    for (int i = 0; i < xacls.getLength(); i++) {
      Element xacl = (Element)xacls.item(i);
      Vector hrefs = new Vector();
      NodeList objects = xacl.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.OBJECT);
      for (int j = 0; j < objects.getLength(); j++)
        hrefs.addElement (((Element)objects.item(j)).getAttribute (IDSet.HREF));
      NodeList acls = xacl.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.ACL);
      for (int j = 0; j < acls.getLength(); j++)
        m_Acls.addElement (new Acl ((Element)acls.item(j), hrefs));
    }
  }

  Property getProperty () { return m_Property; }

  /**
   * Returns the acls that apply to the node: an object href of the acl's xacl selects it, the acl
   * has an action of the requested name, and its subject is met by the request.
   */
  AclList matching (AccessRequest accessReq, Node node, DOMHandler targetDocHandler,
                    Element status, Hierarchy roleHierarchy, Hierarchy groupHierarchy,
                    Object context) throws XaclException
  {
    AclList list = new AclList();
    for (int i = 0; i < m_Acls.size(); i++) {
      Acl acl = (Acl)m_Acls.elementAt(i);
      if (acl.getAction (accessReq.getAction().getName()) == null
          || !acl.isSubjectMet (accessReq, roleHierarchy, groupHierarchy))
        continue;
      Vector hrefs = acl.getHrefs();
      for (int j = 0; j < hrefs.size(); j++) {
        if (targetDocHandler.selects ((String)hrefs.elementAt(j), node)) {
          list.addElement (acl);
          break;
        }
      }
    }
    return list;
  }
}
