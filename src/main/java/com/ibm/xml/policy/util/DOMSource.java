package com.ibm.xml.policy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A class for reading XML content, parsing it
 * and returning a handle to the created Document object.
 * Errors that occur during parsing are reported to the given 
 * ErrorHandler object.
 */

public class DOMSource
{

  private Document document = null;
  private String encoding = null;
  private final ErrorHandler eh;
  /**
   * Written by MyEntityResolver during a parse; both keep values from an earlier parse if the next
   * one resolves no entity.
   */
  String publicIdStr = null;
  String systemIdStr = null;

  private DocumentBuilder newDocumentBuilder (boolean validation) 
  {
    DocumentBuilderFactory fac =
      DocumentBuilderFactory.newInstance();
    fac.setNamespaceAware (true);
    fac.setValidating (validation);
    // Apache schema-validation attribute; a factory that does not know it throws
    // IllegalArgumentException here, outside the try.
    if (validation)
      fac.setAttribute ("http://apache.org/xml/features/validation/schema", 
                        Boolean.TRUE);
    else
      fac.setAttribute ("http://apache.org/xml/features/validation/schema", 
                        Boolean.FALSE);
    fac.setExpandEntityReferences (false);
    fac.setXIncludeAware (false);
    try {
      // A factory that rejects either feature makes this method return null instead of a builder.
      fac.setFeature ("http://xml.org/sax/features/external-general-entities", false);
      fac.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = fac.newDocumentBuilder();
      builder.setErrorHandler (eh);
      // A fresh resolver per builder, pointing back at this instance so entity ids are recorded
      // here.
      builder.setEntityResolver (new MyEntityResolver (this));
      
      return builder;
    }
    catch (ParserConfigurationException ex) {
      return null;
    }
  }
  
  /**
   * Constructor for DOMSource class.
   * @param eh An ErrorHandler object.
   */
  public DOMSource (ErrorHandler eh)
  {
    super ();
    this.eh = eh;
  }

  public Document parse (String xmlDoc, boolean validityCheck)
    throws FileNotFoundException, SAXException, IOException
  {
    // The string is handed over as characters, so the parser decodes nothing and ignores the
    // encoding that the XML declaration names.
    DocumentBuilder builder = newDocumentBuilder (validityCheck);
    document = builder.parse (new InputSource (new StringReader (xmlDoc)));
    return document;
  }

  /**
   * Reads and parses the given file.
   * @param file A file in XML format. 
   * @param validityCheck If true, the document is parsed with validation.
   */
  public Document parse (File file, boolean validityCheck)
    throws FileNotFoundException, SAXException, IOException
  {
    try (FileInputStream inputStream = new FileInputStream (file)) {
      return parse (inputStream, validityCheck);
    }
  }

  public Document parse (InputStream inputStream, boolean validityCheck)
    throws SAXException, IOException
  {
    DocumentBuilder builder = newDocumentBuilder (validityCheck);
    InputSource is = new InputSource (inputStream);
    // The stored document is replaced only on success; a parse exception leaves the previous one
    // for getDocument.
    document = builder.parse (is);
    return document;
  }

  public Document parseByFileName (String fileName, boolean validityCheck)
    throws SAXException, IOException
  {
    DocumentBuilder builder = newDocumentBuilder (validityCheck);
    // The string is handed to the parser as a URI.
    document = builder.parse (fileName);
    return document;
  }

  /**
   * Gets the document.
   * @return the document.
   */
  public Document getDocument() 
  {
    return document;
  }

  /**
   * Gets the system ID.
   * @return the system ID. 
   * */
  public String getSystemId() 
  {
    return systemIdStr;
  }

  /**
   * Gets the public ID.
   * @return the public ID. 
   * */
  public String getPublicId() 
  {
    return publicIdStr;
  }

  /**
   * Gets the encoding of the document.
   * @return the encoding. 
   * */
  public String getEncoding() 
  {
    return encoding;
  }


  // INTERNAL CLASSES

  /**
   * MyEntityResolver class.
   * This class simply returns null and stores the
   * publicID and systemID internally in the DOMSource class.
   */
  class MyEntityResolver 
  implements EntityResolver 
  {
    DOMSource source;
    /**
     * Constructor for myEntityResolver.
     */
    public MyEntityResolver (DOMSource source) 
    {
      super();
      this.source = source;
    }

    /**
     * Resolves an entity.
     */
    public InputSource resolveEntity(String publicId, String systemId) 
    {
      // Returning null tells the parser to open the system id by its default means.
      source.publicIdStr = publicId;
      source.systemIdStr = systemId;
      return null;
    }
  }

  // Main Program

  public static void main(String[] argv)
    throws Exception 
  {
    // Parses an inline document that has a DOCTYPE, with validation on, and discards every result.
    String xmlDoc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE personnel_info SYSTEM \"ex1_target.dtd\"><personnel_info><name>Johnson</name><salary currency=\"USD\">200,000</salary></personnel_info>";
    DOMSource src = new DOMSource (new ErrorHandlerImpl());
    src.parse (xmlDoc, true);
    src.getDocument();
    src.getSystemId();
    src.getPublicId();
    src.getEncoding();
  }


}
