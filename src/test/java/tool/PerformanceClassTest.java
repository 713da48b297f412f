/*
 * Checks PerformanceClass by capturing standard output across two 60 ms sleeps. Between init and
 * pad, pad prints a labelled delta; pd then prints a bare number; and getSum totals both.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PerformanceClassTest
{
	@Test
	void deltasArePrintedAndSummed() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		PerformanceClass timing = new PerformanceClass();
		try
		{
			timing.init();
			Thread.sleep(60);
			timing.pad("step one");
			Thread.sleep(60);
			timing.pd();
		}
		finally
		{
			System.setOut(out);
		}
		String text = printed.toString();
		// 60 ms rounds to 0 seconds. The pd output is a line holding only digits.
		assertTrue(text.matches("(?s)step one Delta in miliseconds=(\\d+) Delta in seconds=0\\R\\d+\\R"), text);
		assertTrue(Long.parseLong(text.replaceAll("(?s).*miliseconds=(\\d+).*", "$1")) >= 60, text);
		// Two 60 ms sleeps give a sum of at least 120 ms.
		assertTrue(timing.getSum() >= 120, String.valueOf(timing.getSum()));
	}
}
