package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates access requests against a policy. m_Pool, m_Evaluating and m_Node2XPathTable are
 * instance state cleared at every evaluate call, so one instance serves one evaluation at a time.
 */
class Evaluator {

  private final Hashtable m_Pool;
  private final Hashtable m_Evaluating; // nodes whose basic_evaluation has not returned yet
  private final Hashtable m_Node2XPathTable;

  Evaluator() {
    m_Pool = new Hashtable();
    m_Evaluating = new Hashtable();
    m_Node2XPathTable = new Hashtable();
  }

  DecisionList evaluate(AccessRequest accessReq, DOMHandler targetDocHandler, Policy policy,
                        Element status, Hierarchy roleHierarchy, Hierarchy groupHierarchy, 
                        Object context) throws XaclException {

    // Entry 0 is always the decision for the request's target node, because internal_evaluate adds
    // it before any subtree decisions.
    DecisionList decisionList = new DecisionList(accessReq); //initialize decision list

    //if the policy_definition for requested action name is not found, set default policy definition
    String requested_action = accessReq.getAction().getName();
    // The default definition is stored on the shared policy property, so later requests for this
    // action find it, and the propagation lookups below never get null.
    if (policy.getProperty().getPolicyDefinition(requested_action) == null) {
      policy.getProperty().setPolicyDefinition(requested_action,
                                               new PolicyDefinition(requested_action));
    }

    // Clearing keeps decisions cached for an earlier request, possibly with another subject or
    // action, from being reused.
    m_Pool.clear(); //initialize m_Pool (decision cash private variable)
    m_Evaluating.clear();
    m_Node2XPathTable.clear(); //initialize m_Node2XPathTable (Nodes located in query tree are cashed here)

    //start basic evaluation
    internal_evaluate(accessReq, targetDocHandler, policy, status,
                      roleHierarchy, groupHierarchy, context, decisionList);

    //finished basic evaluation

    if (accessReq.getType().equals("basic") || !(requested_action.equals("read") || accessReq.getType().equals("query"))) {
      // Only entry 0 gets an XPath here, copied from the request.
      Decision d = decisionList.elementAt(0);
      d.setTargetNodeXPath(accessReq.getTargetNodeXPath());
    }
    else {
      // Every decision targets the query node, one of its descendant elements or one of their
      // non-namespace attributes, which is the set the table covers; any other target raises 605.
      Node tn = accessReq.getTargetNode();
      //make a new Node2XPath table keyed by the nodes of the query tree
      Hashtable Node2XPath = createNode2XPathTable(tn); //this method returns the same table as m_Node2XPathTable
      //set target_node_xpath for all decisions
      for (int i = 0; i < decisionList.size(); i++) {
        Decision d = decisionList.elementAt(i);
        String xpath = (String)Node2XPath.get(d.getTargetNode());
        if (xpath == null)
          throw new XaclException(605, "when making a Node2XPath table");
        d.setTargetNodeXPath(xpath);
      }
    }
    return decisionList;
  }

  private void internal_evaluate(AccessRequest accessReq, DOMHandler targetDocHandler,
                                 Policy policy, Element status, Hierarchy roleHierarchy,
                                 Hierarchy groupHierarchy, Object context,
                                 DecisionList decisionList) throws XaclException {
    //(1) calculate base (or original) target node.
    Node query = accessReq.getTargetNode();

    //(2) perform basic evaluation for the base node.
    Decision decision = basic_evaluation(accessReq, query, targetDocHandler, policy,
                                         status, roleHierarchy, groupHierarchy, context);
    decisionList.addElement(decision);

    //(3) check if the access request is sub-tree query (AccessRequestType is 'query' or 'execute').
    boolean eval_subtree = false;
    if (accessReq.getType().equals("basic")) { //basic
      eval_subtree = false;
    }
    else if (accessReq.getType().equals("query")) { //query
      eval_subtree = true;
    }
    else if (accessReq.getType().equals("execute")) { //execute
      if (accessReq.getAction().getName().equals("write") ||
          accessReq.getAction().getName().equals("create") ||
          accessReq.getAction().getName().equals("delete")) { //write, create or delete is specified
        //decision for the base node is enough, but acl affectable by propagation definitions need be evaluated.
        eval_subtree = false;
      }
      else { //else
        eval_subtree = true;
      }
    }
    else { //administration
      // Any other type, including administration, evaluates only the target node.
      eval_subtree = false;
    }

    //if the accessRequestTargetNode indicates an attribute, it is not necessary to evaluate its subtree.
    if (accessReq.getTargetNode().getNodeType() == Node.ATTRIBUTE_NODE) {
      eval_subtree = false;
    }

    //evaluate the subtree when required
    if (eval_subtree) {
      // The cast relies on the attribute check above to keep attribute targets out.
      basic_evaluation_for_subtree(accessReq, (Element)query, decisionList, targetDocHandler,
                                   policy, status, roleHierarchy, groupHierarchy, context);
    }
  }

