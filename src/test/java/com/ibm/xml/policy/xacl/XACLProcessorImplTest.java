/*
 * Runs the XACL processor end to end. Each test builds an access request and a small policy
 * against a fixed target, calls XACLProcessorImpl.process, and reads the DecisionList either as
 * XML or through its accessors. String helpers build policies from a read definition plus xacl,
 * propagation and default elements. The tests cover basic and query requests, propagation,
 * conflict resolution, role hierarchy, error codes and the samples.
 */
package com.ibm.xml.policy.xacl;

import static org.junit.Assert.*;

import com.ibm.xml.policy.util.DOMSource;
import com.ibm.xml.policy.util.ErrorHandlerImpl;
import com.ibm.xml.policy.util.IDSet;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The jobs of the XACL processor, each through XACLProcessorImpl.process. */
public class XACLProcessorImplTest {

    static final String NS = IDSet.XACL_NS_URI, U = "<uid>u1</uid>";
    Document target;

    @Before
    public void setUp() throws Exception {
        // Rebuilt for each test. /r holds a with attribute x and child b, two more b elements, and
        // c in urn:n, so a query on /r visits seven nodes.
        target = parse("<r xmlns:n='urn:n'><a x='1'><b/></a><b/><b/><n:c/></r>");
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** A policy whose read definition holds def, with the xacls. */
    static String policy(String def, String... xacls) {
        return "<policy xmlns='" + NS + "'><property><policy_definition name='read'>" + def
            + "</policy_definition></property>" + String.join("", xacls) + "</policy>";
    }

    static String xacl(String href, String id, String subject, String permission) {
        return "<xacl><object href='" + href + "'/><rule><acl id='" + id + "'><subject>" + subject
            + "</subject><action name='read' permission='" + permission + "'/></acl></rule></xacl>";
    }

    static String prop(String direction, String permission, String value) {
        return "<propagation_along_oh direction='" + direction + "' permission='" + permission
            + "' value='" + value + "'/>";
    }

    static String dflt(String value) {
        return "<default value='" + value + "'/>";
    }

    /**
     * type is basic or query; the status element is empty and the last argument to process is
     * null.
     */
    DecisionList run(String type, String subject, String href, String policy, Hierarchy rh)
            throws Exception {
        Element req = parse("<access_req xmlns='" + NS + "' type='" + type + "'><subject>" + subject
            + "</subject><object href='" + href + "'/><action name='read'/></access_req>").getDocumentElement();
        return XACLProcessorImpl.process(req, target, parse(policy).getDocumentElement(),
                                         parse("<status/>").getDocumentElement(), rh, null);
    }

    /**
     * An error is matched by the "XACL error N:" prefix of its message.
     */
    void assertError(int code, String type, String subject, String href, String policy) throws Exception {
        try {
            run(type, subject, href, policy, null);
            fail("no error " + code);
        } catch (XaclException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("XACL error " + code + ":"));
        }
    }

    static NodeList decisions(DecisionList dl) throws Exception {
        return dl.getDocument().getElementsByTagNameNS(NS, "decision");
    }

    /** "permission acl default" of the first decision. */
    static String first(DecisionList dl) throws Exception {
        Element d = (Element) decisions(dl).item(0);
        // The parts are joined with spaces, so a decision with no acl shows two spaces, as in
        // "grant  true".
        return d.getAttribute("permission") + " " + d.getAttribute("acl") + " " + d.getAttribute("default");
    }

    /** The first letters of the permissions, in list order. */
    static String perms(DecisionList dl) {
        String s = "";
        // Each decision adds the first letter of its permission, g or d, in list order.
        for (int i = 0; i < dl.size(); i++) s += dl.getDecision(i).getPermission().charAt(0);
        return s;
    }

    @Test
    public void basicRequestIsDecidedByAclOrDefault() throws Exception {
        String p = policy(dflt("grant"), xacl("/r/a", "D", U, "deny"));
        // u1 matches acl D and is denied by it; u2 matches nothing and gets the default grant with
        // no acl and default true.
        assertEquals("deny D false", first(run("basic", U, "/r/a", p, null)));
        assertEquals("grant  true", first(run("basic", "<uid>u2</uid>", "/r/a", p, null)));
        // With a default of error, an unmatched subject gives 608; with none it gives 609.
        assertError(608, "basic", "<uid>u2</uid>", "/r/a", policy(dflt("error"), xacl("/r/a", "D", U, "deny")));
        assertError(609, "basic", "<uid>u2</uid>", "/r/a", policy(dflt("none")));
        assertError(601, "basic", U, "/r/b", p); // selects two nodes
    }

