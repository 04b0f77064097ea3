package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.IDSet;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An action element of an acl or of an access request: its name, its permission (in an acl) and
 * the names of its provisional actions.
 */
class Action
{
  private final String m_Name;
  private final String m_Permission;
  private final Vector m_ProvisionalActions = new Vector(); // of String

  Action (Element action)
  {
    m_Name = action.getAttribute (IDSet.NAME);
    m_Permission = action.getAttribute (IDSet.PERMISSION);
    NodeList nl = action.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.PACTION);
    for (int i = 0; i < nl.getLength(); i++)
      m_ProvisionalActions.addElement (((Element)nl.item(i)).getAttribute (IDSet.NAME));
  }

  String getName () { return m_Name; }

  String getPermission () { return m_Permission; }

  Vector getProvisionalActions () { return m_ProvisionalActions; }
}