  /**
   * Adds decisions in document order: this element's attributes first (skipped for create), then
   * each child element followed by its own subtree, depth-first.
   */
  private void basic_evaluation_for_subtree(AccessRequest accessReq, Element query,
                                            DecisionList decisionList, DOMHandler targetDocHandler,
                                            Policy policy, Element status, Hierarchy roleHierarchy,
                                            Hierarchy groupHierarchy, Object context) throws XaclException {
    //(1) basic evaluation for the attributes for the node.
    if (!accessReq.getAction().getName().equals("create")) {
      NamedNodeMap map = query.getAttributes();
      int attr_size = map.getLength();
      for (int i = 0; i < attr_size; i++) {
        Attr attr = (Attr)map.item(i);
        // Namespace declarations get no decision; the XPath table skips them as well, so a
        // decision for one would fail with 605.
        if (!attr.getName().startsWith("xmlns:") && !attr.getName().equals("xmlns")) {
          Decision decision = basic_evaluation(accessReq, attr, targetDocHandler,
                                                policy, status, roleHierarchy, groupHierarchy, context);
          decisionList.addElement(decision);
        }
      }
    }

    //search all nodes in depth-first manner
    NodeList nodeList = query.getChildNodes();
    int size = nodeList.getLength();
    for (int i = 0; i < size; i++) {
      if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
        //(1) perform basic evaluation for the nodes one by one.
        Decision decision = basic_evaluation(accessReq, (Element)nodeList.item(i), targetDocHandler,
                                             policy, status, roleHierarchy, groupHierarchy, context);
        decisionList.addElement(decision);

        //(2) newly base node is calculated. do same processing again.
        basic_evaluation_for_subtree(accessReq, (Element)nodeList.item(i), decisionList,
                                     targetDocHandler, policy, status, roleHierarchy, groupHierarchy, context);
      }
    }
  }

  /**
   * Decides one node: matching ACLs, then downward propagation from the parent, upward propagation
   * from the children, conflict resolution and finally the default policy. Results are cached per
   * node in m_Pool, so nodes reached again through parent or child recursion are computed once.
   * When both directions propagate, a parent or child still being decided (the node that asked)
   * is left out of the step, so the recursion ends.
   */
  private Decision basic_evaluation(AccessRequest accessReq, Node query,
                                    DOMHandler targetDocHandler, Policy policy,
                                    Element status, Hierarchy roleHierarchy,
                                    Hierarchy groupHierarchy, Object context) throws XaclException {
    String requestedAction = accessReq.getAction().getName();
    //(1) check if the same decision has been made for the same node in private variable 'Pool'.
    Decision poolDecision = (Decision)m_Pool.get(query);
    // The cached object is shared, which is why callers clone it before changing its target node.
    if (poolDecision != null) return poolDecision; //if the same decision has been made, just return it.
    m_Evaluating.put(query, query);

    //(2) search all acls for policy objects which have matching subject.
    AclList aclList = policy.matching(accessReq, query, targetDocHandler, status,
                                      roleHierarchy, groupHierarchy, context);

    //(3) create list of decisions made by matched acls.
    DecisionList decision_list = new DecisionList(accessReq);
    for (int i = 0; i < aclList.size(); i++) {
      Acl acl = aclList.elementAt(i);
      Action action = acl.getAction(accessReq.getAction().getName());
      Decision decision = new Decision();
      decision.setTargetNode(query);
      decision.setPrecedenceValue(acl.getPrecedenceValue());
      decision.setPermission(action.getPermission());
      decision.setProvisionalActions(action.getProvisionalActions());
      // An empty ID is treated as no ID.
      if (acl.getID() != null && !acl.getID().equals("")) {
        decision.setOriginatingAcl(acl.getID());
      }
      decision_list.addElement(decision);
    }

    // These are compared with equals below, which relies on evaluate having registered a
    // definition for the action.
    String ugp = policy.getProperty().getPolicyDefinition(requestedAction).
                                        getPropagationPolicyAlongOH("upward", "grant");
    String udp = policy.getProperty().getPolicyDefinition(requestedAction).
                                        getPropagationPolicyAlongOH("upward", "deny");
    String dgp = policy.getProperty().getPolicyDefinition(requestedAction).
                                        getPropagationPolicyAlongOH("downward", "grant");
    String ddp = policy.getProperty().getPolicyDefinition(requestedAction).
                                        getPropagationPolicyAlongOH("downward", "deny");

    //(4) perform downward propagation if needed.
    if (dgp.equals("override") || dgp.equals("no_override") ||
        ddp.equals("override") || ddp.equals("no_override")) {

      //if the parent node exist perform downward propagation
      Node parent ;
      // In DOM an attribute has no parent node, so its owner element serves as parent.
      if (query.getNodeType() == Node.ATTRIBUTE_NODE) {
        parent = ((Attr)query).getOwnerElement();
      }
      else {
        parent = query.getParentNode();
      }
      // Propagation stops at the document node, so the root element inherits nothing.
      if (parent.getNodeType() != Node.DOCUMENT_NODE && !m_Evaluating.containsKey(parent)) {
        //(4-a) calculate decision for the parent node by recursive using of 'basic_evaluate' method.
        Decision decision = basic_evaluation(accessReq, parent, targetDocHandler,
                                             policy, status, roleHierarchy, groupHierarchy, context);
        String pn = null;
        // The parent's permission selects which downward policy applies.
        if (decision.getPermission().equals("grant")) {
          pn = dgp;
        }
        else if (decision.getPermission().equals("deny")) {
          pn = ddp;
        }

        // Override discards this node's ACL decisions. The parent's decision is cloned before
        // retargeting because it is the object cached for the parent.
        if (pn.equals("override")) { //do override
          decision_list.removeAllElements(); //erase all decisions which are made by matching Acls
          decision = decision.cloneDecision();
          decision.setTargetNode(query);
          decision_list.addElement(decision);
        }
        else if (pn.equals("no_override")) { //do apply decision made for the parent node when there are no Acls matched directly on the current node
          if (decision_list.size() == 0) {
            decision = decision.cloneDecision();
            decision.setTargetNode(query);
            decision_list.addElement(decision);
          }
        }
        else if (pn.equals("precedence")) { //downward precedence
          //currently, no changes are made for decision_list
        }
      }
    }

    //(5) perform upward propagation if required.
    if (ugp.equals("override") || ugp.equals("no_override") ||
        udp.equals("override") || udp.equals("no_override")) {

      //(5-a) calculate decision for children node list by recursive using of 'basic_evaluation' method.
      DecisionList temp_decision_list = new DecisionList(accessReq);
      NodeList nodeList = query.getChildNodes();
      int child_size = nodeList.getLength();
      NamedNodeMap map = null;
      int attr_size = 0;
      // Only elements carry attributes; for an attribute query attr_size stays 0 and the attribute
      // loop below is skipped.
      if (query.getNodeType() == Node.ELEMENT_NODE) { //attribute does not have such attribute's attributes
        map = query.getAttributes();
        attr_size = map.getLength();
      }
      // Each child decision is cloned and retargeted to this node, so that if it propagates it is
      // recorded as this node's.
      for (int i = 0; i < child_size; i++) {
        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && !m_Evaluating.containsKey(nodeList.item(i))) {
          Decision decision = basic_evaluation(accessReq, nodeList.item(i), targetDocHandler,
                                               policy, status, roleHierarchy, groupHierarchy, context);
          //replace target node of the decision
          decision = decision.cloneDecision();
          decision.setTargetNode(query);
          temp_decision_list.addElement(decision);
        }
      }

      for (int i = 0; i < attr_size; i++) {
        Attr attr = (Attr)map.item(i);
        if (!attr.getName().startsWith("xmlns:") && !attr.getName().equals("xmlns") && !m_Evaluating.containsKey(attr)) {
          Decision decision = basic_evaluation(accessReq, attr, targetDocHandler,
                                               policy, status, roleHierarchy, groupHierarchy, context);
          //replace target node of the decision
          decision = decision.cloneDecision();
          decision.setTargetNode(query);
          temp_decision_list.addElement(decision);
        }
      }

      //(5-b) pick up decisions only propagates to its parent.
      for (int i = 0; i < temp_decision_list.size(); i++) {
        Decision decision = temp_decision_list.elementAt(i);
        // Drops children whose permission does not propagate upward; i-- re-examines the slot the
        // removal shifted into.
        if (policy.getProperty().getPolicyDefinition(requestedAction).getPropagationPolicyAlongOH("upward", decision.getPermission()).equals("no")) {
          temp_decision_list.removeElement(decision);
          i--;
        }
      }

      boolean or = false, nor = false;

      // When ACLs matched this node, only "override" children may replace their decisions;
      // "no_override" children are discarded.
      if (decision_list.size() != 0) { //if decisions are made by matching acls
        //(5-c) if decision made for the current node is "no_override", that decision is removed.
        for (int i = 0; i < temp_decision_list.size(); i++) {
          Decision decision = temp_decision_list.elementAt(i);
          if (policy.getProperty().getPolicyDefinition(requestedAction).getPropagationPolicyAlongOH("upward", decision.getPermission()).equals("no_override")) {
            temp_decision_list.removeElement(decision);
            i--;
          }
        }
        if (temp_decision_list.size() != 0) {
          or = true; //upward override
        }
      }
      else { //no decisions are made by matching acls
        //(5-d) decisions which are "override" are only remained in 'temp_decision_list'.
        for (int i = 0; i < temp_decision_list.size(); i++) {
          // Nothing matched here, so override and no_override children are both candidates; when
          // both kinds occur, override wins.
          Decision decision = temp_decision_list.elementAt(i);
          if (policy.getProperty().getPolicyDefinition(requestedAction).getPropagationPolicyAlongOH("upward", decision.getPermission()).equals("override")) {
            or = true;
          }
          if (policy.getProperty().getPolicyDefinition(requestedAction).getPropagationPolicyAlongOH("upward", decision.getPermission()).equals("no_override")) {
            nor = true;
          }
        }
        //when both 'override' and 'no_override' are returned, 'no_override' is removed from list.
        if (or && nor) {
          for (int i = 0; i < temp_decision_list.size(); i++) {
            Decision decision = temp_decision_list.elementAt(i);
            if (policy.getProperty().getPolicyDefinition(requestedAction).getPropagationPolicyAlongOH("upward", decision.getPermission()).equals("no_override")) {
              temp_decision_list.removeElement(decision);
              i--;
            }
          }
          nor = false;
        }
      }

      //(5-e) remained decisions are added to 'decision_list'.
      if (temp_decision_list.size() != 0) {
        // An override replaces whatever decision_list holds.
        if (or) {
          decision_list.removeAllElements();
          for (int i = 0; i < temp_decision_list.size(); i++) {
            Decision decision = temp_decision_list.elementAt(i);
            //replace target node of the decision
            decision = decision.cloneDecision();
            decision.setTargetNode(query);
            decision_list.addElement(decision);
          }
        }
        else if (decision_list.size() == 0) {
          // Reached only when nothing matched here and every remaining child is no_override; they
          // fill in the empty list.
          for (int i = 0; i < temp_decision_list.size(); i++) {
            Decision decision = temp_decision_list.elementAt(i);
            //replace target node of the decision
            decision = decision.cloneDecision();
            decision.setTargetNode(query);
            decision_list.addElement(decision);
          }
        }
      }
    }

    //(5) conflict resolution if required.
    if (decision_list.size() > 0) {  //if decisions are left, do conflict resolution.
      // Resolution may empty the list ("ntp"), in which case the default policy below applies.
      decision_list.resolve_conflict(policy);
    }

    //(6) apply default policy if there are no decision for the node, and return decision. 
    if (decision_list.size() == 0) {  //if no decision is remained in 'decision_list', apply default policy
      //default policy for the requested action
      String dp = policy.getProperty().getPolicyDefinition(accessReq.getAction().getName()).getDefaultPolicy();
      // "error" raises 608 and "none" raises 609; any other value becomes the permission verbatim.
      if (dp.equals("error")) {
        throw new XaclException(608, null);
      }
      else if (dp.equals("none")) {
        throw new XaclException(609, null);
      }
      else { //permission grant or deny
        Decision decision = new Decision();
        decision.setIsDefaultPolicyApplied(true);
        decision.setTargetNode(query);
        decision.setPermission(dp);
        m_Pool.put(query, decision);
        m_Evaluating.remove(query);
        return decision;
      }
    }
    else { //this means (decisionList.size() > 0)
      // The first remaining decision in list order becomes the node's decision. After dtp or gtp,
      // all remaining grant or deny decisions share one permission.
      Decision decision = decision_list.elementAt(0);
      decision = decision.cloneDecision();
      m_Pool.put(query, decision);
      m_Evaluating.remove(query);
      return decision;
    }
  }

  /**
   * Rebuilds and returns the member table itself, so the returned table is cleared again on the
   * next evaluate.
   */
  private Hashtable createNode2XPathTable(Node root) {
    m_Node2XPathTable.clear();
    String xpath = Util.makeXPath(root);
    m_Node2XPathTable.put(root, xpath);
    if (root.getNodeType() == Node.ELEMENT_NODE) {
      createXPathTableForSubTree((Element)root, xpath, m_Node2XPathTable);
    }
    return m_Node2XPathTable;
  }

  private static void createXPathTableForSubTree(Element elem, String xpath, Hashtable ht) {
    NamedNodeMap map = elem.getAttributes();
    int attr_size = map.getLength();
    for (int i = 0; i < attr_size; i++) {
      Attr attr = (Attr)map.item(i);
      if (!attr.getName().startsWith("xmlns:") && !attr.getName().equals("xmlns")) {
        String attr_xpath = xpath + "/@" + attr.getName();
        ht.put(attr, attr_xpath);
      }
    }

    NodeList nl1 = elem.getChildNodes();

    int nl1_size = nl1.getLength();
    for (int i = 0; i < nl1_size; i++) {
      if (nl1.item(i).getNodeType() == Node.ELEMENT_NODE) {
        String tag = Util.removePrefix(((Element)nl1.item(i)).getTagName());
        String nsURI = nl1.item(i).getNamespaceURI();

        // Skips siblings already entered through an earlier child of the same name, so each name
        // group is processed once.
        if (ht.get(nl1.item(i)) == null) {
          NodeList nl2;
          if (nsURI != null && !nsURI.equals("")) {
            nl2 = elem.getElementsByTagNameNS(nsURI, tag);
          }
          else {
            nl2 = elem.getElementsByTagName(tag);
          }
          int nl2_size = 0, pos = 0; //count the direct children only
          for (int j = 0; j < nl2.getLength(); j++)
            if (nl2.item(j).getParentNode() == elem) nl2_size++;
          for (int j = 0; j < nl2.getLength(); j++) {
            // getElementsByTagName and getElementsByTagNameNS return descendants at any depth;
            // this keeps only direct children.
            if (nl2.item(j).getParentNode() == elem) {
              String child_xpath;
              if (nsURI != null && !nsURI.equals("")) {
                child_xpath = xpath + "/*[local-name()=\"" + tag + "\"][namespace-uri()=\"" + nsURI + "\"]";
              }
              else {
                child_xpath = xpath + "/" + tag;
              }
              if (nl2_size > 1) { //only when current node-set is more than one node, add its index inside the square brackets
                child_xpath += "[" + (++pos) + "]";
              }
              ht.put(nl2.item(j), child_xpath);
              // recursive call
              createXPathTableForSubTree((Element)nl2.item(j), child_xpath, ht);
            }
          }
        }
      }
    }
  }
}
