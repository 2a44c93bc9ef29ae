package com.galvedor.mail;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.IllegalWriteException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mail wrapping one Message. It is locked once buildContent has run or when it was loaded from a
 * queue file. After that every setter throws IllegalStateException. After send or queue,
 * getMessage returns null.
 */
public class Mail
{
	// Instance fields ------------------------------------------
			final Message message;								// Final field, never null
	private final MailSender sender;							// Final field, never null (mail client)
			final long index;									// Index of message (instance counter)
	private boolean locked;										// When true, then message can't be changed
			boolean queued;										// Is package-private. True when put to queue (now being sent)
	private boolean sent;										// True once sending was started via send()
	private String text;										// Text of message
	private boolean html;										// In case of HTML content
	private File mailFile;										// Mail file
	private ArrayList<File> attachments;						// Files attached to mail
	private File attachmentDir;									// Mail attachment directory
	private boolean disposed;									// Set to true to prevent repeated cleanup of this object

	// Ctors, initializers, finalizers --------------------------

	Mail(MailSender sender, Message message, long index)
	{
		this.sender = sender;
		this.message = message;
		this.index = index;

		// Defaults come from the sender. A failure is only logged, so the mail is always created,
		// possibly without that default.
		InternetAddress entry = sender.defaultSender;
		if (entry != null)
			try
			{
				message.setFrom(entry);
			}
			catch (Exception x)
			{
				ILog.SEVERE(getClass(), "Failed initializing default From sender: " + entry, x);
			}
		entry = sender.defaultReplyTo;
		if (entry != null)
			try
			{
				message.setReplyTo(new InternetAddress[] { entry });
			}
			catch (Exception x)
			{
				ILog.SEVERE(getClass(), "Failed initializing default Reply To: " + entry, x);
			}
		InternetAddress[] list = sender.defaultCCs;
		if (list != null)
			try
			{
				message.addRecipients(Message.RecipientType.CC, list);
			}
			catch (Exception x)
			{
				ILog.SEVERE(getClass(), "Failed initializing default CCs: " + Arrays.toString(list), x);
			}
		list = sender.defaultBCCs;
		if (list != null)
			try
			{
				message.addRecipients(Message.RecipientType.BCC, list);
			}
			catch (Exception x)
			{
				ILog.SEVERE(getClass(), "Failed initializing default BCCs: " + Arrays.toString(list), x);
			}
	}

