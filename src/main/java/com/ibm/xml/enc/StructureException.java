package com.ibm.xml.enc;

/**
 * Signals an encryption structure that does not match the XML Encryption schema, such as a missing required element or attribute.
 */
public class StructureException
    extends Exception
{
    /**
     * Creates an exception with a message.
     *
     * @param message the detail message
     */
    public StructureException(String message)
    {
        super(message);
    }

} // class StructureException
