package com.ibm.xml.policy.xacl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The entry point of the XACL processor.
 */
public class XACLProcessorImpl
{
  /**
   * Decides an access request against a policy.
   * @param accessRequest the access_req element.
   * @param target the target document that the request's object href selects a node of.
   * @param policy the policy element.
   * @param status the status element, handed on to the matching of acls.
   * @param roleHierarchy the role hierarchy, or null.
   * @param groupHierarchy the group hierarchy, or null.
   * @return the decisions: the first for the request's target node, then (for a query) one for
   *         each element and attribute below it.
   * @throws XaclException when the request cannot be decided.
   */
  public static DecisionList process (Element accessRequest, Document target, Element policy,
                                      Element status, Hierarchy roleHierarchy,
                                      Hierarchy groupHierarchy) throws XaclException
  {
    DOMHandler handler = new DOMHandler (target);
    AccessRequest req = new AccessRequest (accessRequest, handler);
    return new Evaluator().evaluate (req, handler, new Policy (policy), status,
                                     roleHierarchy, groupHierarchy, null);
  }
}
