package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.IDSet;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The decision on one node: its permission, the id and precedence of the acl it comes from,
 * whether the default policy gave it, and its provisional actions.
 */
public class Decision
{
  private Node m_TargetNode;
  private String m_TargetNodeXPath;
  private String m_Permission;
  private int m_Precedence;
  private Vector m_ProvisionalActions = new Vector(); // of String
  private String m_OriginatingAcl;
  private boolean m_IsDefaultPolicyApplied;

  Decision () {}

  /** Returns the node decided on. */
  public Node getTargetNode () { return m_TargetNode; }

  /** Returns the permission, "grant" or "deny" (or another default policy value). */
  public String getPermission () { return m_Permission; }

  void setTargetNode (Node node) { m_TargetNode = node; }

  void setTargetNodeXPath (String xpath) { m_TargetNodeXPath = xpath; }

  void setPermission (String permission) { m_Permission = permission; }

  void setPrecedenceValue (int precedence) { m_Precedence = precedence; }

  void setProvisionalActions (Vector actions) { m_ProvisionalActions = actions; }

  void setOriginatingAcl (String id) { m_OriginatingAcl = id; }

  void setIsDefaultPolicyApplied (boolean applied) { m_IsDefaultPolicyApplied = applied; }

  /** A copy; the provisional actions are shared, as nothing changes them. */
  Decision cloneDecision ()
  {
    Decision d = new Decision();
    d.m_TargetNode = m_TargetNode;
    d.m_TargetNodeXPath = m_TargetNodeXPath;
    d.m_Permission = m_Permission;
    d.m_Precedence = m_Precedence;
    d.m_ProvisionalActions = m_ProvisionalActions;
    d.m_OriginatingAcl = m_OriginatingAcl;
    d.m_IsDefaultPolicyApplied = m_IsDefaultPolicyApplied;
    return d;
  }

  /**
   * Returns &lt;decision href="XPATH" permission="..." acl="ID" precedence="N" default="false"&gt;
   * with a &lt;provisional_action name="..."/&gt; for each provisional action; acl is left out
   * when the decision has no originating acl, href when it has no XPath.
   */
  Element createElement (Document doc)
  {
    Element e = doc.createElementNS (IDSet.XACL_NS_URI, IDSet.DECISION);
    if (m_TargetNodeXPath != null)
      e.setAttribute (IDSet.HREF, m_TargetNodeXPath);
    e.setAttribute (IDSet.PERMISSION, m_Permission);
    if (m_OriginatingAcl != null)
      e.setAttribute (IDSet.ACL, m_OriginatingAcl);
    e.setAttribute (IDSet.PRECEDENCE, String.valueOf (m_Precedence));
    e.setAttribute (IDSet.DEFAULT, String.valueOf (m_IsDefaultPolicyApplied));
    for (int i = 0; i < m_ProvisionalActions.size(); i++) {
      Element pa = doc.createElementNS (IDSet.XACL_NS_URI, IDSet.PACTION);
      pa.setAttribute (IDSet.NAME, (String)m_ProvisionalActions.elementAt(i));
      e.appendChild (pa);
    }
    return e;
  }
}
