/*
 * Runs real shell and Perl child processes through ProcessEngine and ExecutePerlScript, then
 * checks the collected output, the fail, timeout and finish flags, and the exit values. The run
 * helper wraps a snippet in "sh -c" and runs it to completion before returning, so callers only
 * read results. The Perl scripts are written into the JUnit temporary folder first, and each one
 * reads a line of standard input before doing anything.
 */
package com.weltetra.common.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tool.ExecutePerlScript;
import tool.HandleFiles;
import tool.RunPerlScript;

class ProcessEngineTest
{
	@TempDir
	Path dir;

	/**
	 * Going through sh lets snippets use pipes, redirections and sleep.
	 */
	private static ProcessEngine run(String script, long timeout)
	{
		ProcessEngine engine = new ProcessEngine(new String[] {"sh", "-c", script}, timeout);
		engine.runProcess();
		return engine;
	}

	@Test
	void aCommandsOutputIsCollectedWithinItsTimeout()
	{
		ProcessEngine done = run("echo hello; echo world", 10000);
		assertEquals("hello\nworld\n", done.getReturnString().toString());
		assertFalse(done.isTimeOut());
		assertFalse(done.isFail());

		long start = System.currentTimeMillis();
		// The 1500 ms limit must cut the 5 s sleep short; the 4000 ms bound leaves room for
		// stopping the child.
		ProcessEngine slow = run("sleep 5", 1500);
		assertTrue(slow.isTimeOut());
		assertTrue(System.currentTimeMillis() - start < 4000);

		// The child writes to stderr and exits with 2, so isFail is set and the stderr text is
		// part of getReturnString.
		ProcessEngine failing = run("echo broken >&2; sleep 0.5; exit 2", 10000);
		assertTrue(failing.isFail());
		assertTrue(failing.getReturnString().toString().contains("broken"));

		// stderr beyond the pipe's buffer while stdout is open
		ProcessEngine loud = run("echo start >&2; sleep 2; head -c 200000 /dev/zero | tr '\\0' e >&2; echo done", 6000);
		// 200000 bytes on stderr would fill the pipe and stall the child if stderr went unread,
		// which would trip the 6000 ms timeout. The snippet exits 0, yet isFail is still expected,
		// and the stdout line after the flood must arrive.
		assertFalse(loud.isTimeOut());
		assertTrue(loud.isFail());
		assertTrue(loud.getReturnString().toString().contains("done\n"));

		ProcessEngine fed = new ProcessEngine(new String[] {"sh", "-c", "read line; echo got $line"}, 10000);
		// The start string is set before runProcess and is fed to the child's stdin, where read
		// consumes it.
		fed.setStartString("input\n");
		fed.runProcess();
		assertEquals("got input\n", fed.getReturnString().toString());
	}

	@Test
	void aPerlScriptRunsOnceItIsToldToStart() throws Exception
	{
		File script = new File(dir.toFile(), "wait.pl");
		HandleFiles.writeToFile(script, "my $line = <STDIN>; $line =~ s/\\s+$//; print \"told $line\\n\"; exit 3;\n", false);
		// "told start" shows the executor writes "start" to stdin. Exit 3 comes back from
		// getReturnValue and does not count as a failure.
		RunPerlScript finished = new ExecutePerlScript().execute(new String[] {"perl", script.getPath()}, 10000);
		assertTrue(finished.isFinish());
		assertFalse(finished.isFail());
		assertEquals(3, finished.getReturnValue());
		assertEquals("told start\n", finished.getReturnString().toString());

		// an error stream beyond the pipe's buffer
		File loud = new File(dir.toFile(), "loud.pl");
		HandleFiles.writeToFile(loud, "<STDIN>; print STDERR \"e\" x 200000; print \"done\\n\";\n", false);
		RunPerlScript heard = new ExecutePerlScript().execute(new String[] {"perl", loud.getPath()}, 5000);
		assertEquals(0, heard.getReturnValue());
		assertEquals("done\n", heard.getReturnString().toString());

		File sleeper = new File(dir.toFile(), "sleep.pl");
		HandleFiles.writeToFile(sleeper, "<STDIN>; sleep 20;\n", false);
		long start = System.currentTimeMillis();
		// execute returns soon after the 2000 ms timeout, while the child is still being stopped,
		// so isFinish is polled for up to 10 s.
		RunPerlScript stopped = new ExecutePerlScript().execute(new String[] {"perl", sleeper.getPath()}, 2000);
		assertTrue(System.currentTimeMillis() - start < 5000);
		while (!stopped.isFinish() && System.currentTimeMillis() - start < 10000)
			Thread.sleep(50);
		assertTrue(stopped.isFinish());
		assertNotEquals(0, stopped.getReturnValue());

		// A program that cannot be started sets isFail and gives the return value -777.
		RunPerlScript missing = new ExecutePerlScript().execute(new String[] {dir.resolve("no-such-perl").toString()}, 2000);
		assertTrue(missing.isFail());
		assertEquals(-777, missing.getReturnValue());
	}
}
