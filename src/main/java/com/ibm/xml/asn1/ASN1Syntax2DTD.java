/*
 * Turns ASN.1 notation read from a Reader into a DTD written to a Writer. The input is first
 * stripped of "--" comments line by line, then parsed by an Engine that prints the result. The
 * Engine is created on first use and reset with ReInit on later calls, so one parser is shared
 * across translations.
 */
package com.ibm.xml.asn1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * Translates an ASN.1 notation into an ASN.1 DTD.
 *
 */
public class ASN1Syntax2DTD {
    
    /**
     * Used as the line terminator when rebuilding the text with comments removed.
     */
    private static final String SEP = System.getProperty("line.separator");
    
    private Engine engine = null;

    /** Translates */
    public void translate(Reader in, Writer out) throws IOException, ParseException {
        in = removeComments(in);
        if (this.engine == null) {
            this.engine = new Engine(in);
        } else {
            engine.ReInit(in);
        }
        this.engine.parse();
        this.engine.print(out);
    }

    /** Comments will be removed on a line-by-line basis. */
    private Reader removeComments(Reader in) throws IOException {
        StringBuffer buf = new StringBuffer();
        BufferedReader br = new BufferedReader(in);
        String line;
        while ((line = br.readLine()) != null) {
            StringBuffer kept = new StringBuffer();
            // State 0 copies text, 1 has seen one dash, 2 is inside a comment, and 3 has seen a
            // dash inside it. For example, "a -- b -- c" keeps "a  c".
            int state = 0;
            for (int i=0, len=line.length(); i<len; ++i) {
                int ch = line.charAt(i);
                switch (state) {
                case 0:
                    if (ch == '-') {
                        state = 1;
                    } else {
                        kept.append((char)ch);
                    }
                    break;
                case 1:
                    if (ch == '-') {
                        state = 2;
                    } else {
                        // A single dash does not start a comment, so it is put back along with the
                        // character after it. A dash at the very end of a line is dropped.
                        kept.append('-').append((char)ch);
                        state = 0;
                    }
                    break;
                case 2:
                    // The state restarts at 0 on every line, so a comment that is not closed ends
                    // at the end of its line.
                    if (ch == '-') state = 3;
                    break;
                case 3:
                    if (ch == '-') {
                        state = 0;
                    } else {
                        state = 2;
                    }
                    break;
                }
            }
            // Lines that end up empty are dropped entirely rather than kept as blank lines.
            if (kept.length() > 0) {
                buf.append(kept.toString() + SEP);
            }
        }
        return new StringReader(buf.toString());
    }

}
