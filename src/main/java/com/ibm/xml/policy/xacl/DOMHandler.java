package com.ibm.xml.policy.xacl;

import java.util.Hashtable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Selects nodes of the target document by XPath. The result of each expression is kept, as the
 * evaluator asks for the same object hrefs at every node it decides.
 */
class DOMHandler
{
  private final Document m_Document;
  private final XPath m_XPath = XPathFactory.newInstance().newXPath();
  private final Hashtable m_Selected = new Hashtable(); // xpath -> NodeList

  DOMHandler (Document target)
  {
    m_Document = target;
  }

  /** Returns the nodes the expression selects, or throws 602 when it cannot be evaluated. */
  NodeList selectNodes (String xpath) throws XaclException
  {
    NodeList nodes = (NodeList)m_Selected.get (xpath);
    if (nodes == null) {
      try {
        nodes = (NodeList)m_XPath.evaluate (xpath, m_Document, XPathConstants.NODESET);
      }
      catch (XPathExpressionException ex) {
        throw new XaclException (602, xpath);
      }
      m_Selected.put (xpath, nodes);
    }
    return nodes;
  }

  /** Tells whether the expression selects the node. */
  boolean selects (String xpath, Node node) throws XaclException
  {
    NodeList nodes = selectNodes (xpath);
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) == node)
        return true;
    }
    return false;
  }
}