    @Test
    public void queryDecidesSubtreeWithPropagation() throws Exception {
        String top = xacl("/r", "T", U, "grant"), nob = xacl("/r/b", "B", U, "deny");
        DecisionList dl = run("query", U, "/r", policy("", top, nob), null);
        String hrefs = "";
        for (int i = 0; i < decisions(dl).getLength(); i++)
            hrefs += ((Element) decisions(dl).item(i)).getAttribute("href") + " ";
        // A query decides every node under /r in document order, attributes included. Same-named
        // siblings get positions, and a namespaced element is addressed by local name and
        // namespace URI.
        assertEquals("/r /r/a /r/a/@x /r/a/b /r/b[1] /r/b[2] "
                     + "/r/*[local-name()=\"c\"][namespace-uri()=\"urn:n\"] ", hrefs);
        // Without propagation only /r is granted, by T; the other six nodes are denied.
        assertEquals("gdddddd", perms(dl));
        String down = prop("downward", "grant", "%") + prop("downward", "deny", "%");
        // Downward override lets /r's grant replace every descendant decision, even B's deny on
        // both b elements.
        assertEquals("ggggggg", perms(run("query", U, "/r", policy(down.replace("%", "override"), top, nob), null)));
        // With no_override the grant fills only nodes with no acl of their own, so both b elements
        // keep B's deny.
        assertEquals("ggggddg", perms(run("query", U, "/r", policy(down.replace("%", "no_override"), top, nob), null)));
        String deepDeny = xacl("/r/a/b", "AB", U, "deny");
        // Upward deny override from /r/a/b denies its ancestors /r and /r/a; the rest keep the
        // default grant, giving ddgdggg.
        assertEquals("ddgdggg", perms(run("query", U, "/r",
            policy(dflt("grant") + prop("upward", "deny", "override"), deepDeny), null)));
        // With no_override, T's grant on /r stands, while /r/a, which has no acl, takes the deny.
        assertEquals("gdgdggg", perms(run("query", U, "/r",
            policy(dflt("grant") + prop("upward", "deny", "no_override"), deepDeny, top), null)));
        // both directions: /r/b[1] takes /r's decision, which /r/a/b's deny overrode upward
        String both = dflt("grant") + down.replace("%", "override") + prop("upward", "deny", "override");
        assertEquals("deny AB false", first(run("basic", U, "/r/b[1]", policy(both, top, deepDeny), null)));
    }

