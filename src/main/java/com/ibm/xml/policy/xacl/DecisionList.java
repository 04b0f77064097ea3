/*
 * Collects the access decisions made for one access request. It keeps them in insertion order,
 * indexes the latest decision per target node, and counts grant and deny permissions.
 * resolve_conflict uses those counts to spot a mix of grants and denials, then prunes the list by
 * the action's conflict resolution policy. getPermission and getDecision(Node) read the node
 * index, and getDocument writes the request and every decision into a new DOM document. Decisions
 * should enter and leave through addElement and removeElement so that the index and counters stay
 * in step with the vector.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DecisionList {
  
  /**
   * Maps a target node to the decision last added for it; a second decision for the same node
   * replaces the map entry while the vector keeps both.
   */
  private final Hashtable m_Node2Decision;
  private final Vector m_DecisionList;
  private final AccessRequest m_AccessRequest;
  /**
   * Only permissions equal to "grant" or "deny" are counted; any other string is stored without
   * touching either counter.
   */
  private int m_NumOfGrant;
  private int m_NumOfDeny;

  DecisionList(AccessRequest accessReq) {
    m_DecisionList = new Vector();
    m_Node2Decision = new Hashtable();
    m_AccessRequest = accessReq;
    m_NumOfGrant = 0;
    m_NumOfDeny = 0;
  }

  void addElement(Decision decision) {
    m_DecisionList.addElement(decision);
    m_Node2Decision.put(decision.getTargetNode(), decision);
    if (decision.getPermission().equals("grant")) {
      m_NumOfGrant++;
    }
    else if (decision.getPermission().equals("deny")) {
      m_NumOfDeny++;
    }
  }

  /**
   * The counters and the lookup change only when the decision was actually found in the list; the
   * lookup then takes the latest decision left for the node, if any.
   */
  void removeElement(Decision decision) {
    if (m_DecisionList.removeElement(decision)) {
      if (decision.getPermission().equals("grant")) {
        m_NumOfGrant--;
      }
      else if (decision.getPermission().equals("deny")) {
        m_NumOfDeny--;
      }
      m_Node2Decision.remove(decision.getTargetNode());
      // The scan runs backwards and compares nodes by identity; e.g. with decisions A1, B, A2 for
      // nodes A, B, A, removing A2 leaves A mapped to A1.
      for (int i = size() - 1; i >= 0; i--) {
        if (elementAt(i).getTargetNode() == decision.getTargetNode()) {
          m_Node2Decision.put(decision.getTargetNode(), elementAt(i));
          break;
        }
      }
    }
  }

  public int size() {
    return m_DecisionList.size();
  }

  public Decision getDecision(int i) {
    return elementAt(i);
  }

  Decision elementAt(int i) {
    return (Decision)m_DecisionList.elementAt(i);
  }

  /**
   * When no decision is indexed for the node, this throws code 104 carrying the node's XPath
   * instead of returning null.
   */
  public Decision getDecision(Node node) throws XaclException {
    Decision d = (Decision)m_Node2Decision.get(node);
    if (d == null) {
      throw new XaclException(104,
                              "(" + Util.makeXPath(node) + ")");
    }
    return d;
  }

  void removeAllElements() {
    m_DecisionList.removeAllElements();
    m_Node2Decision.clear();
    m_NumOfGrant = 0;
    m_NumOfDeny = 0;
  }

  public AccessRequest getAccessRequest() { return m_AccessRequest; }

  /**
   * Returns true only for "grant"; any other non-null permission, such as "deny", yields false.
   */
  public boolean getPermission(Node node) throws XaclException {
    Decision d = (Decision)m_Node2Decision.get(node);
    if (d == null || d.getPermission() == null) {
      throw new XaclException(104,
                              "during checking the decision list on " + Util.makeXPath(node));
    }
    if (d.getPermission().equals("grant")) {
      return true;
    }
    else {
      return false;
    }
  }

  public Document getDocument() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document document = builder.newDocument();
    Element root = document.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "decision_list");
    root.setAttribute("xmlns", "http://www.trl.ibm.com/projects/xml/xacl");
    document.appendChild(root);
    // The access request element precedes the decisions, which follow in insertion order.
    root.appendChild(m_AccessRequest.createElement(document));
    for (int i = 0; i < m_DecisionList.size(); i++) {
      Decision d = (Decision)m_DecisionList.elementAt(i);
      root.appendChild(d.createElement(document));
    }
    return document;
  }

  //------------------------//
  // private/package methods
  //------------------------//
  void resolve_conflict(Policy policy) throws XaclException {
    String action_name = m_AccessRequest.getAction().getName();
    // Pruning happens only when grants and denials are both present; a uniform list, or a policy
    // name matching none of the four branches, is left unchanged.
    if (m_NumOfGrant > 0 && m_NumOfDeny > 0) {
      String crp = policy.getProperty().getPolicyDefinition(action_name).getConflictResolutionPolicy();
      int size = m_DecisionList.size();
      if (crp.equals("dtp")) { //denial takes precedence
        //remove decisions from Decision List if they are "grant"
        for (int i = 0; i < size; i++) {
          if (elementAt(i).getPermission().equals("grant")) {
            // removeElement shifts later entries down, so i is stepped back to re-read the same
            // slot and size follows the shorter vector; e.g. for [grant, grant, deny] under dtp,
            // removing index 0 makes i -1, then 0 again, which catches the second grant.
            removeElement(elementAt(i)); //index is shifted
            i--; //prevent to skip entry
            size--; //total size is reduced
          }
        }
      }
      else if (crp.equals("gtp")) { //grant takes precedence
        //remove decisions from Decision List if they are "deny"
        for (int i = 0; i < size; i++) {
          if (elementAt(i).getPermission().equals("deny")) {
            removeElement(elementAt(i)); //index is shifted
            i--; //prevent to skip entry
            size--; //total size is reduced
          }
        }
      }
      else if (crp.equals("ntp")) { //nothing takes precedence
        //remove all Decision from Decision List
        removeAllElements();
      }
      else if (crp.equals("error")) { //error
        //raise an error
        throw new XaclException(607, null);
      }
    }
  }
}
