/*
 * Holds the string constants shared across the XACL code: namespace and package names, element and
 * attribute names, and the allowed values of enumerated attributes. All of them are public static
 * final Strings built only from literals, so they are compile-time constants that the compiler
 * copies into each class using them. A changed value takes effect only after those classes are
 * recompiled.
 */
package com.ibm.xml.policy.util;

/**
  * This class contains constant Strings defining global (i.e. XACL-wide) names.
  */
public class IDSet
{
  public final static String  XACL_NS_URI=
      "http://www.trl.ibm.com/projects/xml/xacl";
  public final static String XACL_PACK =
      "com.ibm.xml.policy.xacl";


  /**
   * A constant expression built from XACL_PACK, giving "com.ibm.xml.policy.xacl.builtIn".
   */
  public final static String BUILT_IN =
      XACL_PACK + ".builtIn";

  /**
   * Not built from XACL_PACK, because its prefix lacks the ".xacl" segment.
   */
  public final static String REMOVE_DOC_TYPE =
      "com.ibm.xml.policy.removeDocType";

// tags /element names

  public final static String ACCESS_REQ = "access_req";
  public final static String POLICY = "policy";
  public final static String XACL = "xacl";
  public final static String OBJECT = "object";
  public final static String TARGET = "target";
  public final static String RULE = "rule";
  public final static String ACL = "acl";
  public final static String SUBJECT = "subject";
  public final static String UID = "uid";
  public final static String ROLE = "role";
  public final static String GROUP = "group";
  public final static String OPERATION = "operation";
  public final static String ACTION = "action";
  /**
   * The field name is shorter than its value "provisional_action".
   */
  public final static String PACTION = "provisional_action";
  public final static String CONDITION = "condition";
  public final static String PROPERTY = "property";
  public final static String ACTION_DEFINITION = "action_definition";
  public final static String POLICY_DEFINITION = "policy_definition";
  /**
   * The three propagation element names differ only in their suffix, oh, rh or gh.
   */
  public final static String PROPAGATION_AOH = "propagation_along_oh";
  public final static String PROPAGATION_ARH = "propagation_along_rh";
  public final static String PROPAGATION_AGH = "propagation_along_gh";
  public final static String CONFLICT_RESOLUTION = "conflict_resolution";
  public final static String DEFAULT = "default";

  // Status
    public final static String STATUS = "status";
    public final static String LOG = "log";

  public final static String PARAMETER = "parameter";
  public final static String PREDICATE = "predicate";
  public final static String FUNCTION = "function";
  public final static String AND = "and";
  public final static String OR = "or";
  public final static String NOT = "not";
  /**
   * The six comparison predicate names are short lowercase forms, such as "leq" for LEQ.
   */
  public final static String EQ = "eq";
  public final static String NEQ = "neq";
  public final static String LT = "lt";
  public final static String LEQ = "leq";
  public final static String GT = "gt";
  public final static String GEQ = "geq";
  public final static String DECISION_LIST = "decision_list";
  public final static String DECISION = "decision";

// attributes

  public final static String ID =  "id";
  public final static String HREF =  "href";
  public final static String TYPE =  "type";
  public final static String NAME = "name";
  public final static String PERMISSION = "permission";
  public final static String TIME =  "time";
  public final static String TIMING =  "timing";
  public final static String BEFORE =  "before";
  public final static String AFTER =  "after";
  public final static String VALUE = "value";
  /**
   * Holds the same text, "precedence", as the enumerated value PN_PR.
   */
  public final static String PRECEDENCE =  "precedence";
  public final static String DIRECTION =  "direction";

// TYPE ENUMERATIONS

  public final static String AN_READ =  "read";
  public final static String AN_WRITE =  "write";
  public final static String AN_CREATE =  "create";
  public final static String AN_DELETE =  "delete";

  public final static String RT_BASIC =  "basic";
  public final static String RT_QUERY =  "query";
  public final static String RT_EXECUTE =  "execute";

  /**
   * TargetDocTreeCellRenderer compares a decision's permission with these values using equals, so
   * the match is exact and case-sensitive.
   */
  public final static String GRANT =  "grant";
  public final static String DENY =  "deny";

  /**
   * PN_OR is "override", so its text does not reuse the OR element name "or".
   */
  public final static String PN_NO =  "no";
  public final static String PN_OR =  "override";
  public final static String PN_NOR =  "no_override";
  public final static String PN_PR =  "precedence";

  public final static String PD_UPWARD =  "upward";
  public final static String PD_DOWNWARD =  "downward";

  public final static String CR_DTP =  "dtp";
  public final static String CR_GTP =  "gtp";
  public final static String CR_NTP =  "ntp";
  /**
   * Holds the same text as DP_ERROR, so a string comparison alone cannot tell these two apart.
   */
  public final static String CR_ERR =  "error";
  
  /**
   * These repeat the text of GRANT and DENY, so a permission string equal to one of the pair is
   * equal to the other.
   */
  public final static String DP_GRANT =  "grant";
  public final static String DP_DENY =  "deny";
  public final static String DP_ERROR =  "error";
  public final static String DP_NONE =  "none";
}
