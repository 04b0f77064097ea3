package com.ibm.xml.enc;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * Reads the bytes of a stream through an encryption engine: what the engine
 * gives for the stream's bytes, then what it gives at the stream's end. A
 * failure of the engine at the end, such as a
 * <code>BadPaddingException</code>, is thrown as an <code>IOException</code>
 * whose cause it is.
 */
public class EncryptionInputStream
    extends InputStream
{
    private InputStream fIn;
    private EncryptionEngine fEngine;
    private byte[] fBuffer = new byte[0];
    private int fPos;
    private boolean fEnded;

    /**
     * Creates a stream.
     *
     * @param in the stream to read
     * @param engine the initialized engine to pass the bytes through
     */
    public EncryptionInputStream(InputStream in, EncryptionEngine engine)
    {
        fIn = in;
        fEngine = engine;
    }

    /** Reads the next byte, or -1 at the end. */
    public int read()
        throws IOException
    {
        byte[] b = new byte[1];
        return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
    }

    /** Reads up to <code>len</code> bytes, or -1 at the end. */
    public int read(byte[] b, int off, int len)
        throws IOException
    {
        if (len == 0) {
            return 0;
        }
        while (fPos == fBuffer.length) {
            if (fEnded) {
                return -1;
            }
            fill();
        }
        int n = Math.min(len, fBuffer.length - fPos);
        System.arraycopy(fBuffer, fPos, b, off, n);
        fPos += n;
        return n;
    }

    /** Passes the next bytes of the stream, or its end, through the engine. */
    private void fill()
        throws IOException
    {
        byte[] bytes = new byte[4096];
        int n = fIn.read(bytes);
        byte[] out;

        if (n < 0) {
            fEnded = true;
            try {
                out = fEngine.doFinal();
            }
            catch (GeneralSecurityException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        else {
            out = fEngine.update(bytes, 0, n);
        }
        fBuffer = (out == null) ? new byte[0] : out;
        fPos = 0;
    }

    /** Closes the underlying stream. */
    public void close()
        throws IOException
    {
        fIn.close();
    }

} // class EncryptionInputStream
