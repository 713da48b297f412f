/*
 * Tests LogPage against a folder with monthly logs for January and March, named prefix_NN plus
 * suffix, and an optional current file named prefix plus suffix. A page request is given as page,
 * year, period and direction. The test checks the chosen file name, the paging state attributes,
 * and the range date parsed back with DateParser. Missing months are skipped when paging.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Calendar;

import jParser.JDocument;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogPageTest
{
	@TempDir
	Path dir;

	private String path;
	/**
	 * This is the current year, read when the test instance is built.
	 */
	private final int year = Calendar.getInstance().get(Calendar.YEAR);

	@BeforeEach
	void setUp()
	{
		path = dir.toString() + File.separator;
		HandleFiles.createFile(path + "app_01.log", "january", true);
		HandleFiles.createFile(path + "app_03.log", "march", true);
	}

	private static Calendar dateOf(String xml) throws Exception
	{
		// Wraps the attribute string in an XML element via JDocument and converts its root
		// attributes to a Calendar.
		return DateParser.getInstance().toDate(new JDocument(new SmartString(xml)).getRoot().getAttributes());
	}

	@Test
	void monthPagesAreFoundFromTheDefaultFile() throws Exception
	{
		File current = HandleFiles.createFile(path + "app.log", "june", true);
		Calendar june = Calendar.getInstance();
		june.set(year, Calendar.JUNE, 15);
		// With no page given, the current file's June modification time gives page 6
		// (Calendar.JUNE is 5, plus 1). There is no later file, so HasNext is false.
		current.setLastModified(june.getTimeInMillis());

		LogPage page = new LogPage(path, "app", ".log", null, null, Calendar.MONTH, "Current");
		assertEquals(current.getPath(), page.getPageFileName());
		assertEquals("RequestedPage=\"6\" HasPrev=\"true\" HasNext=\"false\" Year=\"" + year + "\"", page.getPagingStateXML());

		LogPage prev = new LogPage(path, "app", ".log", 6, year, Calendar.MONTH, "Prev");
		// Going back from 6, months 5 and 4 have no file, so the previous page is March,
		// app_03.log.
		assertEquals(path + "app_03.log", prev.getPageFileName());
		assertEquals("RequestedPage=\"3\" HasPrev=\"true\" HasNext=\"true\" Year=\"" + year + "\"", prev.getPagingStateXML());
		// March has 31 days, so today's day of the month stays in it
		assertEquals(Calendar.MARCH, dateOf(prev.getDateOfRangeXML()).get(Calendar.MONTH));

		LogPage first = new LogPage(path, "app", ".log", 1, year, Calendar.MONTH, "Prev");
		// Page 1 has no earlier page, so HasPrev is false. It still has later ones, so HasNext is
		// true.
		assertEquals("RequestedPage=\"1\" HasPrev=\"false\" HasNext=\"true\" Year=\"" + year + "\"", first.getPagingStateXML());
		// Going forward from 3 finds no April or May file and lands on the current default file.
		assertEquals(current.getPath(), new LogPage(path, "app", ".log", 3, year, Calendar.MONTH, "Next").getPageFileName());
	}

	@Test
	void pagesWorkWithoutADefaultFileAndWeeksMapToTheirDates() throws Exception
	{
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		// Without app.log, the Current page falls back to today's month: the zero-based MONTH plus
		// 1.
		LogPage page = new LogPage(path, "app", ".log", null, null, Calendar.MONTH, "Current");
		assertTrue(page.getPagingStateXML().startsWith("RequestedPage=\"" + month + "\""), page.getPagingStateXML());

		// In week mode, page 10 maps to a date inside week 10 of the given year.
		LogPage week = new LogPage(path, "app", ".log", 10, year, Calendar.WEEK_OF_YEAR, "Current");
		Calendar date = dateOf(week.getDateOfRangeXML());
		assertEquals(10, date.get(Calendar.WEEK_OF_YEAR));
		assertEquals(year, date.get(Calendar.YEAR));
	}
}
