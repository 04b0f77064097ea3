package com.ibm.xml.enc.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream utilities.
 */
public class Util
{
    /**
     * Reads a stream to its end and closes it.
     *
     * @param in the stream
     * @return the bytes read
     * @throws IOException if reading fails
     */
    public static byte[] getBytes(InputStream in)
        throws IOException
    {
        try {
            return in.readAllBytes();
        }
        finally {
            in.close();
        }
    }

} // class Util