	/**
	 * Reloads a queued "<index>.eml" file. It starts locked because the content was already built
	 * when the file was written, so queue() skips buildContent. Keeping mailFile and attachmentDir
	 * lets dispose delete both.
	 */
	Mail(MailSender sender, File file, File attachmentDir, long index) throws IOException, MessagingException
	{
		this.sender = sender;
		this.index = index;
		this.mailFile = file;
		try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file)))
		{
			message = new MimeMessage(sender.session, input);
		}
		this.attachmentDir = attachmentDir;
		locked = true;
	}

	/**
	 * Safe to call more than once: the flag is checked and set under the lock. The deletions run
	 * outside the lock, and their failures are only logged.
	 */
	void dispose()
	{
		File file, dir;
		synchronized (this)
		{
			if (disposed)
				return;
			disposed = true;
			file = mailFile;
			dir = attachmentDir;
		}

		// Delete file (if any)
		try
		{
			if (file != null && file.exists())
				Files.delete(file.toPath());
		}
		catch (IOException | InvalidPathException x)
		{
			ILog.WARNING(getClass(), "Failed cleaning up diposed mail (file = " + file.getAbsolutePath() + "): " + x.getMessage());
		}

		// Delete the attachment directory (if any)
		if (dir != null)
		{
			// Collects per-entry failures from the recursive delete. They are reported only when
			// that delete throws.
			LinkedHashMap<File, IOException> fails = new LinkedHashMap<>();
			try
			{
				if (dir.exists())
					Utilities.deleteDirectoryRecursive(dir.toPath(), fails);
			}
			catch (IOException | InvalidPathException x)
			{
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<File, IOException> e : fails.entrySet())
					sb.append("\n - ").
					append(e.getKey().isDirectory() ? "Directory" : "File").
					append(" could not be deleted: ").append(e.getValue().getMessage());
				ILog.WARNING(getClass(), "Failed cleaning up diposed mail: " + sb);
			}
		}
	}

	/**
	 * Creates the directory on the first attachment only. It is reached only from the synchronized
	 * addAttachment, so two callers can't both create it.
	 */
	private File getAttachmentDirectory() throws IOException
	{
		File dir = attachmentDir;
		if (dir == null)
			dir = attachmentDir = sender.createAttachmentDirectory(this);
		return dir;
	}

	/**
	 * Queued mails must keep their files so loadQueue can pick them up on the next start. Sent
	 * mails are disposed by sendMail.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// If this object was never sent or even queued, then just cleanup the files (if any)
		if (!queued && !sent)
		try
		{
			dispose();
		}
		catch (Throwable x)
		{
			ILog.SEVERE(getClass(), "Failed finalize", x);
		}

		super.finalize();
	}

	// Getters and setters --------------------------------------

	public synchronized Message getMessage()
	{
		return queued || sent ? null : message;
	}

	// Methods for filling in the message -----------------------

	public synchronized void setSubject(String txt) throws IllegalStateException, IllegalWriteException, MessagingException
	{
		// locked is set by buildContent, which runs inside send or queue.
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		message.setSubject(txt);
	}

	public synchronized void addDestination(String recipients) throws IllegalStateException, AddressException, MessagingException
	{
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		// Strict parsing throws AddressException on a malformed list, and no recipient is added
		// then.
		message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients, true));
	}

	public synchronized void addDestination(InternetAddress... recipients) throws IllegalStateException, MessagingException
	{
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		message.addRecipients(Message.RecipientType.TO, recipients);
	}

	public synchronized void addCC(String recipients) throws IllegalStateException, AddressException, MessagingException
	{
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		message.addRecipients(Message.RecipientType.CC, InternetAddress.parse(recipients, true));
	}

	public synchronized void addCC(InternetAddress... recipients) throws IllegalStateException, MessagingException
	{
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		message.addRecipients(Message.RecipientType.CC, recipients);
	}

	public synchronized void addBCC(String recipients) throws IllegalStateException, AddressException, MessagingException
	{
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(recipients, true));
	}

	public synchronized void addBCC(InternetAddress... recipients) throws IllegalStateException, MessagingException
	{
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		message.addRecipients(Message.RecipientType.BCC, recipients);
	}

	public synchronized void setFrom(String sender) throws MessagingException, AddressException
	{
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		message.setFrom(new InternetAddress(sender));
	}

	public synchronized void setFrom(InternetAddress sender) throws MessagingException
	{
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		message.setFrom(sender);
	}

	public synchronized void setText(String text) throws IllegalStateException
	{
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		// Plain text. Clearing html makes buildContent use setText instead of "text/html".
		this.text = text;
		html = false;
	}

	/**
	 * This method can be used to generate a text-based "alternative" version
	 * @param plain a plain K string to use as a source for the text for this mail
	 * @param stringInfoProvider for performing dynamic runtime decisions on optional content such as <code>&lt;ik[important]&gt;</code>
	 * @throws IllegalStateException when this mail message already was sent
	 */
	public void setText(PlainKString plain, IKStringInfoProvider stringInfoProvider) throws IllegalStateException
	{
		setText(plain.getPLAINString(stringInfoProvider));
	}

	/**
	 * @param htmlHeader an HTML header
	 * @param html an HTML text
	 * @param htmlFooter an HTML footer
	 * @param ikInfo info provider for performing runtime decisions on optional content such as <code>&lt;ik[important]&gt;</code>
	 * @throws IllegalStateException when this mail message already was sent
	 */
	public void setText(String htmlHeader, KString html, String htmlFooter, IKStringInfoProvider ikInfo) throws IllegalStateException
	{
		// Only HTML content is wrapped in a header and footer. Plain content is used as rendered.
		boolean isHTML = html.isHTML();
		if (isHTML)
		{
			// A blank header or footer is replaced by a minimal UTF-8 HTML skeleton. Non-blank
			// ones are used as given.
			if (htmlHeader == null || htmlHeader.trim().isEmpty())
				htmlHeader =
					   "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
					 + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>"
					 + "<body>";
			if (htmlFooter == null || htmlFooter.trim().isEmpty())
				htmlFooter = "</body></html>";
		}
		// Rendering happens outside the lock. Only the state check and the assignment are
		// synchronized.
		final String txt = isHTML ? htmlHeader + html.getHTMLString(ikInfo) + htmlFooter : html.getPLAINString(ikInfo);
		synchronized (this)
		{
			if (locked)
				throw new IllegalStateException("Already in queue or sent");
			this.html = isHTML;
			text = txt;
		}
	}

	/**
	 * Sets the HTML text using a template with tags in the form <code>%%<i>key</i>%%</code>. Note that
	 * both this key and the <code>%%<i>key</i>%%</code> form pairs are case sensitive.
	 * @param template to set the mail text to
	 * @param tagValuesWithKey is a map with key=tag value=value. If value is null, then
	 * all text within the tags <code>%%<i>key</i>(%%</code> and <code>%%)<i>key</i>%%</code> is removed
	 * @param escapeValues passed to the {@link HTMLUtilities#escapeString(String, boolean)}
	 * @throws IllegalArgumentException if an end tag was missing
	 */
	public void setText(String template, Map<String, String> tagValuesWithKey, boolean escapeValues)
	{
		// Entries are applied in map order, each on the result of the previous one. A value
		// containing another key's tags is therefore processed by later entries.
		for (Map.Entry<String, String> entry: tagValuesWithKey.entrySet())
		{
			final String key = entry.getKey();
			final String value = entry.getValue();
			final int len = key.length();
			if (value == null)
			{
				int i;
				// Example for key "x" (len 1): in "a%%x(%%b%%)x%%c" the start is i=1, and the end
				// tag "%%)x%%" is found at j=8. The cut resumes at j+len+5=14, leaving "ac". The
				// loop repeats until no start tag is left. If an end tag is missing, the exception
				// leaves the mail text unchanged.
				while ((i = template.indexOf("%%" + key + "(%%")) >= 0)
				{
					final int j = template.indexOf("%%)" + key + "%%", i + len + 1);
					if (j < 0)
						throw new IllegalArgumentException(
							"Missing end key %%)" + key + "%% entry in text");
					// Cut the whole section including the end tag "%%)key%%"
					template = template.substring(0, i) + template.substring(j + len + 5);
				}
				// Lone "%%key%%" placeholders of a null value are removed as well.
				template = template.replace("%%" + key + "%%", "");
			}
			else
				template = template.
					replace("%%" + key + "(%%", "").
					replace("%%)" + key + "%%", "").
					replace("%%" + key + "%%", HTMLUtilities.escapeString(value, escapeValues));
		}
		// The lock is checked after all substitutions, so on a locked mail that work is discarded.
		synchronized (this)
		{
			if (locked)
				throw new IllegalStateException("Already in queue or sent");
			html = true;
			text = template;
		}
	}

	/**
	 * Attaches the specified file. The method copes the file into an internal
	 * file directory for this message, so we can take care of the file and delete
	 * it when done.
	 * @param file to attach (we copy the content, we don't keep an open handle to the file)
	 * @return true if file was successfully attached, false if the file was already attached
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public synchronized boolean addAttachment(File file) throws IllegalStateException, IOException
	{
		if (locked)
			throw new IllegalStateException("Already in queue or sent");
		if (!file.isFile())
			throw new IOException("Not a file: " + file.getAbsolutePath());
		if (!file.canRead())
			throw new IOException("Can't read file: " + file.getAbsolutePath());
		if (attachments == null || !attachments.contains(file))
		{
			File dir, copy;
			dir = getAttachmentDirectory();
			copy = new File(dir, file.getName());
			// A name clash with an earlier copy gets a unique temp name with the same extension.
			// For example, "report.pdf" becomes "report<digits>.pdf", and a name without a dot
			// gets no extension.
			if (copy.exists())
			{
				String name = copy.getName();
				String fix;
				final int i = name.lastIndexOf('.');
				if (i < 0)
					fix = "";
				else
					fix = name.substring(i);
				if (i >= 0)
					name = name.substring(0, i);
				copy = File.createTempFile(name, fix, dir);
			}
			try
			{
				// REPLACE_EXISTING is needed because createTempFile has already created the empty
				// target.
				Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (InvalidPathException x)
			{
				throw new IOException("Invalid path \"" + file.getAbsolutePath() + "\": " + x.getMessage());
			}

			if (attachments == null)
				attachments = new ArrayList<>();
			// The list holds the copies in the attachment directory. buildContent attaches those
			// copies, under their own names.
			attachments.add(copy);
			return true;
		}
		return false;
	}

	/**
	 * Caller holds the lock. Without attachments the text is the whole body. Otherwise a "related"
	 * multipart holds the text first, then one part per copied file.
	 */
	private void buildContent() throws MessagingException
	{
		if (attachments == null)
		{
			if (html)
				message.setContent(text, "text/html");
			else
				message.setText(text);
		}
		else
		{
			MimeBodyPart part = null;
		    MimeMultipart multiPart = new MimeMultipart("related");
		    part = new MimeBodyPart();
		    if (html)
		    	part.setContent(text, "text/html");
		    else
		    	part.setText(text);
		    multiPart.addBodyPart(part);
			for (File file : attachments)
			{
				part = new MimeBodyPart();
				FileDataSource source = new FileDataSource(file);
				part.setDataHandler(new DataHandler(source));
				part.setFileName(file.getName());
			    multiPart.addBodyPart(part);
			}
			message.setContent(multiPart);
		}
		locked = true;
	}

	public boolean send() throws MessagingException
	{
		return send(true);
	}

	/**
	 * sent is set before sending starts, so a failed send still makes later send or queue calls
	 * return false. Sending runs on the caller's thread with forceAsTest=true, so the mail's files
	 * are disposed even on failure.
	 */
	public boolean send(boolean diagnosticFail) throws MessagingException
	{
		synchronized (this)
		{
			if (sent || queued)
				return false;
			buildContent();
			sent = true;
		}
		try
		{
			return sender.sendMail(this, true);
		}
		catch (MessagingException x)
		{
			// Log exception if requested only
			if (diagnosticFail)
				ILog.WARNING(getClass(), "Failed sending email message index " + index + ": " + x.getMessage());
			throw x;
		}
	}

	public boolean queue() throws MessagingException, IOException
	{
		return queue(true);
	}

	/**
	 * A mail loaded from a file is already locked and is written out as loaded. The file is
	 * written outside the lock after queued is set. If submitMail returns false (sender disposed),
	 * the file stays on disk for a later loadQueue.
	 */
	public boolean queue(boolean diagnosticFail) throws MessagingException, IOException
	{
		synchronized (this)
		{
			if (sent || queued)
				return false;
			if (!locked)
				buildContent();
			queued = true;
		}
		File dir = sender.getQueueDirectory();
		// The "<index>.eml" name is what loadQueue parses back into the index.
		mailFile = new File(dir, index + ".eml");
		try
		{
			try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(mailFile)))
			{
				// MIME type is "message/rfc822"
			    message.writeTo(output);
			}
			if (!sender.submitMail(this))
				// Inidcates failure, but no exception thrown
				return false;

			// Increment the pending counter
			MailSender.acquire();
			return true;
		}
		catch (MessagingException|IOException x)
		{
			// Log exception if requested only
			if (diagnosticFail)
				ILog.SEVERE(getClass(), "Failed queueing email message " + index + ", file \"" + mailFile.getAbsolutePath() + "\": "+x.getMessage());
			throw x;
		}
	}
}
