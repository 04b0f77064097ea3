package com.ibm.xml.dsig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Finds the element that an <code>ID</code> attribute value names, for
 * same-document references such as <code>URI="#id"</code>.
 */
public interface IDResolver
{
    /**
     * Returns the element of the document whose ID is the given value.
     *
     * @param doc the document to search
     * @param id the ID value, without the leading '#'
     * @return the element, or <code>null</code> if there is none
     */
    Element resolveID(Document doc, String id);

} // interface IDResolver
