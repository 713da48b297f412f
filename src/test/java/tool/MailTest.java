/*
 * Integration tests of MailUtil and its thread wrappers against an in-process GreenMail server on
 * loopback. Messages go out over SMTP either as an attachment or in the body. Attachments are
 * fetched over POP3 or IMAP into temp files under the FileKeyFactory path. Fetched messages are
 * removed from the server, and messages without an attachment stay there. Each test starts a new
 * server with one user, while the temp folder and key path are set once for the whole class.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import logger.LogMessage;
import logger.MessageMngr;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import support.TestFiles;

/**
 * MailUtil connects on the protocols' standard ports, so GreenMail serves SMTP, POP3 and IMAP on
 * 127.0.0.1 ports 25, 110 and 143. Nothing listens on 127.0.0.2, which stands for a closed port.
 */
class MailTest
{
	private static final String c_HOST = "127.0.0.1";
	private static final String c_CLOSED = "127.0.0.2";

	// MailUtil keeps the temp-file folder it finds when first made, so one folder serves all tests
	@TempDir
	static Path dir;

	private GreenMail mail;

	/**
	 * The key path is set once, before MailUtil is first made, so fetched files are created inside
	 * the static temp folder.
	 */
	@BeforeAll
	static void setPath()
	{
		FileKeyFactory.setPath(dir.resolve("keys").toString());
	}

	@BeforeEach
	void start()
	{
		// All three protocols listen on the loopback host at their standard ports, which MailUtil
		// uses.
		mail = new GreenMail(new ServerSetup[] {new ServerSetup(25, c_HOST, "smtp"), new ServerSetup(110, c_HOST, "pop3"),
				new ServerSetup(143, c_HOST, "imap")});
		mail.start();
		// The login is alice with password secret. The failure cases use "wrong" as the password.
		mail.setUser("alice@loop.test", "alice", "secret");
	}

	@AfterEach
	void stop()
	{
		// Stopping the server after each test discards its mail, so each test starts with an empty
		// store.
		mail.stop();
	}

	/**
	 * Writes the text to a file of the given name in the shared folder and returns that file.
	 */
	private File file(String name, String text)
	{
		File file = dir.resolve(name).toFile();
		HandleFiles.writeToFile(file, text, false);
		return file;
	}

	@Test
	void messagesAreSentAsAttachmentOrInTheBody() throws Exception
	{
		MailUtil mailer = MailUtil.getInstance();
		// Null user and password send without login. The newline in the subject arrives as a
		// space, and the attachment is named msg.dat whatever the source file is called.
		mailer.sendMessageAsAttachment("smtp", c_HOST, null, null, "alice@loop.test", "site@loop.test", "daily\nreport",
				file("report.txt", "report of the day"));
		mailer.sendMessageInBody("smtp", c_HOST, "alice", "secret", "alice@loop.test", "site@loop.test", "text", "plain body", MailUtil.FORMAT_TEXT);
		mailer.sendMessageInBody("smtp", c_HOST, "alice", "secret", "alice@loop.test", "site@loop.test", "html", "<b>bold</b>", MailUtil.FORMAT_HTML);

		// Waits up to 5000 ms for all three messages. They are read back in the order they were
		// sent.
		assertTrue(mail.waitForIncomingEmail(5000, 3));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals("daily report", received[0].getSubject());
		Multipart attached = (Multipart) received[0].getContent();
		assertEquals("msg.dat", attached.getBodyPart(0).getFileName());
		assertEquals("report of the day", attached.getBodyPart(0).getContent());
		// Even a plain text body arrives as a multipart, with the text as its first part.
		Multipart text = (Multipart) received[1].getContent();
		assertEquals("plain body", text.getBodyPart(0).getContent());
		Multipart html = (Multipart) received[2].getContent();
		assertTrue(html.getBodyPart(0).isMimeType("text/html"));
		assertEquals("<b>bold</b>", html.getBodyPart(0).getContent());
	}

