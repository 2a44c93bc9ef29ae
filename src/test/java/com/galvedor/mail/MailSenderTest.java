package com.galvedor.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.RunMode;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.app.AppDefinition;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Mail through the server's mail sender ({@link JettyRunConfiguration#getMailSender(String)}) to an SMTP server
 * on loopback (GreenMail). A mail queued while the SMTP server is down waits in the sender's queue directory with its
 * attachment, and the sender that the restarted server makes sends it from there.
 */
class MailSenderTest {

	@TempDir
	Path dir;

	private JettyRunConfiguration server;
	private GreenMail smtp;

	@BeforeAll
	static void runAsServer() {
		synchronized (RunMode.class) {
			if (RunMode.getCurrent() == null) {
				RunMode.setRunMode(RunMode.SERVER);
			}
		}
	}

	@AfterEach
	void stop() {
		if (server != null) {
			server.dispose();
		}
		if (smtp != null) {
			smtp.stop();
		}
	}

	/** Creates the server as JettyRunConfiguration.main does, with the mail sender "icu" on an SMTP port. */
	private JettyRunConfiguration server(int smtpPort) throws Exception {
		File config = Files.writeString(dir.resolve("config.iiziServer"), """
				<ServerSettings name="config">
					<StringProp name="fileProviderRoot" value="%s"/>
					<MailProps name="icu">
						<StringProp name="host" value="127.0.0.1"/>
						<IntProp name="port" value="%d"/>
						<StringProp name="sender" value="ICU &lt;icu@localhost&gt;"/>
					</MailProps>
				</ServerSettings>
				""".formatted(dir.resolve("fileProvider"), smtpPort)).toFile();
		return server = new JettyRunConfiguration(config, null, null, true, new AppDefinition[0], Map.of());
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	void aMailQueuedWhileTheServerIsDownIsSentFromTheQueueByTheNextSender() throws Exception {
		int port = freePort();
		File queue = dir.resolve("mailQueue/icu").toFile();
		byte[] chart = new byte[256];
		for (int i = 0; i < chart.length; i++) {
			chart[i] = (byte) i;
		}
		File attachment = Files.write(dir.resolve("chart.bin"), chart).toFile();

		Mail mail = server(port).getMailSender("icu").createMail();
		mail.addDestination("crew@localhost");
		mail.setSubject("Tide table");
		mail.setText("High water at 06:12");
		assertTrue(mail.addAttachment(attachment));
		assertTrue(mail.queue());

		// The SMTP server is down and the server stops: the mail stays in the queue directory with its attachment
		server.dispose();
		assertTrue(server.getExecutorService().awaitTermination(20, TimeUnit.SECONDS));
		String[] eml = queue.list((d, name) -> name.endsWith(".eml"));
		assertEquals(1, eml.length);
		String index = eml[0].substring(0, eml[0].length() - 4);
		assertArrayEquals(chart, Files.readAllBytes(queue.toPath().resolve("attachments-" + index + "/chart.bin")));

		// The SMTP server is up, the server starts again and makes its sender, which sends the mail found in the queue
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		server(port).getMailSender("icu");
		assertTrue(smtp.waitForIncomingEmail(20_000, 1));
		MimeMessage received = smtp.getReceivedMessages()[0];
		assertEquals("Tide table", received.getSubject());
		assertEquals("ICU <icu@localhost>", received.getFrom()[0].toString());
		assertEquals("crew@localhost", received.getAllRecipients()[0].toString());
		MimeMultipart parts = (MimeMultipart) received.getContent();
		assertEquals(2, parts.getCount());
		assertEquals("High water at 06:12", parts.getBodyPart(0).getContent());
		Part file = parts.getBodyPart(1);
		assertEquals("chart.bin", file.getFileName());
		assertEquals("application/octet-stream; name=chart.bin", file.getContentType());
		assertArrayEquals(chart, file.getInputStream().readAllBytes());

		// Sent mails leave the queue directory
		for (long end = System.currentTimeMillis() + 10_000; queue.list().length > 0; Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "Left in the queue: " + String.join(", ", queue.list()));
		}
	}

	@Test
	void aMailWithoutRecipientIsNotSent() throws Exception {
		Mail mail = server(freePort()).getMailSender("icu").createMail();
		mail.setSubject("Tide table");
		mail.setText("High water at 06:12");
		assertFalse(mail.send());
	}
}
