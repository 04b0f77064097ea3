package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.IDSet;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The property of a policy: its policy definitions by action name.
 */
class Property
{
  private final Hashtable m_Definitions = new Hashtable(); // action name -> PolicyDefinition

  /** Reads a property element; null gives a property without definitions. */
  Property (Element property)
  {
    if (property == null)
      return;
    NodeList nl = property.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.POLICY_DEFINITION);
    for (int i = 0; i < nl.getLength(); i++) {
      Element def = (Element)nl.item(i);
      m_Definitions.put (def.getAttribute (IDSet.NAME), new PolicyDefinition (def));
    }
  }

  /** Returns the definition for the action, or null. */
  PolicyDefinition getPolicyDefinition (String actionName)
  {
    return (PolicyDefinition)m_Definitions.get (actionName);
  }

  void setPolicyDefinition (String actionName, PolicyDefinition def)
  {
    m_Definitions.put (actionName, def);
  }
}
