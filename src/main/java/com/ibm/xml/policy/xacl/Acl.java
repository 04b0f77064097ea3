package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.IDSet;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An acl of a policy: its id, precedence, subject and actions, with the object hrefs of the xacl
 * that holds it.
 */
class Acl
{
  private final String m_ID;
  private final int m_Precedence;
  private final Vector m_Hrefs;
  private final Vector m_Uids, m_Roles, m_Groups;
  private final Vector m_Actions = new Vector();

  Acl (Element acl, Vector hrefs)
  {
    m_ID = acl.getAttribute (IDSet.ID);
    String p = acl.getAttribute (IDSet.PRECEDENCE);
    m_Precedence = p.equals("") ? 0 : Integer.parseInt (p.trim());
    m_Hrefs = hrefs;
    Element subject = (Element)acl.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.SUBJECT).item(0);
    m_Uids = values (subject, IDSet.UID);
    m_Roles = values (subject, IDSet.ROLE);
    m_Groups = values (subject, IDSet.GROUP);
    NodeList nl = acl.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.ACTION);
    for (int i = 0; i < nl.getLength(); i++)
      m_Actions.addElement (new Action ((Element)nl.item(i)));
  }

  String getID () { return m_ID; }

  int getPrecedenceValue () { return m_Precedence; }

  /** The object hrefs of the enclosing xacl. */
  Vector getHrefs () { return m_Hrefs; }

  /** Returns the first action of the name, or null. */
  Action getAction (String name)
  {
    for (int i = 0; i < m_Actions.size(); i++) {
      Action a = (Action)m_Actions.elementAt(i);
      if (a.getName().equals (name))
        return a;
    }
    return null;
  }

  /**
   * Each uid, role and group this acl lists must be met by the request: a uid by an equal one, a
   * role or group by one equal to it or lying below it in the hierarchy, when one is given.
   */
  boolean isSubjectMet (AccessRequest req, Hierarchy roleHierarchy, Hierarchy groupHierarchy)
  {
    return met (m_Uids, req.getUids(), null)
      && met (m_Roles, req.getRoles(), roleHierarchy)
      && met (m_Groups, req.getGroups(), groupHierarchy);
  }

  private static boolean met (Vector listed, Vector given, Hierarchy h)
  {
    for (int i = 0; i < listed.size(); i++) {
      String l = (String)listed.elementAt(i);
      boolean found = false;
      for (int j = 0; j < given.size() && !found; j++) {
        String g = (String)given.elementAt(j);
        found = g.equals (l) || (h != null && h.isBelow (g, l));
      }
      if (!found)
        return false;
    }
    return true;
  }

  /** The trimmed texts of the elements of the tag inside subject; empty when subject is null. */
  static Vector values (Element subject, String tag)
  {
    Vector v = new Vector();
    if (subject != null) {
      NodeList nl = subject.getElementsByTagNameNS (IDSet.XACL_NS_URI, tag);
      for (int i = 0; i < nl.getLength(); i++)
        v.addElement (nl.item(i).getTextContent().trim());
    }
    return v;
  }
}
