/*
 * Covers the JDocument and JElement tree, parsed from text, from a file or from a DOM Document, or
 * built by hand. It checks serialising and equality rules, the event stream read() sends to an
 * IClassHandler, and the XMLBuilder writer. It also checks round trips of SSPReturnMessage and
 * SoftwareUpdateLog through their XML form. Most cases parse text wrapped in SmartString, then
 * compare names, values and attributes against expected text.
 */
package jParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import HttpTools.SSPReturnMessage;
import tool.HandleFiles;
import tool.SmartString;
import tool.SoftwareUpdateLog;

class XmlTest
{
	@TempDir
	Path dir;

	/**
	 * The Note text is entity-escaped. Parsed values must come back decoded, as "a < b & c".
	 */
	private static final String c_ORDER = "<Order id=\"7\"><Item kind=\"book\">Dune</Item><Note>a &lt; b &amp; c</Note></Order>";

	@Test
	void aDocumentIsParsedBuiltAndSerialisedBack() throws Exception
	{
		JDocument parsed = new JDocument(new SmartString(c_ORDER));
		JElement root = parsed.getRoot();
		assertEquals("Order", root.getElementName());
		assertEquals("7", root.getAttribute("id"));
		JElementList children = root.getChildren();
		assertEquals("Dune", children.findByName("Item").getElementValue());
		assertEquals("a < b & c", children.findByName("Note").getElementValue());
		// an element with element children has no value and is passed over
		JElementList nested = new JDocument(new SmartString("<Order><Box><Item>x</Item></Box><Note>n</Note></Order>")).getRoot().getChildren();
		// findByValue returns the element holding the text "n", not the text itself.
		assertEquals("Note", nested.findByValue("n").getElementName());

		// The same tree is rebuilt by hand. addChild(name, value) returns the new child, so
		// addAttribute chains onto it. The Note element is taken from the parsed document.
		JDocument built = new JDocument();
		JElement order = built.addElement("Order", "");
		order.addAttribute("id", "7");
		order.addChild("Item", "Dune").addAttribute("kind", "book");
		order.addChild(parsed.getRoot().getChildren().findByName("Note"));
		// equals compares name, attributes and children, so the hand-built Order must match the
		// parsed one.
		assertTrue(order.equals(root));

		// Serialising and parsing again must give an equal tree, so < and & have to be escaped on
		// output.
		JDocument reread = new JDocument(new SmartString(built.toString()));
		assertTrue(reread.getRoot().equals(root));
		// Mismatched tags make the constructor throw SAXException.
		assertThrows(SAXException.class, () -> new JDocument(new SmartString("<Order><Item></Order>")));
	}

