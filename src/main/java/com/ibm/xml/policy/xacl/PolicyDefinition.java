package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.IDSet;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The policy definition of one action: propagation along the object hierarchy for each direction
 * and permission, conflict resolution and default policy. What it leaves out is no propagation,
 * dtp and deny.
 */
class PolicyDefinition
{
  private final Hashtable m_Propagation = new Hashtable(); // "direction/permission" -> value
  private String m_ConflictResolution = IDSet.CR_DTP;
  private String m_Default = IDSet.DP_DENY;

  /** The definition for an action that the policy does not define. */
  PolicyDefinition (String actionName)
  {
  }

  /** Reads a policy_definition element. */
  PolicyDefinition (Element def)
  {
    NodeList nl = def.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.PROPAGATION_AOH);
    for (int i = 0; i < nl.getLength(); i++) {
      Element p = (Element)nl.item(i);
      m_Propagation.put (p.getAttribute (IDSet.DIRECTION) + "/" + p.getAttribute (IDSet.PERMISSION),
                         p.getAttribute (IDSet.VALUE));
    }
    Element cr = (Element)def.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.CONFLICT_RESOLUTION).item(0);
    if (cr != null)
      m_ConflictResolution = cr.getAttribute (IDSet.VALUE);
    Element dp = (Element)def.getElementsByTagNameNS (IDSet.XACL_NS_URI, IDSet.DEFAULT).item(0);
    if (dp != null)
      m_Default = dp.getAttribute (IDSet.VALUE);
  }

  /** Returns no, override, no_override or precedence. */
  String getPropagationPolicyAlongOH (String direction, String permission)
  {
    String value = (String)m_Propagation.get (direction + "/" + permission);
    return value == null ? IDSet.PN_NO : value;
  }

  String getConflictResolutionPolicy () { return m_ConflictResolution; }

  String getDefaultPolicy () { return m_Default; }
}
