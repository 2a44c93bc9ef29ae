/*
 * Writes timestamped trace records (plain text, lists of lines, and hex-plus-character dumps of
 * byte buffers) to the console or to a trace file, and can point System.out and System.err at that
 * same file. Each writing path builds a header with buildLinePrefix, writes while holding the lock
 * of the current traceWriter, flushes, and then calls rotateIfTooLarge. When the open file grows
 * past the maximum size, rotateIfTooLarge switches between the primary and secondary names.
 * setTraceFileName swaps the writer and screen stream under the class lock and then writes a
 * "TRACE STARTED" record. Rotation only works after setupTraceFileNames has set both names.
 */
package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.codepage.CodepageMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.NumberFormat;

public class BinaryTrace {

	/**
	 * Replaced by setTraceFileName, so each dump locks whichever writer is current when it starts.
	 */
	private static PrintWriter traceWriter = new PrintWriter(new OutputStreamWriter(System.out));
	/**
	 * The stream that setScreenOutputRedirection(true) installs as System.out and System.err. Once
	 * a file is opened it becomes a RedirectablePrintStream over that file's stream.
	 */
	private static PrintStream screenStream = System.out;
	private static File traceFile;
	private static String traceFileName;
	private static String primaryFileName;
	private static String secondaryFileName;
	private static long maximumFileSize;

	/**
	 * Cleared by the first file open, so only that first open may append.
	 */
	private static boolean firstOpen = true;

	// original standard console output streams
	private final static PrintStream consoleOut = System.out;
	private final static PrintStream consoleErr = System.err;

	/**
	 * The prefix is the timestamp, two spaces, the connection ID string with a thread name exactly
	 * 32 characters wide, then the text with NUL characters turned into spaces. A null session
	 * falls back to the current thread's session.
	 */
	private static String buildLinePrefix(SessionInfo sessionInfo, String text) {
		String timestamp = Utilities.formatCurrentDate();
		String endID = "<System>  ";

		if (sessionInfo == null) {
			sessionInfo = SessionInfo.getSessionInfo();
		}

		String threadName = Thread.currentThread().getName();
		int nameLen = threadName.length();
		// For a 40-character name this keeps the first 8 characters, adds "..", then keeps the
		// last 22, giving 32. Shorter names are padded with spaces to 32.
		if (nameLen > 32) {
			threadName =  threadName.substring(0, 8) + ".." + threadName.substring(nameLen - 22); //eight from start and twenty two from end to total 32 chars
		} else {
			threadName += "                                ".substring(0, 32 - nameLen);
		}
		String resultPrefix = timestamp + "  " + SessionInfo.getConnectionIDString(sessionInfo, endID, threadName);
		if (text != null) {
			resultPrefix += "  " + text.replace('\0', ' ');
		}

		return resultPrefix;
	}

	/**
	 * Each 69-character row holds 16 bytes: the hex pair for byte k sits at column 1+3k and its
	 * character at column 53+k.
	 */
	public static void dump(SessionInfo sessionInfo, String text, byte[] data, int offset, int iLength, boolean isEBCDIC) {
		synchronized(traceWriter) {
			// Print prefix
			traceWriter.println(buildLinePrefix(sessionInfo, text));

			int iCount = 0;
			int iHexPos, iCharPos;

			char[] line = new char[69];
			for (int i = 0; i < line.length; i ++) {
				line[i] = ' ';
			}
			// The caller must keep offset+iLength within data. A zero length prints only the
			// prefix and a blank line.
			for(int i=0; i < iLength ;i++)
			{
				byte iValue = data[i+offset];

				iHexPos = 1+iCount*3;
				iCharPos = 52+1+iCount;

				// The byte is sign-extended, so the mask is needed. For byte 0xFF (-1),
				// (-1>>4)&0x0F is 15, which gives 'F'.
				line[iHexPos] = "0123456789ABCDEF".charAt((iValue >> 4) & 0x0F);
				line[iHexPos+1] = "0123456789ABCDEF".charAt(iValue & 0x0F);

				char c = (isEBCDIC) ? CodepageMapper.convertEBCDICToChar(iValue) : CodepageMapper.convertAnsiToChar(iValue);
				if (c < ' ' || c >= 127) {
					c = '.';
				}
				line[iCharPos] = c;

				// iCount wraps from 15 back to 0, and a full row is printed at each wrap. The row
				// array is reused, so later bytes overwrite earlier ones.
				iCount = ++iCount & 0x0F;
				if (iCount == 0) {
					traceWriter.println(line);
				}
			}
			// Unused positions of a partial last row are filled with dots so leftovers from the
			// previous row do not show. For 20 bytes, one full row is printed, then a row with 4
			// bytes followed by 12 dot slots.
			if (iCount != 0) {
				for(int i = iCount; i < 16; i ++) {
					line[1+i*3] = '.';
					line[1+i*3+1] = '.';
					line[52+1+i] = '.';
				}
				traceWriter.println(line);
			}

			traceWriter.println("");
			traceWriter.flush();

			// Rotation runs while the writer lock is still held.
			rotateIfTooLarge();
		}
	}

