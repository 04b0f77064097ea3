package com.ibm.xml.enc.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM utilities.
 */
public class DOMUtil
{
    /**
     * Returns the child nodes of a node as a list that does not change when
     * the children are moved.
     *
     * @param node the node
     * @return its children
     */
    public static NodeList getChildNodes(Node node)
    {
        List list = new ArrayList();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            list.add(n);
        }
        return new ListNodeList(list);
    }

    /**
     * Returns deep copies of the child nodes of a node.
     *
     * @param node the node
     * @return copies of its children
     */
    public static NodeList cloneChildNodes(Node node)
    {
        List list = new ArrayList();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            list.add(n.cloneNode(true));
        }
        return new ListNodeList(list);
    }

    /**
     * Replaces a node by the nodes of a list, in order.
     *
     * @param node the node to replace
     * @param nodes the nodes that take its place; they must belong to the
     *   node's document
     */
    public static void replaceNode(Node node, NodeList nodes)
    {
        // Removed first, so that a document element can be replaced.
        Node parent = node.getParentNode();
        Node next = node.getNextSibling();
        parent.removeChild(node);
        for (int i = 0; i < nodes.getLength(); i++) {
            parent.insertBefore(nodes.item(i), next);
        }
    }

    /**
     * Returns the namespace declarations in scope where the node stands: the
     * <code>xmlns</code> attributes of its ancestors, the nearest one of each
     * prefix. The node's own declarations are not included, since what
     * replaces the node is not in their scope.
     *
     * @param node the node, or <code>null</code>
     * @return a map of attribute names to <code>Attr</code> nodes
     */
    public static Map getNamespaceDeclAttrNodes(Node node)
    {
        Map map = new LinkedHashMap();
        for (Node n = (node == null) ? null : node.getParentNode();
             n != null && n.getNodeType() == Node.ELEMENT_NODE;
             n = n.getParentNode()) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr)attrs.item(i);
                String name = attr.getName();
                if ((name.equals("xmlns") || name.startsWith("xmlns:")) &&
                    !map.containsKey(name)) {
                    map.put(name, attr);
                }
            }
        }
        return map;
    }

    /** A node list over a list of nodes. */
    private static class ListNodeList
        implements NodeList
    {
        private List fNodes;

        ListNodeList(List nodes)
        {
            fNodes = nodes;
        }

        public Node item(int index)
        {
            return (index < 0 || index >= fNodes.size()) ? null : (Node)fNodes.get(index);
        }

        public int getLength()
        {
            return fNodes.size();
        }
    }

} // class DOMUtil
