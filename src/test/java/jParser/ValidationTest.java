/*
 * Checks JAXPValidation's well-formedness, DTD and XSD checks and its DTD stripping, plus
 * Tools.isValidXML against a DTD named by the caller. All files live in a JUnit temporary folder.
 * Before each test, setUp writes note.dtd and note.xsd there and keeps the folder path with a
 * trailing separator, and every check receives that path to resolve them.
 */
package jParser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tool.FileKeyFactory;
import tool.HandleFiles;
import tool.Tools;

class ValidationTest
{
	@TempDir
	Path dir;

	private String path;

	/**
	 * The DTD demands to then body, in that order. The schema below demands a string to, then an
	 * int count.
	 */
	private static final String c_DTD = "<!ELEMENT note (to,body)><!ELEMENT to (#PCDATA)><!ELEMENT body (#PCDATA)>";
	private static final String c_XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"note\"><xs:complexType>"
			+ "<xs:sequence><xs:element name=\"to\" type=\"xs:string\"/><xs:element name=\"count\" type=\"xs:int\"/></xs:sequence>"
			+ "</xs:complexType></xs:element></xs:schema>";

	@BeforeEach
	void setUp()
	{
		path = dir.toString() + File.separator;
		HandleFiles.writeToFile(path + "note.dtd", c_DTD, false, false);
		HandleFiles.writeToFile(path + "note.xsd", c_XSD, false, false);
	}

	private File file(String name, String xml)
	{
		File file = new File(path + name);
		HandleFiles.writeToFile(file, xml, false);
		return file;
	}

	@Test
	void wellFormedDtdAndSchemaChecks() throws Throwable
	{
		JAXPValidation validation = new JAXPValidation();
		// The system id names a host in the reserved .invalid domain. For dtd-ok to pass and
		// dtd-bad to fail, the order rule has to come from note.dtd in path.
		String doctype = "<?xml version=\"1.0\"?><!DOCTYPE note SYSTEM \"http://example.invalid/dtds/note.dtd\">";

		assertTrue(validation.checkIfWellFormed(file("plain.xml", "<note><to>A</to></note>"), path));
		assertFalse(validation.checkIfWellFormed(file("broken.xml", "<note><to>A</note>"), path));

		assertTrue(validation.checkIfValidXml(file("dtd-ok.xml", doctype + "<note><to>A</to><body>B</body></note>"), path));
		// body before to breaks the (to,body) sequence.
		assertFalse(validation.checkIfValidXml(file("dtd-bad.xml", doctype + "<note><body>B</body><to>A</to></note>"), path));

		String schema = "<note xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"note.xsd\">";
		assertTrue(validation.checkIfValidXmlWithScheme(file("xsd-ok.xml", schema + "<to>A</to><count>3</count></note>"), path));
		// "three" is not an xs:int, so the schema check fails.
		assertFalse(validation.checkIfValidXmlWithScheme(file("xsd-bad.xml", schema + "<to>A</to><count>three</count></note>"), path));
	}

	@Test
	void theDtdIsRemovedAndToolsValidatesAgainstAGivenDtd() throws Throwable
	{
		File withDtd = file("with-dtd.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE note SYSTEM \"note.dtd\">\n<note><to>A</to><body>B</body></note>");
		// The file is rewritten in place without the XML declaration or the DOCTYPE, so it now
		// starts at the root element.
		assertTrue(new JAXPValidation().removeDTDFromXML(withDtd));
		assertTrue(HandleFiles.readToString(withDtd).startsWith("<note><to>A</to>"), HandleFiles.readToString(withDtd));

		// FileKeyFactory is pointed at a keys folder inside the temp directory before
		// Tools.isValidXML is called.
		FileKeyFactory.setPath(path + "keys");
		assertTrue(Tools.isValidXML(withDtd.getPath(), path, "note.dtd", "note"));
		File wrong = file("wrong.xml", "<note><to>A</to></note>");
		// The DTD and the root name come from the call, so a file with no DOCTYPE is still
		// checked: lacking body, it fails.
		assertFalse(Tools.isValidXML(wrong.getPath(), path, "note.dtd", "note"));
		File declared = file("declared.xml", "<?xml version=\"1.0\"?>\n<note><to>A</to><body>B</body></note>");
		// A file with only an XML declaration and no DOCTYPE also validates against the given DTD.
		assertTrue(Tools.isValidXML(declared.getPath(), path, "note.dtd", "note"));
	}
}
