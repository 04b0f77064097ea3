/*
 * Runs one XACL evaluation on a background thread for VisualTool. start stores the four documents
 * and launches a thread named "XACLProcessor". That thread naps for half a second, evaluates,
 * passes itself to vt.queryFinish and clears processorThread. The result stays in decision_list
 * for getDecisionList, and errors and timing go to vt instead of being thrown. processorThread is
 * the shared stop flag: stopProcessor interrupts and clears it, and stopped reports whether it is
 * null.
 */
package com.ibm.xml.policy.tool;

import com.ibm.xml.policy.xacl.DecisionList;
import com.ibm.xml.policy.xacl.Hierarchy;
import com.ibm.xml.policy.xacl.HierarchyImpl;
import com.ibm.xml.policy.xacl.XACLProcessorImpl;
import com.ibm.xml.policy.xacl.XaclException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Runs the XACL processor in its own Thread which may be stopped
 * through stopProcessor.
 */
public class ThreadedXACLProcessor
implements Runnable
{
  private VisualTool vt = null;

  private Document access_req = null;
  private Document target_doc = null;
  private Document policy = null;
  private Document status = null;
  private DecisionList decision_list = null;

  /**
   * Volatile so that the worker and the calling thread see each other's writes, since sleep reads
   * it while the stop methods clear it.
   */
  public volatile Thread processorThread = null;

  public ThreadedXACLProcessor (VisualTool t)
  {
    super();
    vt = t;
  }

  public DecisionList getDecisionList ()
  {
    return decision_list;
  }

  public void run()
  {
    // An interrupt from stopProcessor only cuts this nap short, and startProcessor still runs
    // afterwards.
    sleep (500);
    startProcessor ();
    // Passes the field's current value, which is null if stopProcessor ran first.
    vt.queryFinish (processorThread);
    stop ();
  }    
  public void sleep (long nap)
  {
    if (processorThread != null)
      {
        try {
          Thread.sleep (nap);
        }
        catch (InterruptedException exc) {}
      }
  }
  public void start
  (Document access_req, Document target_doc, Document policy, Document status)
  {
    // Cleared before the null check, so a call without an access request starts no thread and
    // leaves getDecisionList returning null.
    decision_list = null;
    this.access_req = access_req;
    this.target_doc = target_doc;
    this.policy = policy;
    this.status = status;
    if (access_req==null)
      return;
    processorThread = new Thread (this, "XACLProcessor");
    processorThread.start();
  }

  public void startProcessor ()
  {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
      // External entities, entity expansion and XInclude are all off for the hierarchy files
      // parsed below.
      factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences (false);
      factory.setXIncludeAware (false);
      DocumentBuilder builder = factory.newDocumentBuilder ();

      Hierarchy rh = null;
      Hierarchy gh = null;

      // Both hierarchies are optional, and an unset or empty property leaves that hierarchy null
      // when it is passed to process.
      String fileName = System.getProperty ("com.ibm.xml.policy.xacl.rh");
      if (fileName != null && !fileName.equals(""))
        {
          rh = new HierarchyImpl (builder.parse(fileName));
        }
      fileName = System.getProperty ("com.ibm.xml.policy.xacl.gh");
      if (fileName != null && !fileName.equals(""))
        {
          gh = new HierarchyImpl (builder.parse(fileName));
        }

      // Without a target document nothing is evaluated and decision_list stays null. policy and
      // status must be non-null here.
      if (target_doc != null)
        {
          long start = System.currentTimeMillis(); 
          decision_list = 
          XACLProcessorImpl.process (access_req.getDocumentElement(), 
                                     target_doc, 
                                     policy.getDocumentElement(), 
                                     status.getDocumentElement(), 
                                     rh, gh);
          long end = System.currentTimeMillis();
          // Wall-clock duration: for example, a start of 1000 and an end of 1250 prints 250 ms.
          long time = end - start;
          vt.println ("The processing time was "+time+" ms.");    
        }
    }
    catch (XaclException e) {
      vt.error ("An XACL Processor Exception is thrown.");
      vt.println (" ");
      vt.println ("XACL Processor Exception:");
      vt.println (e.getMessage ());
    }
    catch (ThreadDeath death) {
      vt.println ("\n\nQuery aborted ");
    }
    catch (Throwable e) {
      vt.println (" ");
      vt.println ("Uncaught exception in XACLProcessor: ");
      vt.println (e.getMessage());
      e.printStackTrace (System.out);
    }
  }

  public synchronized void stop ()
  {
    processorThread = null;
  }

  /**
   * Also true before the first start and after run has finished.
   */
  public synchronized boolean stopped ()
  {
    if (processorThread == null)
      return true;
    else
      return false;
  }

  public synchronized void stopProcessor ()
  {
    if (processorThread != null)
      {
        processorThread.interrupt ();
        processorThread = null;
      }
  }
}
