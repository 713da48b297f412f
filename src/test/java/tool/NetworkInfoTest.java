/*
 * Checks NetworkInfo against the machine running the test. It verifies the MAC format, that the
 * host name matches the hostname command, that the host IP resolves, and that loopback is among
 * the local addresses. It also checks that main prints a numbered address list to standard output.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class NetworkInfoTest
{
	@Test
	void theMachinesNamesAddressesAndMacAreFound() throws Exception
	{
		assertNotNull(NetworkInfo.getMacAddress());
		// The MAC must be six hex pairs separated by colons or dashes.
		assertTrue(NetworkInfo.getMacAddress().matches("([0-9a-fA-F]{2}[:-]){5}[0-9a-fA-F]{2}"), NetworkInfo.getMacAddress());
		String hostname = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
		assertEquals(hostname, NetworkInfo.getHostName());
		assertNotNull(InetAddress.getByName(NetworkInfo.getHostIp()));
		assertTrue(NetworkInfo.getLocalIpAddresses().contains("127.0.0.1"), NetworkInfo.getLocalIpAddresses().toString());

		// Standard output is captured while main runs and restored in the finally block even if
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			NetworkInfo.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(") 127.0.0.1"), printed.toString());
		// The list is numbered from "1) ", and loopback appears as one of its entries.
		assertTrue(printed.toString().startsWith("1) "), printed.toString());
	}
}
