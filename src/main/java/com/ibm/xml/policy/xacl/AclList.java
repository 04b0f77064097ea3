package com.ibm.xml.policy.xacl;

import java.util.Vector;

/**
 * The acls that apply to one node, in policy order.
 */
class AclList
{
  private final Vector m_Acls = new Vector();

  void addElement (Acl acl) { m_Acls.addElement (acl); }

  int size () { return m_Acls.size(); }

  Acl elementAt (int i) { return (Acl)m_Acls.elementAt(i); }
}
