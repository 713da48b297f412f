package tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartStringTest
{
	@TempDir
	Path dir;

	private File keys;

	@BeforeEach
	void setUp()
	{
		keys = dir.resolve("keys").toFile();
		FileKeyFactory.setPath(keys.getPath());
	}

	private static String lines(int count)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < count; i++)
			text.append("line ").append(i).append('\n');
		return text.toString();
	}

	@Test
	void aLargeStringMovesToAFileAndStillReadsAsAString() throws Exception
	{
		String expected = lines(3000);
		SmartString big = new SmartString();
		for (String line : expected.split("(?<=\n)"))
			big.append(line);

		assertEquals(1, keys.list().length);
		assertEquals(expected.length(), big.length());
		assertEquals(expected, big.toString());
		assertEquals(expected.indexOf("line 2999"), big.indexOf("line 2999"));
		assertEquals(expected.indexOf("line 17", 20000), big.indexOf("line 17", 20000));
		assertEquals(expected.substring(15000, 15100), big.substring(15000, 15100));
		assertEquals(expected.substring(28000), big.subSmartString(28000).toString());

		ByteArrayOutputStream buffers = new ByteArrayOutputStream();
		big.start();
		while (big.hasNext())
			buffers.write(big.getNextBuffer());
		assertEquals(expected, buffers.toString());
		assertTrue(big.isBig());

		SmartString small = new SmartString("short ");
		small.append(new SmartString("and small"));
		assertEquals("short and small", small.toString());
		assertFalse(small.isBig());
		assertEquals(1, keys.list().length);
	}

	@Test
	void anAdoptedFileInAnotherFolderTakesTheAppends() throws Exception
	{
		String content = lines(500);
		TempFile adopted = new TempFile(dir.resolve("elsewhere.txt").toString());
		HandleFiles.writeToFile(adopted, content, false);

		SmartString text = new SmartString(adopted);
		text.append("appended tail");
		assertEquals(content.length(), text.indexOf("appended tail"));
		assertEquals(content + "appended tail", text.toString());
		assertTrue(HandleFiles.readToString(adopted).endsWith("appended tail"));
	}

	@Test
	void aFileThatCannotBeWrittenKeepsItsTextOnce() throws Exception
	{
		// a running program's file can be read but not written, whoever runs the test
		Path program = dir.resolve("program");
		Files.copy(Path.of("/bin/sleep"), program);
		program.toFile().setExecutable(true);
		Process running = new ProcessBuilder(program.toString(), "30").start();
		try
		{
			String content = new String(Files.readAllBytes(program), StandardCharsets.ISO_8859_1);
			SmartString text = new SmartString(new TempFile(program.toString()));
			text.append(new SmartString("appended tail"));
			assertEquals(content.length() + "appended tail".length(), text.length());
			assertEquals(content + "appended tail", text.toString());
		}
		finally
		{
			running.destroy();
		}
	}

	@Test
	void bytesMoveToAFileAndSlicesComeBack() throws Exception
	{
		byte[] all = new byte[150 * 1024];
		for (int i = 0; i < all.length; i++)
			all[i] = (byte) (i % 251);
		SmartByte big = new SmartByte();
		for (int i = 0; i < all.length; i += 1000)
			big.append(all, i, Math.min(1000, all.length - i));

		assertEquals(1, keys.list().length);
		byte[] slice = java.util.Arrays.copyOfRange(all, 100000, 130000);
		assertArrayEquals(slice, big.getSubArray(100000, 130000));
		assertArrayEquals(slice, HandleFiles.readToByteArray(big.getSubArrayAsFile(100000, 130000).getPath()));
		assertThrows(IndexOutOfBoundsException.class, () -> big.getSubArray(-1, 10));

		SmartByte small = new SmartByte();
		small.append("abcdef".getBytes());
		assertArrayEquals("cde".getBytes(), small.getSubArray(2, 5));
	}

	private static List<String> tokens(SmartStringTokenizer tokenizer)
	{
		List<String> found = new ArrayList<String>();
		while (tokenizer.hasMoreElements())
		{
			Object next = tokenizer.nextElement();
			if (next != null)
				found.add(next.toString());
		}
		return found;
	}

	@Test
	void tokenizersSplitByCharStringOrMarkers()
	{
		assertEquals(List.of("a", "b", "", "c"), tokens(new SmartStringTokenizer(new SmartString("a,b,,c,"), ',')));
		assertEquals(List.of("a", "b", "c"), tokens(new SmartStringTokenizer(new SmartString("a::b::c"), "::")));
		assertEquals(List.of("<x>1</x>", "<x>2</x>"), tokens(new SmartStringTokenizer(new SmartString("<r><x>1</x><x>2</x><x>3</r>"), "<x>", "</x>")));
		assertEquals(List.of("|a|", "|b|"), assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> tokens(new SmartStringTokenizer(new SmartString("|a|b|"), "|", "|"))));
	}

	@Test
	void smallToolsCheckAndFormat() throws Exception
	{
		assertEquals("a-b-c", Tools.replaceString("a.b.c", ".", "-"));
		assertTrue(Tools.isIP("10.0.0.255"));
		assertFalse(Tools.isIP("10.0.0.256"));
		assertFalse(Tools.isIP("10.0.x.1"));
		assertFalse(Tools.isIP("not-an-ip"));
		assertEquals("127.0.0.1", Tools.checkIPRangeValidity("127.0.0.1").getHostAddress());
		assertThrows(Exception.class, () -> Tools.checkIPRangeValidity("10.0.0.255"));
		assertThrows(Exception.class, () -> Tools.checkIPRangeValidity(" "));
		assertEquals("Illegal IP address", assertThrows(Exception.class, () -> Tools.checkIPRangeValidity("10.0.255")).getMessage());
		assertEquals("3.1", Tools.getNumberFormat(3.14159));
		assertEquals("1234", Tools.getNumberFormat(1234.0));
		assertTrue(Tools.checkInvalidSpecialChars("tab\there", 0));
		assertFalse(Tools.checkInvalidSpecialChars("be\u0007ll", 1));
		assertFalse(Tools.checkInvalidSpecialChars("   ", 0));

		TimeZone local = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jerusalem"));
		try
		{
			DateFormat gmt = DateFormat.getDateTimeInstance();
			gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			assertTrue(Math.abs(gmt.parse(Tools.getGMTTime()).getTime() - System.currentTimeMillis()) < 60000);
		}
		finally
		{
			TimeZone.setDefault(local);
		}

		JInteger counter = new JInteger(true);
		assertTrue(counter.equals(1));
		assertTrue(counter.equals(true));
		assertTrue(counter.compareTo(Integer.valueOf(5)) < 0);
		List<JInteger> sorted = new ArrayList<>(List.of(new JInteger(5), new JInteger(Integer.MIN_VALUE), new JInteger(Integer.MAX_VALUE), new JInteger(-3)));
		Collections.sort(sorted);
		assertEquals("[-2147483648, -3, 5, 2147483647]", sorted.toString());
		assertTrue(counter.equals(new JInteger(1)));
		assertFalse(counter.equals(Integer.valueOf(1)));
		assertNull(new SmartStringTokenizer(new SmartString("none"), "<x>", "</x>").nextElement());
	}
}