	@Test
	void anElementEqualsTheDomNodeItWraps() throws Exception
	{
		// A DOM Document from the JDK parser can be wrapped directly.
		Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(c_ORDER)));
		JElement root = new JDocument(dom).getRoot();
		// equals also takes a plain DOM node. The root's first child is the Item element, which
		// differs.
		assertTrue(root.equals(dom.getDocumentElement()));
		assertFalse(root.equals(dom.getDocumentElement().getFirstChild()));
	}

	private static JElement root(String xml) throws Exception
	{
		return new JDocument(new SmartString(xml)).getRoot();
	}

	@Test
	void elementsCompareByEveryChildAndListsSkipTextAndComments() throws Exception
	{
		JElement full = root("<A k=\"1\"><B>x</B><C>y</C></A>");
		// Comparison fails both ways: an empty A against a full one, and a full A against one
		// missing C.
		assertFalse(root("<A k=\"1\"/>").equals(full));
		assertFalse(full.equals(root("<A k=\"1\"><B>x</B></A>")));
		// An element child against a text value is unequal.
		assertFalse(root("<A><B><X/></B></A>").equals(root("<A>t</A>")));
		// CDATA contents are compared as text.
		assertTrue(root("<A><![CDATA[x < y]]></A>").equals(root("<A><![CDATA[x < y]]></A>")));

		JElement mixed = root("<A>t<!--c--><B><C>v</C></B></A>");
		// The three nodes under A (text, comment, B) give a list of size 2.
		assertEquals(2, mixed.getChildren().size());
		// findByElement("C", "v") returns the child B that holds a C valued v, not C itself.
		assertEquals("B", mixed.getChildren().findByElement("C", "v").getElementName());
		assertNull(mixed.getChildren().getFirstElement().getFirstChild());

		JElement parent = root("<A><B>x</B></A>");
		// Setting a value on an element that has element children succeeds, and child B keeps its
		// own text.
		assertTrue(parent.setElementValue("v"));
		assertEquals("v", parent.getElementValue());
		assertEquals("x", parent.getChildren().findByName("B").getElementValue());
	}

	@Test
	void readingPassesElementsAttributesAndCdataToTheHandler() throws Exception
	{
		File file = new File(dir.toFile(), "order.xml");
		// The file version carries the Note text as CDATA instead of entities.
		HandleFiles.writeToFile(file, c_ORDER.replace("a &lt; b &amp; c", "<![CDATA[a < b & c]]>"), false);
		final List<String> events = new ArrayList<String>();
		new JDocument(file).read(new IClassHandler()
		{
			public void startDoc() { events.add("startDoc"); }
			public void endDoc() { events.add("endDoc"); }
			public void start(String tagName) { events.add("start " + tagName); }
			public void end(String name, boolean find) { events.add("end " + name + " " + find); }
			public void set(String name, String value) { events.add("set " + name + "=" + value); }
			public void set(String name, Hashtable attrs) { events.add("attrs " + name + attrs); }
			public Object getSearchResult() { return null; }
			public String getTagName() { return null; }
		});
		// Attributes arrive as a Hashtable right after each start, before the text. CDATA arrives
		// through set as plain text. Every end here reports find as false.
		assertEquals(List.of("startDoc", "start Order", "attrs Order{id=7}", "start Item", "attrs Item{kind=book}",
				"set Item=Dune", "end Item false", "start Note", "set Note=a < b & c", "end Note false", "end Order false", "endDoc"), events);
	}

	@Test
	void theBuilderWritesNestedEscapedXml() throws Exception
	{
		XMLBuilder xb = new XMLBuilder(true);
		Hashtable attrs = new Hashtable();
		attrs.put("id", "1 & 2");
		xb.createDoc("Root", attrs);
		// List stays open for children. The first close() ends it and returns 1.
		xb.addElement("List", false);
		xb.addElement("Item", "a<b");
		assertEquals(1, xb.close());
		// Added after the close, the CDATA element becomes List's next sibling under Root.
		xb.addCDATAElement("raw <text>");
		xb.closeDoc();

		JElement root = new JDocument(new SmartString(xb.toString())).getRoot();
		// The attribute and the text come back unescaped, so the builder escaped "&" and "<".
		assertEquals("1 & 2", root.getAttribute("id"));
		assertEquals("a<b", root.getFirstChild().getFirstChild().getElementValue());
		assertEquals("raw <text>", root.getFirstChild().getNextSibling().getElementValue());
		// A second closeDoc throws, and so does close() when only the root is open.
		assertThrows(RuntimeException.class, () -> xb.closeDoc());
		XMLBuilder open = new XMLBuilder();
		open.createDoc("Root", null);
		assertThrows(RuntimeException.class, () -> open.close());
	}

	@Test
	void aReturnMessageSurvivesARoundTrip() throws Exception
	{
		SSPReturnMessage sent = new SSPReturnMessage("12", "disk & space", "12-Dec-2026 10:00");
		// The String constructor parses what toString wrote; "&" in the text must survive.
		SSPReturnMessage received = new SSPReturnMessage(sent.toString());
		assertEquals("12", received.get_errorCode());
		assertEquals("disk & space", received.get_messageText());
		assertEquals("12-Dec-2026 10:00", received.get_date());

		assertEquals("", new SSPReturnMessage(new SSPReturnMessage("0", "", "d").toString()).get_messageText());
		assertEquals("d", new SSPReturnMessage("<SSPReturnMessage><ErrorCode>0</ErrorCode><MessageText>t</MessageText><Date>d</Date></SSPReturnMessage>").get_date());
		// A missing MessageText yields "", but a wrong root element or a missing Date throws.
		assertEquals("", new SSPReturnMessage("<SSPReturnMessage><ErrorCode>0</ErrorCode><Date>d</Date></SSPReturnMessage>").get_messageText());
		assertThrows(Exception.class, () -> new SSPReturnMessage("<Other><ErrorCode>0</ErrorCode></Other>"));
		assertThrows(Exception.class, () -> new SSPReturnMessage("<SSPReturnMessage><ErrorCode>0</ErrorCode><MessageText>t</MessageText></SSPReturnMessage>"));
	}

	@Test
	void anUpdateLogSurvivesARoundTripToTheSecond() throws Exception
	{
		Calendar when = Calendar.getInstance();
		// set leaves the current milliseconds in place, so the compare at the end cuts both sides
		// to whole seconds.
		when.set(2026, Calendar.MARCH, 29, 2, 30, 15);
		// Status 0 is what isSuccess reports as a success.
		SoftwareUpdateLog written = new SoftwareUpdateLog((short) 0, new StringBuffer("installed <all> parts"), when.getTime());
		File file = new File(dir.toFile(), "result.xml");
		HandleFiles.writeToFile(file, written.toXML(), false);

		SoftwareUpdateLog read = new SoftwareUpdateLog();
		read.init(file);
		assertTrue(read.isSuccess());
		assertEquals("installed <all> parts", read.getLog().toString());
		assertEquals(when.getTimeInMillis() / 1000, read.getTime().getTime() / 1000);

		// a date attribute that is not a number leaves the date unset
		HandleFiles.writeToFile(file, written.toXML().replace("Year=\"2026\"", "Year=\"next\""), false);
		// A Year that is not a number leaves getTime null, but the log text is still read.
		SoftwareUpdateLog badDate = new SoftwareUpdateLog();
		badDate.init(file);
		assertNull(badDate.getTime());
		assertEquals("installed <all> parts", badDate.getLog().toString());
	}
}