	public static void dump(SessionInfo sessionInfo, byte[] data, int offset, int iLength, boolean isEBCDIC) {
		dump(sessionInfo, null, data, offset, iLength, isEBCDIC);
	}

	public static void dump(SessionInfo sessionInfo, String text, byte[] data, int iLength, boolean isEBCDIC)
	{
		dump(sessionInfo, text, data, 0, iLength, isEBCDIC);
	}

	public static void dump(SessionInfo sessionInfo, byte[] data, int iLength, boolean isEBCDIC)
	{
		dump(sessionInfo, null, data, 0, iLength, isEBCDIC);
	}

	public static void dump(SessionInfo sessionInfo, String text, byte[] data, boolean isEBCDIC)
	{
		dump(sessionInfo, text, data, 0, data.length, isEBCDIC);
	}

	public static void dump(SessionInfo sessionInfo, byte[] data, boolean isEBCDIC)
	{
		dump(sessionInfo, null, data, 0, data.length, isEBCDIC);
	}

	public static void dump(SessionInfo sessionInfo, String text, byte[] data, int offset, int iLength)
	{
		dump(sessionInfo, text, data, offset, iLength, false);
	}

	public static void dump(SessionInfo sessionInfo, byte[] data, int offset, int iLength)
	{
		dump(sessionInfo, null, data, offset, iLength, false);
	}

	public static void dump(SessionInfo sessionInfo, String text, byte[] data, int iLength)
	{
		dump(sessionInfo, text, data, 0, iLength, false);
	}

	public static void dump(SessionInfo sessionInfo, byte[] data, int iLength)
	{
		dump(sessionInfo, null, data, 0, iLength, false);
	}

	public static void dump(SessionInfo sessionInfo, String text, byte[] data)
	{
		dump(sessionInfo, text, data, 0, data.length, false);
	}

	public static void dump(SessionInfo sessionInfo, byte[] data)
	{
		dump(sessionInfo, null, data, 0, data.length, false);
	}

	public static void dump(SessionInfo sessionInfo, String text)
	{
		synchronized (traceWriter) {
			traceWriter.println(buildLinePrefix(sessionInfo, text));
			traceWriter.println();
			traceWriter.flush();
			rotateIfTooLarge();
		}
	}

	public static void dump(SessionInfo sessionInfo, String[] text)
	{
		synchronized (traceWriter) {
			// text[0] becomes the header text, so an empty array throws.
			traceWriter.println(buildLinePrefix(sessionInfo, text[0]));
			for (int i = 1; i < text.length; i ++) {
				traceWriter.println(text[i].replace('\0', ' '));
			}
			traceWriter.println();
			traceWriter.flush();
			rotateIfTooLarge();
		}
	}

	public static void dump(SessionInfo sessionInfo, String text, String[] iLines)
	{
		synchronized (traceWriter) {
			// Print prefix
			traceWriter.println(buildLinePrefix(sessionInfo, text));

			for(int i=0; i < iLines.length ;i++)
			{
				// Each body line is indented by one space.
				traceWriter.println(" "+iLines[i].replace('\0', ' '));
			}
			traceWriter.println();
			traceWriter.flush();

			rotateIfTooLarge();
		}
	}

	/**
	 * rotateTraceFiles does nothing unless both names are non-null.
	 */
	public static void setupTraceFileNames(String primaryFileName, String secondaryFileName) {
		BinaryTrace.primaryFileName = primaryFileName;
		BinaryTrace.secondaryFileName = secondaryFileName;
	}

	public static void setTraceFileName(String name) throws IOException {
		setTraceFileName(name, false);
	}

