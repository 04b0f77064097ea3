package com.ibm.xml.policy.xacl;

/**
 * A role or group hierarchy: an acl for a name applies also to the names that lie below it.
 */
public interface Hierarchy
{
  /**
   * Tells whether a name lies below another one.
   * @param name the name asked about, for instance a role of the requesting subject.
   * @param upper the name it may lie below, for instance a role that an acl lists.
   * @return true when name lies below upper, at any depth.
   */
  boolean isBelow (String name, String upper);
}
