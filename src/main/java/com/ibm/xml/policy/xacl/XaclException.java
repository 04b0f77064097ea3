package com.ibm.xml.policy.xacl;

/**
 * An error of the XACL processor. The message is "XACL error CODE: TEXT", TEXT being the text of
 * the code followed by the detail, if any.
 */
public class XaclException
extends Exception
{
  /**
   * Creates the exception.
   * @param code the error code.
   * @param detail where or on what it happened; may be null.
   */
  public XaclException (int code, String detail)
  {
    super ("XACL error " + code + ": " + text (code) + (detail == null ? "" : " " + detail));
  }

  private static String text (int code)
  {
    switch (code) {
    case 104: return "the decision list holds no decision for the node";
    case 601: return "the object of the access request does not select exactly one node";
    case 602: return "an XPath expression cannot be evaluated:";
    case 605: return "a decision targets a node outside the query tree";
    case 607: return "grant and deny conflict and the conflict resolution policy is error";
    case 608: return "no decision is made and the default policy is error";
    case 609: return "no decision is made and the default policy is none";
    default: return "unknown error";
    }
  }
}