	/**
	 * An empty name means the same as null, which returns output to the console. Asking for the
	 * file that is already open returns early, without reopening and without a "TRACE STARTED"
	 * record.
	 */
	public static void setTraceFileName(String name, boolean append) throws IOException {
		if (name != null && name.length() == 0) {
			name = null;
		}

		if ((name == null) && (traceFileName == null)) {
			return;
		}

		if (name != null && (traceFileName != null) && name.equals(traceFileName)) {
			return;
		}

		synchronized(BinaryTrace.class) {
			PrintWriter oldWriter = traceWriter;
			PrintStream oldStream = screenStream;
			File oldFile = traceFile;

			if (name == null) {
				traceFileName = null;
				traceFile = null;
				// The old writer and stream are closed only if a file was open, so the console is
				// never closed.
				if (screenStream != consoleOut) {
					screenStream = consoleOut;
					traceWriter = new PrintWriter(new OutputStreamWriter(consoleOut));

					setScreenOutputRedirection(false);

					if (oldFile != null) try { 
						oldWriter.close(); 
					} catch(Exception ignore) {}
					
					if (oldFile != null) try { 
						oldStream.close(); 
					} catch(Exception ignore) {}
				}
			} else {
				// append is honoured only for the first opened file
				if (!firstOpen) {
					append = false;
				}
				firstOpen = false;

				traceFileName = name;
				traceFile = new File(name);
				// The writer and the screen stream share one buffered stream, so trace records and
				// redirected console output land in the same file.
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(name, append));
				traceWriter = new PrintWriter(os, false);
				// Reusing the existing RedirectablePrintStream keeps any earlier System.setOut
				// pointing at a live stream.
				if (screenStream instanceof RedirectablePrintStream) {
					((RedirectablePrintStream)screenStream).setNewOutput(os);
				} else {
					screenStream = new RedirectablePrintStream(os);
				}

				// The old file is closed only after the new writer is in place.
				if (oldFile != null) try { 
					oldWriter.close(); 
				} catch(Exception ignore) {}
			}
		}

		// Runs outside the class lock; dump locks the new writer itself.
		dump(null, "TRACE STARTED");
	}

	public static String getTraceFileName() {
		return traceFileName;
	}

	public static long getTraceFileLength() {
		return traceFile == null ? -1 : traceFile.length();
	}

	public static boolean rotateTraceFiles() { // returns success
		if (primaryFileName != null && secondaryFileName != null) {
			// Moves from the secondary file to the primary, and from any other name to the
			// secondary.
			String newFile = (traceFileName.equals(secondaryFileName)) ? primaryFileName : secondaryFileName;

			try {
				// The one-argument form passes append=false, so the target file is overwritten.
				setTraceFileName(newFile);
				ILog.INFO(BinaryTrace.class, "Trace file rotation, new trace file is " + newFile);
				return true;
			} catch (IOException ie) {
				ILog.INFO(BinaryTrace.class, "Trace file " + newFile + " rotation error", ie);
				return false;
			}
		}

		return false;
	}

	public static boolean setMaximumFileSize(long maximumFileSize) { // returns success
		// 0 disables rotation. Any other value must be at least 102400 bytes; for example, 50000
		// is rejected and the old limit stays.
		if (maximumFileSize != 0 && maximumFileSize < 100L*1024L) {
			return false;
		}

		BinaryTrace.maximumFileSize = maximumFileSize;
		return true;
	}

	public static long getMaximumFileSize() {
		return maximumFileSize;
	}

	private static void rotateIfTooLarge() {
		if (traceFile != null && maximumFileSize != 0L && traceFile.length() > maximumFileSize) {
			rotateTraceFiles();
		}
	}

	/**
	 * Grouping follows the default locale, so 1234567 becomes "1,234,567" under an English locale.
	 */
	public static String getThousandFormattedNumber(int num) { // to commify or to thousand format
		return NumberFormat.getIntegerInstance().format(num);
	}

	public static String getThousandFormattedNumber(long num) { // to commify or to thousand format
		return NumberFormat.getIntegerInstance().format(num);
	}

	/**
	 * True sends both System.out and System.err into screenStream, and false restores the original
	 * streams. A failure is logged and the streams stay as they were.
	 */
	public static void setScreenOutputRedirection(boolean redirect) {
		PrintStream out, err;
		if (redirect && screenStream != null) {
			out = screenStream;
			err = screenStream;
		} else {
			out = consoleOut;
			err = consoleErr;
		}
		
		try {
			System.setOut(out);
			System.setErr(err);
		} catch (Throwable t) {
			ILog.SEVERE(BinaryTrace.class, "Couldn't change screen output streams", t);
		}
	}

	/**
	 * Always writes to the original console, even while System.out is redirected.
	 */
	public static void print(String s) {
		consoleOut.print(s);
	}
	
	public static void println(String s) {
		consoleOut.println(s);
	}

	public static void errPrint(String s) {
		consoleErr.print(s);
	}
	
	public static void errPrintln(String s) {
		consoleErr.println(s);
	}
}
