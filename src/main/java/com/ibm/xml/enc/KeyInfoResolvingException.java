package com.ibm.xml.enc;

/**
 * Signals a failure while resolving the key that key information names.
 */
public class KeyInfoResolvingException
    extends Exception
{
    /**
     * Creates an exception with a message.
     *
     * @param message the detail message
     */
    public KeyInfoResolvingException(String message)
    {
        super(message);
    }

} // class KeyInfoResolvingException
