package com.ibm.xml.policy.tool;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.PrintStream;

import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A read-only <code>JTextArea</code> used as an output console.
 * Output is made through the methods <code>println()</code> and
 * <code>print()</code>.
 */
class Console extends JTextArea {

    /**
     * While true, print(String) and println drop their messages. print(char[]) does not check it.
     */
    private boolean CONSOLE_LOCK = false;
    private PrintStream orgOut;
    private PrintStream orgErr;
    ScrollThread consoleThread;

    /**
     * Thread class to scroll the <code>Console</code> to the bottom
     * of the console text.
     */
    private static class ScrollThread extends Thread {
	private final Console console;
	boolean stopped;
	private ScrollThread(Console console) {
	    this.console = console;
	    stopped = false;
	}
	public void run() {
	    try{
	        sleep(600);
		// The console is read and scrolled on the event thread, where scrollToEnd sets stopped.
		SwingUtilities.invokeLater(() -> {
		// A later scrollToEnd call sets stopped, so a superseded request wakes and exits without
		// scrolling.
		if (!stopped) {
		    Dimension text = console.getSize(null);
		    Container parent = console.getParent();
		    // Scrolling happens only when the console sits directly in a JViewport, as inside a
		    // JScrollPane.
		    if (parent instanceof JViewport) {
			Rectangle viewport = ((JViewport)parent).getViewRect();
			Rectangle newViewport;
			// Puts the view's top edge one view height above the bottom of the text. With a text
			// height of 1000 and a view height of 300, y is 700.
			newViewport = new Rectangle(viewport.x,
						    text.height-viewport.height,
						    viewport.width,
						    viewport.height);
			console.scrollRectToVisible(newViewport);
		    }
		}
		});
	    }catch (java.lang.InterruptedException exc) {}
	}
    }

    Console(PrintStream systemOut, PrintStream systemErr) {
	orgOut = systemOut;
	orgErr = systemErr;
	setMargin(new Insets(5, 5, 5, 5));
	setEditable(false);
    }

    /**
     * Clears the <code>TextArea</code>.
     */
    void clear() {
	setText(null);
    }

    /**
     * Print a line of text to the <code>TextArea</code>.
     * 
     * @param c
     *            the array of characters that is printed to the
     *            <code>Console</code> window.
     */
    void print(char[] c) {
	// Appends without the lock or null checks of the String overloads.
	append(new String(c));
    }

    /**
     * Print a line of text to the <code>TextArea</code>.
     * 
     * @param message
     *            the message printed to <code>Console</code> window.
     */
    void print(String message) {
	if (message != null && !CONSOLE_LOCK) {
	    append(message);
	}
    }
    
    /**
     * Print a line of text to the <code>TextArea</code> and add a
     * newline character at the end of the text.
     * 
     * @param message
     *            the message printed to <code>Console</code> window.
     */
    void println(String message) {
	if (message != null && !CONSOLE_LOCK) {
	    append(new StringBuffer(message).append('\n').toString());
	}
    }

    /**
     * Spawns a thread to scroll the <code>TextArea</code> to the
     * bottom of the displayed text.  
     */
    void scrollToEnd() {
	/*
	 * This is really a hack -- there is a delay which must be
	 * created so that the view port can recognize the new input.
	 * This is accomplished by creating a thread that waits 600
	 * milliseconds then submits a request to reposition the
	 * console.
	 */
	if (consoleThread != null) {
	    // Cancels the pending scroll. The interrupt ends its sleep early, so only the newest
	    // request scrolls.
	    consoleThread.stopped = true;
	    consoleThread.interrupt();
	}
	consoleThread = new ScrollThread(this);
	consoleThread.start();
    }
}