	@Test
	void fetchedAttachmentsLandInTempFilesAndLeaveTheServer() throws Exception
	{
		// 100000 bytes following i*7, truncated to a byte, cover every byte value, so the
		// attachment must round-trip through encoding exactly.
		byte[] binary = new byte[100000];
		for (int i = 0; i < binary.length; i++)
			binary[i] = (byte) (i * 7);
		File binaryFile = dir.resolve("binary.dat").toFile();
		Files.write(binaryFile.toPath(), binary);
		MailUtil mailer = MailUtil.getInstance();
		mailer.sendMessageAsAttachment("smtp", c_HOST, null, null, "alice@loop.test", "site@loop.test", "one", file("one.txt", "first file"));
		mailer.sendMessageAsAttachment("smtp", c_HOST, null, null, "alice@loop.test", "site@loop.test", "two", binaryFile);
		assertTrue(mail.waitForIncomingEmail(5000, 2));

		// One file comes back per attachment, in arrival order. The fetched messages are removed,
		// so the IMAP fetch that follows finds none.
		Vector fetched = mailer.getMessages("pop3", c_HOST, "alice", "secret", "INBOX");
		assertEquals(2, fetched.size());
		assertEquals("first file", HandleFiles.readToString((File) fetched.get(0)));
		assertArrayEquals(binary, Files.readAllBytes(((File) fetched.get(1)).toPath()));
		// Fetched attachments are written under the FileKeyFactory folder set before all tests.
		assertTrue(((File) fetched.get(0)).getPath().startsWith(FileKeyFactory.get_path()));
		assertEquals(0, mailer.getMessages("imap", c_HOST, "alice", "secret", "INBOX").size());

		mailer.sendMessageAsAttachment("smtp", c_HOST, null, null, "alice@loop.test", "site@loop.test", "three", binaryFile);
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		fetched = mailer.getMessages("imap", c_HOST, "alice", "secret", "INBOX");
		assertEquals(1, fetched.size());
		assertArrayEquals(binary, Files.readAllBytes(((File) fetched.get(0)).toPath()));

		// a message without an attachment stays on the server
		mailer.sendMessageInBody("smtp", c_HOST, null, null, "alice@loop.test", "site@loop.test", "kept", "no file", MailUtil.FORMAT_TEXT);
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		// The body-only message yields no file and is not deleted, so the server still holds
		// exactly that one message.
		assertEquals(0, mailer.getMessages("pop3", c_HOST, "alice", "secret", "INBOX").size());
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test
	void serverChecksPassOnTheRunningServerAndFailOtherwise() throws Exception
	{
		MailUtil mailer = MailUtil.getInstance();
		// Successful checks return normally. A wrong password or a host with nothing listening
		// throws MessagingException.
		mailer.checkInComingServer("imap", c_HOST, "alice", "secret", "INBOX");
		mailer.checkInComingServer("pop3", c_HOST, "alice", "secret", "INBOX");
		mailer.checkOutGoingServer("smtp", c_HOST, "alice", "secret");

		assertThrows(MessagingException.class, () -> mailer.checkInComingServer("pop3", c_HOST, "alice", "wrong", "INBOX"));
		assertThrows(MessagingException.class, () -> mailer.checkInComingServer("imap", c_CLOSED, "alice", "secret", "INBOX"));
		assertThrows(MessagingException.class, () -> mailer.checkOutGoingServer("smtp", c_CLOSED, "alice", "secret"));
		assertThrows(MessagingException.class, () -> mailer.checkOutGoingServer("smtp", c_HOST, "alice", "wrong"));
		assertThrows(MessagingException.class, () -> mailer.getMessages("pop3", c_HOST, "alice", "wrong", "INBOX"));
		assertThrows(MessagingException.class, () -> mailer.sendMessageAsAttachment("smtp", c_CLOSED, null, null, "alice@loop.test",
				"site@loop.test", "lost", file("lost.txt", "x")));
	}

	/**
	 * Listener callbacks come from worker threads, so events are collected in a thread-safe list.
	 */
	private final List<ActionEvent> listened = new CopyOnWriteArrayList<ActionEvent>();

	@Test
	void theThreadWrappersReportToTheirListenerOnce() throws Exception
	{
		File log = dir.resolve("mail.log").toFile();
		// Opening the log files in the temp folder first makes the wrappers' log lines land in
		// mail.log, which is read at the end.
		MessageMngr.getInstance().openLogFiles(dir.toString() + File.separator, dir.toString() + File.separator, "mail.log", "script.log", 100, 100,
				LogMessage.INFORMATION);
		// Each slot records the outcome of the job with the same index.
		String[] outcomes = new String[8];
		// The jobs come in pairs: a working call first, then one against the closed host or with
		// the wrong password. The good POP3 fetch picks up the attachment sent by the first job.
		Runnable[] jobs = {
			new SendMailThread("smtp", c_HOST, null, null, "alice@loop.test", "site@loop.test", "s", file("t.txt", "thread file"), listened::add),
			new SendMailThread("smtp", c_CLOSED, null, null, "alice@loop.test", "site@loop.test", "s", file("t.txt", "x"), listened::add),
			new GetMailThread("pop3", c_HOST, "alice", "secret", "INBOX", listened::add),
			new GetMailThread("pop3", c_HOST, "alice", "wrong", "INBOX", listened::add),
			new CheckInComingServerThread("imap", c_HOST, "alice", "secret", "INBOX", listened::add),
			new CheckInComingServerThread("imap", c_HOST, "alice", "wrong", "INBOX", listened::add),
			new CheckOutgoingServerThread("smtp", c_HOST, null, null, listened::add),
			new CheckOutgoingServerThread("smtp", c_CLOSED, null, null, listened::add)};
		for (int i = 0; i < jobs.length; i++)
		{
			listened.clear();
			// A wrapper may be a Thread itself or only a Runnable, and each is started on its own
			// thread.
			Thread thread = jobs[i] instanceof Thread ? (Thread) jobs[i] : new Thread(jobs[i]);
			thread.start();
			// The join is bounded at 20 s. Afterwards exactly one event is expected, so a wrapper
			// that reports twice or not at all fails here.
			thread.join(20000);
			assertEquals(1, listened.size(), "job " + i);
			Object source = listened.get(0).getSource();
			// The event source tells the outcome: a MessagingException means failure, a Vector
			// gives the number of fetched files, and anything else counts as success.
			outcomes[i] = source instanceof MessagingException ? "failed" : source instanceof Vector ? ((Vector) source).size() + " fetched" : "ok";
		}
		assertEquals(List.of("ok", "failed", "1 fetched", "failed", "ok", "failed", "ok", "failed"), List.of(outcomes));
		// the log is written in order, so the last job's line comes after the others
		String text = TestFiles.awaitText(log, "problem connecting to outGoingServer", 5000);
		assertTrue(text.contains("thread:checkInComingServerThread : "), text);
		assertTrue(text.contains("thread:checkOutgoingServerThread : "), text);
	}
}
