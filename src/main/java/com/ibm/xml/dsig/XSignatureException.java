package com.ibm.xml.dsig;

/**
 * Signals a failure while processing XML Signature structures, such as a
 * reference that cannot be dereferenced or a transform that fails.
 */
public class XSignatureException
    extends Exception
{
    /**
     * Creates an exception with a message.
     *
     * @param message the detail message
     */
    public XSignatureException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception with a message and the exception that caused it.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public XSignatureException(String message, Throwable cause)
    {
        super(message, cause);
    }

} // class XSignatureException
