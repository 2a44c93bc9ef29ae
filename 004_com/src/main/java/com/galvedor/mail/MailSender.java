package com.galvedor.mail;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Defines methods for sending emails via SMTP, using the <code>jakarta.mail</code>
 * package.<br/>
 * <br/>
 * The public class {@link Mail} represents a mail to be sent. To create a new mail, use
 * <code>MailSender.getInstance(<i>sender</i>).createMail()</code>, which returns a
 * {@link Mail} with the <code>From/Reply-To/CC/BCC</code> fields (if any) preinitialized with
 * the defaults set in the mail properties.<br/>
 * <br/>
 * Queued mails are written as eml/MIME files into a queue directory and then sent via SMTP
 * from a thread of the {@link ExecutorService}, see {@link #submitMail(Mail)}. Mails sent
 * successfully are deleted. Unsent mails found in the queue directory are loaded when the
 * sender is constructed.<br/>
 * <br/>
 * Attachments are put into the queue directory as well, saved in a subdirectory
 * <code>attachments-<i>index</i></code> created by {@link #createAttachmentDirectory(Mail)},
 * where the index is the index of the mail.<br/>
 * <br/>
 * Multiple named instances can be created in a JVM. The sender is identified by its name.
 * The sender is available for sending mails as long as <code>isDisposed()</code> returns false.
 */
public class MailSender
{
	/** Lock for the pending counter, notified when <code>pendingCount</code> reaches zero */
	private static Object lock = new Object();
	/**
	 * The increased counter <code>lastMailId++</code> to set new unique
	 * indices (and file names) for each mail.
	 */
	private static long lastMailId;
	/** (over all instances) */
	private static int pendingCount;
	/** Instances not yet disposed */
	private static final ArrayList<MailSender> instances = new ArrayList<>();

	// Static methods -------------------------------------------

	/**
	 * Decrements the {@link #pendingCount} by one and notifies threads waiting
	 * on {@link #lock} when it reaches zero.
	 */
	static void release()
	{
		synchronized (lock)
		{
			if (pendingCount > 0)
			{
				pendingCount--;
				if (pendingCount == 0)
					lock.notifyAll();
			}
		}
	}

	/**
	 * Increases the {@link #pendingCount} by one atomicly.
	 */
	static void acquire()
	{
		synchronized (lock)
		{
			pendingCount++;
		}
	}

	/**
	 * Atomic
	 */
	private static synchronized long nextMailId()
	{
		// Class-level synchronization makes indices unique across all senders in the JVM.
		return ++lastMailId;
	}

	/**
	 * @return the default mail sender instance
	 */
	public static MailSender getInstance()
	{
		return getInstance(null);
	}

	/**
	 * Gets the specified instance
	 * @param name name or null for default instance
	 * @return null if not defined
	 */
	public static MailSender getInstance(String name)
	{
		// Returns the first non-disposed match in registration order. Only senders built with an
		// executor are registered, so others are never found here.
		MailSender dfl = null;
		synchronized (instances)
		{
			for (MailSender sender : instances)
			{
				if (name == null)
				{
					if (sender.isDefault && !sender.isDisposed())
						return sender;
				}
				else
				{
					if (sender.name.equals(name) && !sender.isDisposed())
						return sender;
				}
			}
		}
		return dfl;
	}

	/**
	 * @return all currently not yet disposed instances
	 */
	public static MailSender[] getInstances()
	{
		MailSender[] ret;
		synchronized (instances)
		{
			ret = instances.toArray(new MailSender[instances.size()]);
		}
		return ret;
	}

	private static void register(MailSender sender)
	{
		synchronized (instances)
		{
			instances.add(sender);
		}
	}

	private static void unregister(MailSender sender)
	{
		synchronized (instances)
		{
			if (!instances.remove(sender))
				ILog.SEVERE(MailSender.class,
					"Failed removing mail sender: not found in current list: name = " +
					sender.name + ", description = " + sender.description, sender);
		}
	}

	/**
	 * Waits until the counter {@link #pendingCount} reaches zero or the timeout elapses.
	 * @param timeoutMs milliseconds to wait at most
	 * @return the number of still pending messages
	 * @throws InterruptedException if waiting on {@link #lock} is interrupted
	 */
	public static int stopAll(long timeoutMs) throws InterruptedException
	{
		// Waits once: a wake-up when the count reaches zero, the timeout, or a spurious wake-up
		// all return the current count. A timeout of 0 waits until notified, and a negative one
		// throws IllegalArgumentException.
		synchronized (lock)
		{
			 lock.wait(timeoutMs);
			 return pendingCount;
		}
	}

	// Ctors, initializers, finalizers --------------------------

	/**
	 * Creates an instance. When an executor is given, the sender is registered
	 * and the unsent mails of the queue directory are queued again.
	 * @param props to configure the mail with
	 * @param executor executor to submit queued emails to, or null
	 * @param mailQueueDirectory the directory where the emails are queued while being sent
	 * @throws IOException if the queue directory was invalid
	 * @throws NoSuchProviderException if using an unsupported SMTP transport protocol
	 * @throws AddressException if a default email address property is not valid (from/reply-to/CCs/BCCs)
	 */
	public MailSender(MailProps props, ExecutorService executor, File mailQueueDirectory) throws IOException,
		NoSuchProviderException, AddressException
	{
		// Sanitize the given path and create the directory (if necessary)
		File f = Utilities.getCanonicalFile(mailQueueDirectory);
		if (!mailQueueDirectory.exists())
			try
			{
				ILog.INFO(getClass(), "Creating mail queue directory " + mailQueueDirectory);
				Files.createDirectories(mailQueueDirectory.toPath());
			}
			catch (InvalidPathException x)
			{
				throw new IOException("Invalid path for mail queue directory " + mailQueueDirectory.getPath(), x);
			}
		if (!mailQueueDirectory.isDirectory())
			throw new IOException("Mail queue directory " + mailQueueDirectory.getPath() + " does not exist");
		// The canonical form of the given path is kept as the queue directory.
		queueDirectory = f;

		this.executor = executor;
		name = props.getPropName();
		// A sender counts as default unless the property says otherwise.
		isDefault = props.getBool(Atom.DEFAULT, true);
		description = props.getString(Atom.DESCR);
		debug = props.getBool("debug");

		defaultSender = props.getDefaultSender();
		defaultReplyTo = props.getDefaultReplyTo();
		defaultCCs = props.getDefaultCCs();
		defaultBCCs = props.getDefaultBCCs();

		String protocol = props.getBool("smtps") ? "smtps" : "smtp";
		Properties mailProps = new Properties();

		// Initialize authenticator
		authenticator = new MailAuthenticator(props);
		// SMTP authentication is switched on only when the authenticator yields credentials.
		if (authenticator.getPasswordAuthentication() != null)
			mailProps.setProperty("mail." + protocol + ".auth", "true");
		String str = props.getString("host");
		if (str != null && !str.isEmpty())
			mailProps.setProperty("mail." + protocol + ".host", str);

		// Port defaults to 25. Values outside 1..65534 leave the property unset, so the
		// transport's own default applies.
		int i = props.getInt("port", 25);
		if (i > 0 && i < 65535)
			mailProps.setProperty("mail." + protocol + ".port", Integer.toString(i));
		String bindAddress = props.getString("bindAddress");
		if (bindAddress != null && !bindAddress.isBlank())
			mailProps.setProperty("mail.smtp.localaddress", bindAddress.trim());

		boolean useSSL = props.getBool("ssl");

		if (useSSL)
			mailProps.setProperty("mail." + protocol + ".ssl.enable", "true");

		// STARTTLS also makes the host trusted for SSL
		if (props.getBool("STARTTLS"))
		{
			// STARTTLS counts as SSL here, so the host is also put into ssl.trust below whenever a
			// host is set.
			useSSL = true;
			mailProps.setProperty("mail." + protocol + ".starttls.enable", "true");
		}
		if (useSSL && str != null && !str.isEmpty())
			mailProps.put("mail." + protocol + ".ssl.trust", str);

		if (props.getBool("serverIDCheck"))
			mailProps.setProperty("mail." + protocol + ".ssl.checkserveridentity", "true");

		// Passed on as milliseconds. Zero or negative leaves the timeout unset.
		long timeout = props.getLong("timeout", 0);
		if (timeout > 0)
			mailProps.setProperty("mail." + protocol + ".timeout", Long.toString(timeout));
		if (debug)
			mailProps.setProperty("mail.debug", "true");

		session = Session.getInstance(mailProps, authenticator);

		if (debug)
		{
			session.setDebug(true);
			StringBuilder sb = new StringBuilder("Mail queue started with these properties:");
			ArrayList<String> s = new ArrayList<>();
			// Keys are sorted so the debug listing is stable.
			for (Object entry : mailProps.keySet())
				if (entry instanceof String)
					s.add((String) entry);
			Collections.sort(s, Utilities.COLLATOR);
			for (String e : s)
				sb.append("\n - ").append(e).append(" = ").append(mailProps.getProperty(e));
			ILog.INFO(getClass(), sb.toString());
		}

		// One Transport per sender, shared by every mail it sends.
		transport = session.getTransport(protocol);

		// Register and examine the mail queue
		if (executor != null)
		{
			// Without an executor the sender is neither listed nor does it reload its queue
			// directory.
			register(this);
			loadQueue();
		}
	}

	/**
	 * @return the description-setting of this sender
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @return default sender property
	 */
	public InternetAddress getDefaultSender() { return defaultSender; }

	/**
	 * @return default reply-to property
	 */
	public InternetAddress getDefaultReplyTo() { return defaultReplyTo; }

	/**
	 * @return default CCs (null if none are specified in properties)
	 */
	public InternetAddress[] getDefaultCCs() { return defaultCCs != null ? defaultCCs.clone() : null; }

	/**
	 * @return default BCCs (null if none are specified in properties)
	 */
	public InternetAddress[] getDefaultBCCs() { return defaultBCCs != null ? defaultBCCs.clone() : null; }

	/**
	 * @return true if the {@link #dispose()}-method has been called
	 */
	public synchronized boolean isDisposed() { return disposed; }

	/**
	 * Creates a new mail with preset From and other recipient fields
	 * if defined in the properties.
	 * @return new mail with a unique index
	 */
	public Mail createMail()
	{
		// The Mail constructor applies the default From, Reply-To, CCs and BCCs.
		return new Mail(this, new MimeMessage(session), nextMailId());
	}

	/**
	 * Creates a new mail message and sets the default From, Reply-To, CCs and BCCs on it.
	 * @return mail message object {@link Mail}
	 * @throws MessagingException if a default value could not be set on the message
	 */
	public Mail createMailWithDefaults() throws MessagingException
	{
		Mail mail = createMail();
		if (defaultSender != null)
			mail.setFrom(defaultSender);
		if (defaultReplyTo != null)
			mail.getMessage().setReplyTo(new Address[] { defaultReplyTo });
		if (defaultCCs != null)
			mail.addCC(defaultCCs);
		if (defaultBCCs != null)
			mail.addBCC(defaultBCCs);
		return mail;
	}

	/**
	 * @return file reference to the mail queue directory
	 */
	File getQueueDirectory()
	{
		return queueDirectory;
	}

	/**
	 * Creates a new mail attachment directory under the mail queue directory
	 * associated with an instance of {@link Mail}.
	 * @param mail a mail message obtained by calling {@link #createMail()}
	 * @return the new attachment directory for the mail
	 * @throws IOException if the directory couldn't be created
	 */
	File createAttachmentDirectory(Mail mail) throws IOException
	{
		File dir = getAttachmentDirectory(mail.index);
		try
		{
			// createDirectory throws if the directory already exists or its parent is missing.
			return Files.createDirectory(dir.toPath()).toFile();
		}
		catch (InvalidPathException x)
		{
			throw new IOException("Invalid path: " + dir.getAbsolutePath(), x);
		}
	}

	File getAttachmentDirectory(long index)
	{
		// For index 42 this gives "attachments-42". loadQueue looks up the same name.
		return new File(queueDirectory, "attachments-" + index);
	}

	/**
	 * @return how many Mail objects are pending sending
	 */
	public synchronized int getQueuedMailCount()
	{
		return queuedCount;
	}

	/**
	 * Disposes this sender: unregisters it (when it uses an executor) and
	 * closes the transport.
	 * @see #getInstance()
	 * @see #getInstances()
	 */
	public void dispose()
	{
		// Idempotent. The executor is not shut down; tasks already submitted check disposed and
		// skip sending.
		synchronized (this)
		{
			if (disposed)
				return;
			disposed = true;
		}

		if (executor != null)
			unregister(this);
		try
		{
			transport.close();
		}
		catch (MessagingException x)
		{
			ILog.WARNING(getClass(), "Failed closing transport", x);
		}
	}

	/**
	 * Removes the mail queue directory with all its content.
	 * @throws IOException if something went wrong
	 */
	public void deleteMailDirectory() throws IOException
	{
		try
		{
			Utilities.deleteDirectoryRecursive(queueDirectory.toPath(), null);
		}
		catch (InvalidPathException x)
		{
			throw new IOException("Invalid path: " + queueDirectory.getAbsolutePath(), x);
		}
	}

	// Instance fields ------------------------------------------

	final Session session;
	final Transport transport;
	private final ExecutorService executor;
	/** Reference to the directory where we queue the messages (maybe many) */
	private final File queueDirectory;
	// Debug mode from the properties
	private final boolean debug;
	private final String name;
	private final boolean isDefault;
	private final String description;
	final InternetAddress defaultSender, defaultReplyTo;
	final InternetAddress[] defaultCCs, defaultBCCs;
	private boolean disposed;
	/** Number of mails queued by this sender and not yet sent */
	private int queuedCount;
	private final MailAuthenticator authenticator;

	/**
	 * Submits a queued mail to the executor for sending.
	 * @param mail a mail to send
	 * @return false if this sender is disposed, true if the mail was submitted
	 */
	synchronized boolean submitMail(Mail mail)
	{
		// A disposed sender refuses the mail, and queue() then leaves its file on disk. The task
		// checks disposed again when it runs. A failed send is only logged and forceAsTest is
		// false, so the mail's files stay for a reload and queuedCount is not decremented.
		if (disposed)
			return false;
		queuedCount++;
		executor.submit(new Callable<Void>()
		{
			public Void sendQueuedMail()
			{
				if (!disposed)
					try
					{
						sendMail(mail, false);
					}
					catch (MessagingException x)
					{
						// Log the failure and let the task finish
						ILog.WARNING(MailSender.class, "Failed sending mail " + mail.index, x);
					}
				return null;
			}
			public Void call() throws Exception { return sendQueuedMail(); }
		});
		return true;
	}

	/**
	 * Sends the message.
	 * @param mail the mail message
	 * @param forceAsTest true to dispose the mail also when sending fails
	 * @return indicates success, false if this object is disposed or no recipients were set
	 * @throws MessagingException if not sent, maybe due to connection lost
	 */
	boolean sendMail(Mail mail, boolean forceAsTest) throws MessagingException
	{
		// No recipients: logs, returns false, and still disposes the mail. An exception skips the
		// dispose in the try, so only forceAsTest removes the files then.
		boolean success;
		synchronized (this)
		{
			if (disposed)
				return false;
			success = true;
		}

		// Attempt sending the mail
		try
		{
			Address[] to = mail.message.getAllRecipients();
			if (to == null)
			{
				ILog.WARNING(getClass(), "Mail sender " + name + " failed to send mail, no recipients set");
				success = false;
			}
			else
			{
				if (!transport.isConnected())
					transport.connect();
				transport.sendMessage(mail.message, to);
				ILog.INFO(getClass(), "Mail sender " + name + " succcessfully sent mail to " +
						(to.length == 1 ? to[0].toString() : Arrays.toString(to)));
				// Only queued mails touch the counters, matching the acquire done in queue().
				if (mail.queued)
				{
					synchronized (this)
					{
						if (queuedCount > 0)
							queuedCount--;
					}
					MailSender.release();
				}
			}
			mail.dispose();
		}
		finally
		{
			// If the sender has been disposed by now, this return replaces any exception from
			// sending and skips the forced dispose.
			synchronized(this)
			{
				if (disposed)
					// Disposed sender: leave the mail as is
					return success;
			}
			if (forceAsTest)
				mail.dispose();
		}

		return success;
	}

	/**
	 * Loads the queueing directory and queues these mails again.
	 * Must be called from the mail sender constructor only.
	 */
	private void loadQueue()
	{
		// Only "*.eml" files are taken, and the part before the dot must parse as a long. For
		// example, "17.eml" gives 17, while "x.eml" is logged and skipped.
		File[] files = queueDirectory.listFiles();
		if (files != null)
			for (File file : files)
				if (file.isFile())
				{
					String fileName = file.getName();
					int i = fileName.lastIndexOf('.');
					if (!fileName.substring(i + 1).equalsIgnoreCase("eml"))
						continue;
					try
					{
						// Get index number from file name
						long idx = Long.parseLong(fileName.substring(0, i));

						// Build up file object by reading the MIME/eml file into members of Mail
						if (idx > lastMailId)
							lastMailId = idx; // Make sure new mails get new indices
						// An attachment directory is reattached only if it exists, so dispose can
						// delete it after sending.
						File attachmentDirectory = getAttachmentDirectory(idx);
						if (!attachmentDirectory.isDirectory())
							attachmentDirectory = null;
						final Mail mail;
						try
						{
							mail = new Mail(this, file, attachmentDirectory, idx);
						}
						catch (MessagingException | IOException x)
						{
							ILog.SEVERE(getClass(), "Failed loading unsent mail in file " + file.getAbsolutePath(), x);
							continue;
						}

						// Submit this unsent mail
						try
						{
							// queue() rewrites the same "<index>.eml" file and resubmits it. Its
							// failures are already logged there.
							mail.queue(true);
						}
						catch (MessagingException | IOException x)
						{
							// That was logged, just to let known that loading the queue failed
						}
					}
					catch (NumberFormatException x)
					{
						ILog.SEVERE(getClass(), "Found a mail with wrong name: " + file.getAbsolutePath());
					}
				}
	}
}