    @Test
    public void conflictIsResolved() throws Exception {
        String both = xacl("/r/a", "G", U, "grant") + xacl("/r/a", "D", U, "deny");
        String cr = "<conflict_resolution value='%'/>" + dflt("grant");
        // dtp keeps the deny, gtp keeps the grant, ntp drops both so the default grant applies,
        // and error gives 607.
        assertEquals("deny D false", first(run("basic", U, "/r/a", policy(cr.replace("%", "dtp"), both), null)));
        assertEquals("grant G false", first(run("basic", U, "/r/a", policy(cr.replace("%", "gtp"), both), null)));
        assertEquals("grant  true", first(run("basic", U, "/r/a", policy(cr.replace("%", "ntp"), both), null)));
        assertError(607, "basic", U, "/r/a", policy(cr.replace("%", "error"), both));

        // the node lookup follows the list: a resolved-away grant is no longer the node's decision
        Node a = target.getDocumentElement().getFirstChild();
        // This list is built by hand, with a deny and then a grant for the same node a, which is
        // /r/a.
        DecisionList dl = new DecisionList(new AccessRequest(parse("<access_req xmlns='" + NS
            + "'><subject/><object href='/r/a'/><action name='read'/></access_req>").getDocumentElement(), new DOMHandler(target)));
        for (String permission : new String[] {"deny", "grant"}) {
            Decision d = new Decision();
            d.setTargetNode(a);
            d.setPermission(permission);
            dl.addElement(d);
        }
        // dtp removes the grant, so the node lookup answers from the remaining deny.
        dl.resolve_conflict(new Policy(parse(policy(cr.replace("%", "dtp"))).getDocumentElement()));
        assertFalse(dl.getPermission(a));
        // Once the list is empty, the node has no decision, and the lookup gives 104.
        dl.removeAllElements();
        try {
            dl.getPermission(a);
            fail("no error 104");
        } catch (XaclException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("XACL error 104:"));
        }
    }

    @Test
    public void roleHierarchyLetsJuniorAclApplyToSenior() throws Exception {
        // manager is nested under employee, so with this hierarchy employee's acl E grants a
        // manager; with no hierarchy the result is deny by default.
        Hierarchy rh = new HierarchyImpl(parse("<roles><role name='employee'><role name='manager'/></role></roles>"));
        String p = policy("", xacl("/r/a", "E", "<role>employee</role>", "grant"),
                          xacl("/r/b", "M", "<role>manager</role>", "grant"));
        assertEquals("grant E false", first(run("basic", "<role>manager</role>", "/r/a", p, rh)));
        assertEquals("deny  true", first(run("basic", "<role>manager</role>", "/r/a", p, null)));
        // Not the other way round: manager's acl M does not reach an employee.
        assertEquals("deny  true", first(run("basic", "<role>employee</role>", "/r/b[1]", p, rh)));
    }

    @Test
    public void decisionListGivesWhatItHolds() throws Exception {
        // A query on /r/a gives three decisions: /r/a, its attribute x and its child b. The acl
        // has no subject element and still decides /r/a.
        DecisionList dl = run("query", "", "/r/a", policy("", "<xacl><object href='/r/a'/><rule>"
            + "<acl id='A' precedence='7'><action name='read' permission='grant'>"
            + "<provisional_action name='log'/></action></acl></rule></xacl>"), null);
        Element root = dl.getDocument().getDocumentElement();
        assertEquals(NS + " decision_list", root.getNamespaceURI() + " " + root.getLocalName());
        assertEquals("query", ((Element) root.getElementsByTagNameNS(NS, "access_req").item(0)).getAttribute("type"));
        assertEquals(3, decisions(dl).getLength());
        Element d = (Element) decisions(dl).item(0);
        // Each decision element records href, permission, acl id, precedence, the default flag and
        // its provisional actions as child elements.
        assertEquals("/r/a grant A 7 false log", d.getAttribute("href") + " " + d.getAttribute("permission")
            + " " + d.getAttribute("acl") + " " + d.getAttribute("precedence") + " " + d.getAttribute("default")
            + " " + ((Element) d.getElementsByTagNameNS(NS, "provisional_action").item(0)).getAttribute("name"));
        Node a = target.getDocumentElement().getFirstChild(), b = a.getFirstChild();
        assertTrue(dl.getPermission(a));
        assertFalse(dl.getPermission(b));
        // getDecision finds the decision for an attribute node too; the root element /r is outside
        // the query and gives 104.
        assertSame(a.getAttributes().item(0), dl.getDecision(a.getAttributes().item(0)).getTargetNode());
        try {
            dl.getDecision(target.getDocumentElement());
            fail("no error 104");
        } catch (XaclException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("XACL error 104:"));
        }
    }

    @Test
    public void samplesRunAsReadmeSays() throws Exception {
        // Runs DOMSource's main in a separate JVM, in the samples directory with the same class
        // path. It must exit with 0 and print nothing.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "com.ibm.xml.policy.util.DOMSource")
            .directory(new File("samples")).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        assertEquals("", out);
        DOMSource src = new DOMSource(new ErrorHandlerImpl());
        DecisionList dl = XACLProcessorImpl.process(
            src.parseByFileName("samples/ex1_request.xml", false).getDocumentElement(),
            src.parseByFileName("samples/ex1_target.xml", true),
            src.parseByFileName("samples/ex1_policy.xml", false).getDocumentElement(),
            src.parse("<status/>", false).getDocumentElement(),
            new HierarchyImpl(src.parseByFileName("samples/ex1_rh.xml", false)), null);
        // The sample request is granted by the acl managers_read_salaries, not by a default.
        assertEquals("grant managers_read_salaries false", first(dl));
    }
}
