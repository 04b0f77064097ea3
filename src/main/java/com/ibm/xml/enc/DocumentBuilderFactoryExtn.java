package com.ibm.xml.enc;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A class used to create <code>DocumentBuilder</code>s from a shared,
 * namespace-aware <code>DocumentBuilderFactory</code> with dynamic
 * validation requested where the parser supports it.
 */

abstract class DocumentBuilderFactoryExtn
    extends javax.xml.parsers.DocumentBuilderFactory
{

  //
  // Data
  //

  private static DocumentBuilderFactory dbf = null;

  //
  // Static initializer
  //

  static {
    dbf = newInstance();
    dbf.setNamespaceAware(true);
    try {
      dbf.setAttribute("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
    } catch (IllegalArgumentException e) {
      // just ignore this. not all parsers support this
    }
    setFeatureIfSupported("http://xml.org/sax/features/external-general-entities", false);
    setFeatureIfSupported("http://xml.org/sax/features/external-parameter-entities", false);
    setFeatureIfSupported("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  }

  private static void setFeatureIfSupported(String name, boolean value) {
    try {
      dbf.setFeature(name, value);
    } catch (ParserConfigurationException e) {
      // not all parsers support this
    } catch (AbstractMethodError e) {
      // older parsers do not implement setFeature
    }
  }

  //
  // Methods
  //

  static DocumentBuilder getDocumentBuilder()
      throws ParserConfigurationException   {

    DocumentBuilder builder = null;
    synchronized (dbf) {
      builder = dbf.newDocumentBuilder();
    }
    builder.setErrorHandler(new ErrorHandlerImpl());
    return builder;

  } 

  //
  // Private static types
  //

  static class ErrorHandlerImpl
      implements ErrorHandler {

    // prints the wrapped exception if there is one, else the exception itself
    private void printStackTrace(SAXException exception) 
    {
      Exception e = exception.getException();
      if (e == null) {
        e = exception;
      }
      e.printStackTrace();
    }

    public void warning(SAXParseException exception) 
        throws SAXException 
    {
      printStackTrace(exception);
    }

    public void error(SAXParseException exception) 
        throws SAXException 
    {
      printStackTrace(exception);
    }

    public void fatalError(SAXParseException exception) 
        throws SAXException 
    {
      throw exception;
    }
  }

} // class DocumentBuilderFactoryExtn
