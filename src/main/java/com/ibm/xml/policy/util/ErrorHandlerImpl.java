package com.ibm.xml.policy.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An ErrorHandler that prints warnings and errors to System.err and throws fatal errors.
 */
public class ErrorHandlerImpl
implements ErrorHandler
{
  /** Prints the warning. */
  public void warning (SAXParseException ex)
  {
    print ("Warning", ex);
  }

  /** Prints the error, for instance a validity error; parsing goes on. */
  public void error (SAXParseException ex)
  {
    print ("Error", ex);
  }

  /** Prints the fatal error and throws it. */
  public void fatalError (SAXParseException ex)
    throws SAXException
  {
    print ("Fatal error", ex);
    throw ex;
  }

  private void print (String kind, SAXParseException ex)
  {
    System.err.println ("[" + kind + "] " + ex.getSystemId() + ":" + ex.getLineNumber() + ":"
                        + ex.getColumnNumber() + ": " + ex.getMessage());
  }
}
