package com.ibm.xml.policy.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for naming nodes of a target document by XPath.
 */
public class Util
{
  /**
   * Returns the XPath of an element or attribute in the form the evaluator gives the nodes of a
   * query tree: /a/b[2]/@c, with a position only where same-named siblings exist, and
   * /*[local-name()="t"][namespace-uri()="ns"] for a namespaced element.
   */
  public static String makeXPath (Node node)
  {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
      Attr attr = (Attr)node;
      return makeXPath (attr.getOwnerElement()) + "/@" + attr.getName();
    }
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return ""; // the document node: the root element's step starts the path
    String tag = removePrefix (((Element)node).getTagName());
    String nsURI = node.getNamespaceURI();
    boolean qualified = nsURI != null && !nsURI.equals("");
    String step = qualified
      ? "/*[local-name()=\"" + tag + "\"][namespace-uri()=\"" + nsURI + "\"]"
      : "/" + tag;
    Node parent = node.getParentNode();
    int count = 0, position = 0;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE
          && removePrefix (((Element)n).getTagName()).equals (tag)
          && (qualified ? nsURI.equals (n.getNamespaceURI())
                        : n.getNamespaceURI() == null || n.getNamespaceURI().equals(""))) {
        count++;
        if (n == node)
          position = count;
      }
    }
    if (count > 1)
      step += "[" + position + "]";
    return makeXPath (parent) + step;
  }

  /**
   * Returns a qualified name without its prefix: "p:name" gives "name".
   */
  public static String removePrefix (String name)
  {
    return name.substring (name.indexOf (':') + 1);
  }
}
