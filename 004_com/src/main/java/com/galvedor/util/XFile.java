package com.galvedor.util;

import com.galvedor.ILog;
import com.galvedor.codepage.CodepageMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A helper class which is easier to read from a file or memory blob
 * than FileInputStream or InputStream. Also provides useful
 * methods to read files into memory.
 * 
 */
public class XFile {

  /**
   * Take an entire InputStream and load it into memory.
   * This closes the InputStream after it is read.
   * 
   * @param input
   * The InputStream to load. This will be closed.
   * 
   * @return
   * The entire input loaded into memory as a byte array
   * 
   * @throws IOException
   */
  public static byte[] loadFile(InputStream input)
    throws IOException
  {
    return loadFile(new XFile(input, "InputStream"));
  }

  /**
   * Take all the remaining data from an entire XFile and load it into memory.
   * This closes the XFile after it is read.
   * 
   * @param input
   * The XFile to load. This will be closed.
   * 
   * @return
   * The entire input loaded into memory as a byte array
   * 
   * @throws IOException
   */
  public static byte[] loadFile(XFile input)
    throws IOException
  {
    ByteArrayOutputStream b_stream = new ByteArrayOutputStream();

    try {

      // Ends only by EOFException from readByte. close runs in finally even after an out-of-memory
      // error, which returns null instead of throwing.
      while (true)
        b_stream.write(input.readByte());

    } catch (EOFException e) {
      // done
    } catch (OutOfMemoryError e) {
      ILog.SEVERE(XFile.class,
          "Out of memory loading file "+input.getFileName(), e);
      return null;
    } finally {
      input.close();
    }

    return b_stream.toByteArray();
  }

  /**
   * Take an entire file and load it into memory.
   * 
   * @param filename
   * The name of the file to load
   * 
   * @return
   * The entire file loaded into memory as a byte array
   * 
   * @throws IOException
   */
  public static byte[] loadFile(String filename)
    throws IOException
  {
    return loadFile(new File(filename));
  }

  /**
   * Take an entire file and load it into memory.
   * 
   * @param file
   * The file to load
   * 
   * @return
   * The entire file loaded into memory as a byte array
   * 
   * @throws IOException
   */
  public static byte[] loadFile(File file)
    throws IOException
  {
    try {
      // Turns a directory or a missing path into FileNotFoundException before any read is tried.
      if (!file.isFile())
        throw new FileNotFoundException(file.getAbsolutePath());
      return Files.readAllBytes(file.toPath());
    } catch (OutOfMemoryError e) {
      ILog.SEVERE(XFile.class, "Out of memory loading file "+file, e);
      return null;
    }
  }

  /**
   * Take an entire file from a JarEntry and load it into memory.
   * 
   * @param jar
   * The file to load
   * 
   * @param entry
   * The JarEntry to load
   * 
   * @return
   * The entire file loaded into memory as a byte array
   * 
   * @throws IOException
   */
  public static byte[] loadFile(JarFile jar, JarEntry entry)
		throws IOException
	{
    DataInputStream d_stream = null;
    try {
      long size = entry.getSize();
      // getSize is -1 when the jar does not record the size, and a byte array cannot exceed
      // Integer.MAX_VALUE. Both cases are rejected before allocating.
      if (size > (long)Integer.MAX_VALUE || size < 0L)
        throw new IOException(jar.getName()+"!"+entry.getName()
            +": size invalid: "+size);

      byte[] data = new byte[(int)size];

      d_stream = new DataInputStream(
          new BufferedInputStream(jar.getInputStream(entry)));
      // readFully throws EOFException if the entry has fewer bytes than its recorded size.
      d_stream.readFully(data);
      
      return data;

    } catch (OutOfMemoryError e) {
      ILog.SEVERE(XFile.class,
          "Out of memory loading file "+jar.getName()
          +"!"+entry.getName(), e);
      return null;
    } finally {
    	if (d_stream != null) {
    		try { d_stream.close(); } catch (IOException e) { }
    	}
    }
	}

  /**
   * Open an XFile from a filename or path.
   * 
   * @param filename
   */
  public XFile(String filename)
    throws IOException
  {
    openFile(filename);
  }

  /**
   * Open an XFile from a filename or path, optionally searching the
   * Java and library search directories for the file.
   * 
   * @param filename
   * @param searchPath
   * If true, then look for the file with findFileInPath first and open
   * the found file, falling back to "filename" as is if nothing is found.
   * If false, only open "filename".
   */
  public XFile(String filename, boolean searchPath)
    throws IOException
  {
    String fullname = findFileInPath(filename, searchPath);
    // If the search finds nothing, the name is opened relative to the current directory.
    openFile(fullname != null ? fullname : filename);
  }

  /**
   * Open an XFile from a filename relative to another XFile file.
   * 
   * @param filename
   * Relative filename. Giving a full path (i.e. starting with "/", "\", or
   * containing a colon ":") will be used as is.
   * 
   * @param relativeToFile
   * The file "filename" will be relative to.
   */
  public XFile(String filename, XFile relativeToFile)
    throws IOException
  {
    openFromAnother(filename, relativeToFile.fileName);
  }

  /**
   * Open an XFile from a filename relative to another file.
   * 
   * @param filename
   * Relative filename. Giving a full path (i.e. starting with "/", "\", or
   * containing a colon ":") will be used as is.
   * 
   * @param relativeToFile
   * The file "filename" will be relative to, using the static
   * method XFile.getFileNameFromAnother(filename, relativeToFile).
   */
  public XFile(String filename, String relativeToFile)
    throws IOException
  {
    openFromAnother(filename, relativeToFile);
  }

  /**
   * Skip so many bytes into a file, then treat everything else as if
   * the rest of file were a new file.
   * 
   * @param file
   * The outside file to create the new XFile from.
   * 
   * @param offset
   * The number of bytes to skip from the start of "file".
   * 
   * @throws IOException
   * IOException
   */
  public XFile(XFile file, int offset)
    throws IOException
  {
    this(file.fileName);
    // Reopens the other XFile by its file name, so this reads the file from its start, independent
    // of where the other XFile is positioned.
    dataStream.skipBytes(offset);
  }

  /**
   * Open an XFile from a byte array in memory.
   * No copy will be made, memoryData will actually reference the
   * byte array directly.
   * 
   * @param memoryData
   * The data to make an XFile from, no copy will be made, it will
   * be directly referred in this object.
   */
  public XFile(byte[] memoryData)
  {
    this(memoryData, "MemoryFile");
  }

  /**
   * Open an XFile from a byte array in memory.
   * No copy will be made, memoryData will actually reference the
   * byte array directly.
   * 
   * @param memoryData
   * The data to make an XFile from, no copy will be made, it will
   * be directly referred in this object.
   * 
   * @param filename
   * The name of the file to use, for error messages.
   */
  public XFile(byte[] memoryData, String filename)
  {
    this.fileName = filename;
    this.memoryData = memoryData;
    // The array is not copied, so later changes by the caller show up in reads.
    initMemoryStream();
  }

  /**
   * Open an XFile from a byte array in memory.
   * No copy will be made, memoryData will actually reference the
   * byte array directly.
   * 
   * @param memoryData
   * The data to make an XFile from, no copy will be made, it will
   * be directly referred in this object.
   * 
   * @param file
   * The XFile whose name to use, for error messages.
   */
  public XFile(byte[] memoryData, XFile file)
  {
    this.fileName = file.fileName;
    this.memoryData = memoryData;
    initMemoryStream();
  }

  private final void initMemoryStream()
  {
    this.dataStream = new DataInputStream(new ByteArrayInputStream(memoryData));
  }

  public XFile(InputStream iStream)
  {
    this(iStream, "InputStream");
  }

  public XFile(InputStream iStream, String fname)
  {
    this.fileName = fname;
    bufferedStream = new BufferedInputStream(iStream);
    dataStream = new DataInputStream(bufferedStream);
  }

  public XFile(File file)
    throws FileNotFoundException
  {
    this.fileName = file.getPath();
    bufferedStream = new BufferedInputStream(new FileInputStream(file));
    dataStream = new DataInputStream(bufferedStream);
  }

  /**
   * Only the stream fields are cleared, so a memory-backed XFile can still be read after close. A
   * second call does nothing.
   */
  public synchronized void close()
  {
    if (bufferedStream != null) {
      try { bufferedStream.close(); } catch (IOException i) { }
      bufferedStream = null;
    }
    if (dataStream != null) {
      try { dataStream.close(); } catch (IOException i) { }
      dataStream = null;
    }
  }

  private void openFile(String filename)
    throws IOException
  {
    this.fileName = filename;
    bufferedStream = new BufferedInputStream(new FileInputStream(filename));
    dataStream = new DataInputStream(bufferedStream);
  }

  private void openFromAnother(String filename, String relativeToFile)
    throws IOException
  {
    String fullName = getFileNameFromAnother(filename, relativeToFile);
    openFile(fullName);
  }

  public static String getFileNameFromAnother(String filename, String relativeToFile)
  {
    filename = filename.replace('\\', '/');
    // A colon anywhere or a leading slash marks the name as absolute, and it is returned with
    // backslashes already turned into slashes.
    if (filename.indexOf(':') >= 0
      || (filename.length() > 0 && filename.charAt(0) == '/'))
        return filename; // full filename given

    relativeToFile = relativeToFile.replace('\\', '/');
    int slash = relativeToFile.lastIndexOf('/');
    // Keeps the directory of relativeToFile including its trailing slash. ("b.txt", "dir\a.dat")
    // gives "dir/b.txt". With no slash, filename is returned as is.
    return (slash < 0) ? filename : relativeToFile.substring(0, slash+1)+filename;
  }

  /**
   * Try to make a file relative to this XFile.
   */
  public String getFileNameFromAnother(String relFile)
  {
    return getFileNameFromAnother(relFile, fileName);
  }

  public byte [] read(int length)
    throws IOException
  {
    byte [] real = new byte[length];
    if (memoryData != null) {
      // The bounds check comes before the copy, so a short memory buffer throws EOFException and
      // memoryPosition stays unchanged.
      if ((memoryPosition + length) > memoryData.length)
        throw new EOFException();
      System.arraycopy(memoryData, memoryPosition, real, 0, length);
      memoryPosition += length;
    } else {
      // readFully throws EOFException on a short stream. Bytes already taken are not restored.
      dataStream.readFully(real);
    }
    return real;
  }

  public String readString()
    throws IOException
  {
    // Reads up to a NUL byte, which is consumed but not kept. End of data before the NUL throws
    // EOFException.
    ByteArrayOutputStream b_stream = new ByteArrayOutputStream(128);
    if (memoryData != null) {
      for (;;) {
        if (memoryPosition >= memoryData.length)
          throw new EOFException();
        byte b = memoryData[memoryPosition++];
        if (b == 0)
          break;
        b_stream.write(b);
      }
    } else {
      for (;;) {
        byte b = dataStream.readByte();
        if (b == 0)
          break;
        b_stream.write(b);
      }
    }
    return CodepageMapper.convertAnsiToString(b_stream.toByteArray());
  }

  public String readString(int len)
    throws IOException
  {
    // Always consumes len bytes. The string stops at the first NUL, and bytes after it are
    // dropped.
    byte [] buffer = read(len);
    for (int i = 0; i < len; i++) {
      if (buffer[i] == 0)
        return i == 0 ? "" : CodepageMapper.convertAnsiToString(buffer, 0, i);
    }
    return CodepageMapper.convertAnsiToString(buffer);
  }

  public String readOEMString()
    throws IOException
  {
    // Same NUL-terminated rule as readString(), decoded with the OEM mapping.
    ByteArrayOutputStream b_stream = new ByteArrayOutputStream(128);
    if (memoryData != null) {
      for (;;) {
        if (memoryPosition >= memoryData.length)
          throw new EOFException();
        byte b = memoryData[memoryPosition++];
        if (b == 0)
          break;
        b_stream.write(b);
      }
    } else {
      for (;;) {
        byte b = dataStream.readByte();
        if (b == 0)
          break;
        b_stream.write(b);
      }
    }
    return CodepageMapper.convertASCIIToString(b_stream.toByteArray());
  }

  public String readOEMString(int len)
    throws IOException
  {
    // Same fixed-length rule as readString(int), decoded with the OEM mapping.
    byte [] buffer = read(len);
    for (int i = 0; i < len; i++) {
      if (buffer[i] == 0)
        return i == 0 ? "" : CodepageMapper.convertASCIIToString(buffer, 0, i);
    }
    return CodepageMapper.convertASCIIToString(buffer);
  }

  public String readUnicodeString(int maxChars)
    throws IOException
  {
    StringBuilder b_stream = new StringBuilder(maxChars);
    for (int i = 0; i < maxChars; i++) {
      int b = readIntelUShort();
      if (b == 0) {
        // A fixed-width field always consumes 2*maxChars bytes. With maxChars 8 and the terminator
        // at i = 3, it reads 8 bytes and skips 2*(8-3-1) = 8 more.
        skipBytes(2*(maxChars-i-1)); // skip all the rest of the 'w' chars
        break;
      }
      b_stream.append((char)b);
    }
    return b_stream.toString();
  }

  /**
   * Reads 16-bit little-endian units up to a zero unit. There is no length limit.
   */
  public String readUnicodeString()
    throws IOException
  {
    StringBuilder b_stream = new StringBuilder();
    for (;;) {
      int b = readIntelUShort();
      if (b == 0)
        break;
      b_stream.append((char)b);
    }
    return b_stream.toString();
  }

  public String readOEMBytes(int length)
      throws IOException
  {
    return CodepageMapper.convertASCIIToString(
        read(length));
  }

  /**
   * Always consumes 2*length bytes, and zero units are kept as characters.
   */
  public String readUnicodeChars(int length)
      throws IOException
  {
    // unicode is 2 bytes per char
    StringBuilder b_stream = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      b_stream.append((char)readIntelUShort());
    }
    return b_stream.toString();
  }

  public int readByte()
    throws IOException
  {
    if (memoryData != null) {
      if (memoryPosition >= memoryData.length)
        throw new EOFException();
      return memoryData[memoryPosition++] & 0xff;
    } else
      return dataStream.readUnsignedByte();
  }

  public int readIntelUShort()
    throws IOException
  {
    int firstByte, secondByte;
    if (memoryData != null) {
      if ((memoryPosition+2) > memoryData.length)
        throw new EOFException();
      firstByte = memoryData[memoryPosition++] & 0xff;
      secondByte = memoryData[memoryPosition++] & 0xff;
    } else {
      firstByte = dataStream.readUnsignedByte();
      secondByte = dataStream.readUnsignedByte();
    }
    // Little endian: bytes 0x34 then 0x12 give 0x1234.
    return (secondByte << 8) | firstByte;
  }

  public int readIntelShort()
    throws IOException
  {
    int result = readIntelUShort();
    // Maps the unsigned range onto signed 16 bits, so 0xFFFF becomes -1 and 0x8000 becomes -32768.
    if (result >= 0x8000)
      result -= 0x10000;
    return result;
  }

  public int readIntelLong()
    throws IOException
  {
    // does auto-sign-extension to integer
    int firstByte, secondByte, thirdByte, fourthByte;
    if (memoryData != null) {
      if ((memoryPosition+4) > memoryData.length)
        throw new EOFException();
      firstByte = memoryData[memoryPosition++] & 0xff;
      secondByte = memoryData[memoryPosition++] & 0xff;
      thirdByte = memoryData[memoryPosition++] & 0xff;
      fourthByte = memoryData[memoryPosition++] & 0xff;
    } else {
      firstByte = dataStream.readUnsignedByte();
      secondByte = dataStream.readUnsignedByte();
      thirdByte = dataStream.readUnsignedByte();
      fourthByte = dataStream.readUnsignedByte();
    }
    // fourthByte << 24 lands in the int sign bit, so a top byte of 0x80 or more gives a negative
    // result with no further extension.
    return (fourthByte << 24) | (thirdByte << 16)
      | (secondByte << 8) | firstByte;
  }

  public double readIntelDouble()
    throws IOException
  {
    long firstByte, secondByte, thirdByte, fourthByte,
      fifthByte, sixthByte, seventhByte, eighthByte;
    if (memoryData != null) {
      if ((memoryPosition+8) > memoryData.length)
        throw new EOFException();
      firstByte = memoryData[memoryPosition++] & 0xff;
      secondByte = memoryData[memoryPosition++] & 0xff;
      thirdByte = memoryData[memoryPosition++] & 0xff;
      fourthByte = memoryData[memoryPosition++] & 0xff;
      fifthByte = memoryData[memoryPosition++] & 0xff;
      sixthByte = memoryData[memoryPosition++] & 0xff;
      seventhByte = memoryData[memoryPosition++] & 0xff;
      eighthByte = memoryData[memoryPosition++] & 0xff;
    } else {
      firstByte = dataStream.readUnsignedByte();
      secondByte = dataStream.readUnsignedByte();
      thirdByte = dataStream.readUnsignedByte();
      fourthByte = dataStream.readUnsignedByte();
      fifthByte = dataStream.readUnsignedByte();
      sixthByte = dataStream.readUnsignedByte();
      seventhByte = dataStream.readUnsignedByte();
      eighthByte = dataStream.readUnsignedByte();
    }
    // The byte values are longs so shifts of 32 and above keep their bits. Int shifts would wrap
    // the shift distance modulo 32.
    long longResult =
      (eighthByte << 56) | (seventhByte << 48) |
      (sixthByte << 40) | (fifthByte << 32) |
      (fourthByte << 24) | (thirdByte << 16) |
      (secondByte << 8) | firstByte;
    // The eight little-endian bytes are taken as raw IEEE 754 bits.
    return Double.longBitsToDouble(longResult);
  }

  public void skipBytes(int distance)
    throws IOException
  {
    if (memoryData != null) {
      // In memory mode, skipping past the end throws EOFException and leaves the position
      // unchanged. In stream mode DataInputStream.skipBytes may skip fewer bytes at end of stream
      // without throwing.
      if (memoryPosition + distance > memoryData.length)
        throw new EOFException();
      memoryPosition += distance;
    } else
      dataStream.skipBytes(distance);
  }

  /**
   * Try to return how many unread bytes remain in the
   * InputStream. If there's an error, 0 is returned.
   * 
   * @return
   * The amount of unread data remaining, or 0 if error.
   */
  public int getRemainingSize()
  {
    // Exact in memory mode. For streams, available() only reports what can be read without
    // blocking.
    if (memoryData != null)
      return Math.max(0, memoryData.length - memoryPosition);
    else if (bufferedStream != null) {
      try {
        return bufferedStream.available();
      } catch (IOException e) {
        return 0;
      }
    } else
      return 0;
  }

  public String getFileName()
  {
    return fileName;
  }

  public Vector<String> readOEMStringVector(boolean removeEmpties)
      throws IOException
  {
    // always trim off spaces from left and right sides of each line
    return readOEMStringVector(removeEmpties, true, true);
  }

  public Vector<String> readOEMStringVector(boolean removeEmpties,
      boolean trimLeft)
      throws IOException
  {
    return readOEMStringVector(removeEmpties, trimLeft, trimLeft);
  }

  public Vector<String> readOEMStringVector(boolean removeEmpties,
      boolean trimLeft, boolean trimRight)
      throws IOException
  {
    Vector<String> ret = new Vector<String>();
    try {
      ByteArrayOutputStream strm = new ByteArrayOutputStream(1024);
      String st;
      try {
        for (;;) {
          // for max speed a special version of readByte is integrated here
          int newByte;
          if (memoryData != null) {
            if (memoryPosition >= memoryData.length)
              throw new EOFException();
            newByte = memoryData[memoryPosition++] & 0xff;
          } else
            newByte = dataStream.readUnsignedByte();
          if (newByte == 10 || newByte == 13) {
            // if string has 2 EOL bytes, deal with them all
            while (newByte == 10 || newByte == 13) {
              int possibleNewByte = newByte;
              st = CodepageMapper.convertASCIIToString(strm.toByteArray());
              if (trimLeft || trimRight) {
                int low = 0;
                int hi = strm.size();
                if (trimLeft) {
                  while (low < hi && st.charAt(low) == ' ')
                    low += 1;
                }
                if (trimRight) {
                  while (low < hi && st.charAt(hi-1) == ' ')
                    hi -= 1;
                }
                if (low > 0 || hi < st.length())
                  st = st.substring(low, hi);
              }
              if (!st.isEmpty() || !removeEmpties)
                ret.addElement(st);
              strm.reset();
              // if double EOL chars, deal with next, too
              possibleNewByte = newByte;
              // An EOFException here goes to the outer catch with an empty buffer, so a file
              // ending in an EOL adds no extra line.
              newByte = readByte(); // might throw EOF Error
              if (newByte == 10 || newByte == 13) {
                // CR is 13 and LF is 10, so 23 minus one EOL byte gives the other. A CR LF or LF
                // CR pair counts as one line end, while CR CR or LF LF counts as two, which emits
                // an empty line between them.
                if ((23 - newByte) == possibleNewByte)
                  newByte = readByte(); // get past second EOL byte
              }
            }
          }
          strm.write(newByte);
        }
      } catch (EOFException e) {
        if (strm.size() > 0) {
          st = CodepageMapper.convertASCIIToString(strm.toByteArray());
          if (trimLeft || trimRight) {
            int low = 0;
            int hi = st.length();
            if (trimLeft) {
              while (low < hi && st.charAt(low) == ' ')
                low += 1;
            }
            if (trimRight) {
              while (low < hi && st.charAt(hi-1) == ' ')
                hi -= 1;
            }
            if (low > 0 || hi < st.length())
              st = st.substring(low, hi);
          }
          if (!st.isEmpty() || !removeEmpties)
            ret.addElement(st);
        }
      }
    } catch (IOException e) {
      // Any read error other than end of file discards every line already collected, and the
      // caller gets null rather than a partial vector.
      ret = null;
    }
    if (ret != null)
      ret.trimToSize();
    return ret;
  }

  /**
   * Read next line as a series of bytes. Automatically
   * skips \r, \n or \r\n at end.
   * 
   * @return
   * Next line as a set of bytes, or
   * null for end of file.
   */
  public synchronized byte[] readByteLine()
    throws IOException
  {
    ByteArrayOutputStream strm = new ByteArrayOutputStream(128);
    try {
      for (;;) {
        int ch = readByte();
        // A line ends at LF, at CR, or at CR LF. A CR followed by any other byte leaves that byte
        // unread for the next line.
        if (ch == 10)
          break;
        else if (ch == 13) {
          // try to get any following \n byte if it exists
          if (memoryData != null) {
            int mark = memoryPosition;
            if (readByte() != 10)
              memoryPosition = mark;
          } else {
            // mark(1) relies on the BufferedInputStream under dataStream to push back the single
            // byte read after a CR.
            dataStream.mark(1);
            byte b;
            try {
              b = dataStream.readByte();
            } catch (EOFException e) {
              break; // last char of file was \r
            }
            if (b != 10)
              dataStream.reset();
          }
          break;
        }
        strm.write(ch);
      }
    } catch (EOFException e) {
      // At end of file a partial line is still returned. Null means no bytes were left at all; an
      // empty line before EOF gives an empty array, not null.
      if (strm.size() == 0)
        return null;
    }
    return strm.toByteArray();
  }

  /**
   * Convenience method to read next OEM line.
   * Automatically converts OEM string encoding.
   * 
   * @return
   * Next line in OEM encoding or
   * null on EOF.
   * 
   * @throws IOException
   */
  public String readOEMLine()
      throws IOException
  {
    byte[] data;

    if ((data = readByteLine()) == null)
      return null;

    return CodepageMapper.convertASCIIToString(data);
  }

  /**
   * Convenience method to read next line as
   * Ansi. Automatically converts Ansi encoding.
   * 
   * @return
   * Next line in Ansi encoding or
   * null on EOF.
   * 
   * @throws IOException
   */
  public String readAnsiLine()
      throws IOException
  {
    byte[] data;

    if ((data = readByteLine()) == null)
      return null;

    return CodepageMapper.convertAnsiToString(data);
  }

  /**
   * Convenience method to read next line as
   * 8 bit ISO string, each byte mapped to the character
   * of the same value (ISO-8859-1).
   * 
   * @return
   * Next line decoded as ISO-8859-1 or
   * null on EOF.
   * 
   * @throws IOException
   */
  public String readISOLine()
      throws IOException
  {
    byte[] data;

    if ((data = readByteLine()) == null)
      return null;

    return new String(data, StandardCharsets.ISO_8859_1);
  }

  public byte getMemoryDataByte()
  {
    // Peeks at the current byte without advancing. It needs a memory-backed XFile with
    // memoryPosition below the array length.
    return memoryData[memoryPosition];
  }

  private static void addDirectoriesFromPath(ArrayList <String> dir, String path)
  {
    StringTokenizer tk = new StringTokenizer(path, File.pathSeparator);
    while(tk.hasMoreTokens()) {
      String s = tk.nextToken();
      // Entries that are not existing directories are dropped, and duplicates are dropped by exact
      // string match.
      if(new File(s).isDirectory() && !dir.contains(s))
        dir.add(s);
    }
  }

  /**
   * Search for a file in the current directory and the Java search
   * directories, see findFileInPath(String, boolean).
   * 
   * @param filename
   * The name of the file that has to be located
   * 
   * @return
   * If the file is found, the (canonical) name of the file. If it is not found
   * the method returns null.
   */
  public static String findFileInPath(String filename)
  {
    return findFileInPath(filename, true);
  }

  /**
   * This method will search for a file in a set of directories, that is,
   * the current directory, the java.home directory and its "bin" directories,
   * and the directories contained in java.class.path (classpath as Java understands it)
   * and java.library.path (the directories Java will look for libraries).
   * 
   * @param filename
   * The name of the file that has to be located. If it contains a
   * directory separator, no search is done.
   * @param lookInPaths
   * A boolean value representing if the method should search the directories
   * at all. If false, null is returned.
   * 
   * @return
   * If the file is found, the (canonical) name of the file, or
   * else the return value is null.
   */
  public static String findFileInPath(String filename, boolean lookInPaths)
  {
    // A name with any directory separator is never searched for, so null comes back and
    // XFile(String, boolean) opens it as given.
    filename = filename.replace('\\', '/');
    if(filename.indexOf('/') != -1)
      lookInPaths = false;

    if(lookInPaths) {
      ArrayList <String> places = new ArrayList <String> ();
      // Order sets priority: current directory, then the java.home directories, then the class
      // path, then the library path. The first existing match wins.
      places.add(".");
      String s = System.getProperty("java.home").replace('\\', '/');
      addDirectoriesFromPath(places, s);
      // Covers java.home ending in "/jre", in "/jre/bin" or elsewhere, adding the bin directories
      // that exist for each layout.
      if(s.endsWith("/jre")) {
        addDirectoriesFromPath(places, s+"/bin");
        addDirectoriesFromPath(places, s+"/../bin");
      } else if(s.endsWith("/jre/bin")) {
        addDirectoriesFromPath(places, s+"/../../bin");
      } else if(!s.endsWith("/bin")) {
        addDirectoriesFromPath(places, s+"/bin");
        addDirectoriesFromPath(places, s+"/jre/bin");
      }
      addDirectoriesFromPath(places, System.getProperty("java.class.path"));
      addDirectoriesFromPath(places, System.getProperty("java.library.path"));

      for(String path: places) {
        File f = new File(path, filename);
        if(f.isFile()) {
          try {
            return f.getCanonicalPath();
          } catch (IOException ex) {
            // If canonicalisation fails, only the bare name is returned, not the directory it was
            // found in.
            return f.getName();
          }
        }
      }
    }

    return null;
  }

  /**
   * This method, given a string that represents a directory path,
   * will replace any %NAME% environment variable reference contained inside of the string
   * by its corresponding value, then search that directory and its subdirectories for a file.
   * If the environment variable is not found, then null will be returned.
   * 
   * @param pathFragment
   * A string that represents a directory path that may contain environment variable references.
   * @param filename
   * The name of the file to be searched in the directory represented by the path (once the path has
   * been expanded).
   * @param emulateFileExists
   * If true, the file name must match exactly; if false, case is ignored.
   * 
   * @return
   * If the file is found, the (canonical) name of the file, or
   * else the return value is null.
   */
  public static String findFileInDirectory(String pathFragment, String filename,
    boolean emulateFileExists)
  {
    String s = pathFragment;
    // Each pass replaces the leftmost %NAME% and rescans from the start. A value that itself
    // contains '%' is therefore expanded again. An unmatched '%', an empty "%%" or an undefined
    // variable ends the search.
    for(;;) {
      int left = s.indexOf('%');
      if(left < 0)
        break;
      int right = s.indexOf('%', left+1);
      if(right < 0)
        return null;
      String var = s.substring(left+1, right);
      if(var.isEmpty())
        return null;
      try {
        var = System.getenv(var);
        if(var == null)
          return null;
        else
          s = s.substring(0, left)+var+s.substring(right+1);
      } catch (Throwable t) {
        return null;
      }
    }

    return findFileInDirectory(new File(s), filename, emulateFileExists);
  }

  /**
   * This method will either find a certain file in a given directory and its subdirectories
   * or will tell you that it is not possible to find it.
   * 
   * @param file
   * An object of type File that represents the directory where the file can be found.
   * @param filename
   * The name of the file to be searched.
   * @param emulateFileExists
   * If true, the file name must match exactly; if false, case is ignored.
   * 
   * @return
   * If the file is found, the (canonical) name of the file, or
   * else, we will return null.
   */
  public static String findFileInDirectory(File file, String filename, boolean emulateFileExists)
  {
    if(!file.isDirectory())
      return null;

    File[] list = file.listFiles();
    if(list != null) {
      for(File f: list) {
        if(!f.isFile())
          continue;
        String name = f.getName();
        if(filename.equals(name) || (!emulateFileExists && filename.equalsIgnoreCase(name))) {
          try {
            return f.getCanonicalPath();
          } catch(IOException ex) {
            return f.getAbsolutePath();
          }
        }
      }

      // All plain files in this directory are checked before any subdirectory is entered, so a
      // shallower match wins over a deeper one.
      for(File f: list) {
        if(!f.isDirectory())
          continue;
        String name = findFileInDirectory(f, filename, emulateFileExists);
        if(name != null)
          return name;
      }
    }

    return null;
  }

  /**
   * This method will look for several files (that is, a set of files) contained inside
   * a certain directory and subdirectories, after replacing any %NAME% environment
   * variable reference in the path by its value.
   * 
   * @param pathFragment
   * A string that represents a directory path that may contain environment variable references.
   * @param filenames
   * An ArrayList&lt;String&gt; object that contains the set of files to be searched.
   * @param emulateFileExists
   * If true, the file names must match exactly; if false, case is ignored.
   * 
   * @return
   * The number of files that were found inside the directory supplied.
   */
  public static int findFilesInDirectory(String pathFragment,
      ArrayList <String> filenames, boolean emulateFileExists)
  {
    String s = pathFragment;
    // Same expansion rules as findFileInDirectory(String, ...). Each failure case here yields 0
    // instead of null.
    for(;;) {
      int left = s.indexOf('%');
      if(left < 0)
        break;
      int right = s.indexOf('%', left+1);
      if(right < 0)
        return 0;
      String var = s.substring(left+1, right);
      if(var.isEmpty())
        return 0;
      try {
        var = System.getenv(var);
        if(var == null)
          return 0;
        else
          s = s.substring(0, left)+var+s.substring(right+1);
      } catch (Throwable t) {
        return 0;
      }
    }

    return findFilesInDirectory(new File(s), filenames, emulateFileExists);
  }

  /**
   * This method will search for several files (that is, a set of files) contained inside
   * a certain directory and subdirectories. We cannot guarantee that all of them will be found.
   * Entries already containing a directory separator count as found.
   * 
   * @param file
   * An object of type File that represents the directory where the files can be found.
   * @param filenames
   * An ArrayList&lt;String&gt; object that contains the set of files to be searched.
   * Each found entry is replaced by the (canonical) path of the file.
   * @param emulateFileExists
   * If true, the file names must match exactly; if false, case is ignored.
   * 
   * @return
   * The number of files found in this search.
   */
  public static int findFilesInDirectory(File file, ArrayList <String> filenames,
      boolean emulateFileExists)
  {
    int count0 = filenames.size();
    int count = 0;
    // Entries that already contain a separator count as found. Entries resolved below are replaced
    // by full paths, which contain separators, so later passes and recursive calls skip them and
    // count them too.
    for(String s: filenames) {
      if(s.indexOf('/') >= 0 || s.indexOf('\\') >= 0)
        count++;
    }
    if(count == count0)
      return count;

    // A hidden entry that is not a directory gets past this test, but listFiles then returns null
    // and 0 is returned.
    if(!file.isDirectory() && !file.isHidden())
      return 0;

    int found = 0;
    int length = filenames.size();
    File[] list = file.listFiles();
    if(list != null) {
      for(File f: list) {
        if(!f.isFile() || f.isHidden())
          continue;
        String s = f.getName();
        for(int i = 0; i < length; i++) {
          String s0 = filenames.get(i);
          if(s0.indexOf('/') >= 0 || s0.indexOf('\\') >= 0)
            continue;
          if(s0.equals(s) || (!emulateFileExists && s0.equalsIgnoreCase(s))) {
            try {
              filenames.set(i, f.getCanonicalPath());
            } catch(IOException ex) {
              filenames.set(i, f.getAbsolutePath());
            }
            found++;
            // Returns as soon as every entry is resolved, so no further files or subdirectories
            // are scanned.
            if(found+count == count0)
              return found;
          }
        }
      }

      for(File f: list) {
        if(!f.isDirectory())
          continue;
        // The recursive call returns only what it newly found. Its own count already covers the
        // entries resolved here, so the completion test holds at every level.
        found += findFilesInDirectory(f, filenames, emulateFileExists);
        if(found+count == count0)
          return found;
      }
    }

    return found;
  }

  /**
   * Get the millisecond time at which this XFile was last modified, as reported
   * by File.lastModified ().
   * 
   * @return
   * Long meaning milliseconds since what File.lastModified () gives as 0.
   * This value will be 0 if there is any Exception or if it truly reports 0
   * working for the file or directory.
   */
  public long lastModified()
  {
    long timeLong = 0;
    try {
      // A missing file also reports 0, the same value as an exception.
      timeLong = new File(fileName).lastModified ();
    } catch(Exception e) { }
    return timeLong;
  }

  /**
   * Get the Java timestamp from the millisecond time for a
   * file, as reported by File.lastModified ().
   * 
   * @param filename
   * The filename to try and get the timestamp for.
   * 
   * @return
   * The standard Java timestamp for that file.
   * See XFile.getFileTimestamp (long timeLong)
   * for format details.
   */
  public static String getFileTimestamp(String filename)
  {
    long timeLong = 0;
    try {
      timeLong = new File(filename).lastModified();
    } catch(SecurityException e) { }
    return getFileTimestamp(timeLong);
  }

  /**
   * Get the Java timestamp from the millisecond time for this XFile,
   * as reported by File.lastModified ().
   * 
   * @return
   * The standard Java timestamp for that file.
   * See XFile.getFileTimestamp (long timeLong)
   * for format details.
   */
  public String getFileTimestamp()
  {
    return getFileTimestamp(lastModified());
  }

  /**
   * Get the Java timestamp from an overall millisecond time.
   * 
   * @param timeLong
   * The overall millis long
   * 
   * @return
   * The standard java timestamp for that file.
   * The standard timestamp is of this form:
   * "Dow Mon DD HH:MM:SS YYYY"
   * Where Dow (Day of Week) is the 3-letter day of the
   * week (Mon, Tue, Wed, Thu, Fri, Sat, or Sun),
   * Mon is the 3-letter month string, like Dec,
   * DD (Day of Month) is one or two digits, as in " 2" or "20",
   * HH:MM:SS is the 24 hour time with two digits each,
   * and YYYY is the four digit year.
   */
  public static String getFileTimestamp(long timeLong)
  {
    Date theDate = new Date(timeLong);
    Calendar aCalendar = Calendar.getInstance();
    aCalendar.setTime(theDate);
    int theDay = aCalendar.get(Calendar.DAY_OF_MONTH); // 1 to 31
    int theMonth = aCalendar.get(Calendar.MONTH); // 0 to 11
    int theYear = aCalendar.get(Calendar.YEAR);
    int theDayOfWeekIdx = aCalendar.get(Calendar.DAY_OF_WEEK); // 1 to 7
    int theDayOfWeek;
    // Calendar numbers Sunday as 1 through Saturday as 7, but dayNames starts at Monday. Monday
    // falls to the default of 0, and Sunday maps to 6.
    switch(theDayOfWeekIdx) {
      case Calendar.SUNDAY: theDayOfWeek = 6; break;
      case Calendar.TUESDAY: theDayOfWeek = 1; break;
      case Calendar.WEDNESDAY: theDayOfWeek = 2; break;
      case Calendar.THURSDAY: theDayOfWeek = 3; break;
      case Calendar.FRIDAY: theDayOfWeek = 4; break;
      case Calendar.SATURDAY: theDayOfWeek = 5; break;
      default: theDayOfWeek = 0; break;
    }
    // Assumes a four-digit year. A three-digit year gets a leading '0'.
    char[] yearDigits = {
      (char)('0'+theYear/1000),
      (char)('0'+(theYear/100)%10),
      (char)('0'+(theYear/10)%10),
      (char)('0'+theYear%10)
    };
    String theYearStr = new String(yearDigits);
    int timeComponent = aCalendar.get(Calendar.HOUR_OF_DAY);
    char[] timeDigits = {
      (char)('0'+timeComponent/10),
      (char)('0'+timeComponent%10)
    };
    String theHourStr = new String(timeDigits);
    timeComponent = aCalendar.get(Calendar.MINUTE);
    timeDigits = new char[] {
      (char)('0'+timeComponent/10),
      (char)('0'+timeComponent%10)
    };
    String theMinuteStr = new String(timeDigits);
    timeComponent = aCalendar.get(Calendar.SECOND);
    timeDigits = new char[] {
      (char)('0'+timeComponent/10),
      (char)('0'+timeComponent%10)
    };
    String theSecondStr = new String(timeDigits);
    String extraSpacer = "";
    // A single-digit day gets two spaces so the day column keeps its width, as in "Dec  2" versus
    // "Dec 20".
    if (theDay < 10)
      extraSpacer = "  ";
    else
      extraSpacer = " ";
    String aTimeStamp = dayNames[theDayOfWeek]+" "
                        +monthNames[theMonth]+extraSpacer+theDay+" "
                        +theHourStr+":"
                        +theMinuteStr+":"
                        +theSecondStr+" "
                        +theYearStr;
    return aTimeStamp;
  }

  public static String getBaseName(String filename)
  {
    filename = filename.replace('\\', '/');
    int dividerIdx = filename.lastIndexOf('/');
    if (dividerIdx >= 0)
      filename = filename.substring(dividerIdx+1);
    dividerIdx = filename.indexOf(':');
    if (dividerIdx >= 0)
      filename = filename.substring(dividerIdx+1);
    // Cuts at the first dot after removing the directory and any drive prefix, so "a.tar.gz" gives
    // "a".
    dividerIdx = filename.indexOf('.');
    if (dividerIdx >= 0)
      filename = filename.substring(0, dividerIdx);
    return filename;
  }

  /**
   * Detect if one filename really refers to the same file (or at least
   * the same actual filename) as another.
   * 
   * @param filename1
   * Filename to compare with filename2
   * 
   * @param filename2
   * Filename to compare with filename1
   * 
   * @return
   * True if one refers to the same actual file as the other. False otherwise.
   * The real file doesn't have to exist to match, it just has to have
   * the same name.
   */
  public static boolean isSameFile(String filename1, String filename2)
  {
    return isSameFile(new File(filename1), new File(filename2));
  }

  /**
   * Detect if one File really refers to the same file (or at least
   * the same actual filename) as another, comparing canonical paths
   * where they can be obtained.
   * 
   * @param file1
   * File to compare with file2
   * 
   * @param file2
   * File to compare with file1
   * 
   * @return
   * True if one refers to the same actual file as the other. False otherwise.
   * The real file doesn't have to exist to match, it just has to have
   * the same name.
   */
  public static boolean isSameFile(File file1, File file2)
  {
    try {
      // When canonicalisation fails, the path as given is used. The final comparison is an exact,
      // case-sensitive string match.
      file1 = file1.getCanonicalFile();
    } catch(IOException | SecurityException e) {
    }
    try {
      file2 = file2.getCanonicalFile();
    } catch(IOException | SecurityException e) {
    }
    return file1.getPath().equals(file2.getPath());
  }

  /**
   * Turn a filename relative to another file into a canonical one, optionally
   * made relative to the directory of that other file.
   * 
   * @param filename
   * Full or relative path to a file, relative to the directory of enclosing
   * 
   * @param enclosing
   * A path to an existing file to which filename is expected
   * to be relative
   * 
   * @param enclosingDirectoryOnly
   * If true, the file must be directly in or below the
   * enclosing file's directory, otherwise null is returned.
   * 
   * @param stripDirectory
   * If true, the enclosing file's directory is removed from the
   * result, or, when the file is not below it and enclosingDirectoryOnly
   * is false, a relative path is computed.
   * 
   * @param fileMustExist
   * If true, then filename must exist on the system for this to work.
   * 
   * @param filenameMustBeFile
   * If true, then filename must be a file, not just any kind of path
   * that could exist on the system.
   * 
   * @return
   * The canonical name of filename, possibly relative to enclosing, or null
   * if enclosingDirectoryOnly is true and the file is not enclosed.
   * 
   * @throws IOException if error reading filename, or if enclosingDirectoryOnly
   * is true and enclosing contains no directory separator.
   * 
   * @throws FileNotFoundException if fileMustExist is true and filename
   * is not found, or filenameMustBeFile is true and filename is not a file
   * or can't be found, or if enclosing doesn't really exist
   */
  public static String getRelativeFileName(String filename, String enclosing,
    boolean enclosingDirectoryOnly, boolean stripDirectory, boolean fileMustExist,
    boolean filenameMustBeFile)
    throws IOException, FileNotFoundException
  {
    // get full directory name of filename relative to what it is
    // relative to.
    String fullName = getFileNameFromAnother(filename, enclosing);

    File testFile = new File(fullName);
    // The existence checks run on the joined name before canonicalisation, so a missing file fails
    // here rather than in getCanonicalPath.
    if (fileMustExist && !testFile.exists())
      throw new FileNotFoundException("File "+fullName+" is not found");
    if (filenameMustBeFile && !testFile.isFile())
      throw new FileNotFoundException("File "+fullName+" is not a file");

    fullName = testFile.getCanonicalPath();
    testFile = new File(enclosing);
    if (!testFile.exists())
      throw new FileNotFoundException("File "+enclosing+" is not found");
    enclosing = testFile.getCanonicalPath();

    // divPos is taken from the canonical enclosing path, so it uses the platform separator, not
    // '/'.
    int divPos = enclosing.lastIndexOf(File.separatorChar);

    if (enclosingDirectoryOnly) {

      if (divPos < 0)
        throw new IOException("Reference file "+enclosing
          +" doesn't contain a directory separator ("+File.separatorChar+")");

      // we require that file be enclosed by directory of enclosing
      if (!fullName.toUpperCase().startsWith(
        enclosing.substring(0, divPos+1).toUpperCase()))
      {
        return null;
      }

      if (stripDirectory) {
        // skip directory part of fullName, leaving only and exactly
        // what should be a relative filename.
        fullName = fullName.substring(divPos+1);
      }

    } else {

      // not requiring that the fullname be enclosed within the
      // directory part of enclosing
      if (stripDirectory) {

        // strip the directory when enclosed, otherwise compute
        // a relative path
        if (divPos >= 0)
          if (fullName.toUpperCase().startsWith(
            enclosing.substring(0, divPos+1).toUpperCase()))
              fullName = fullName.substring(divPos+1);
            else
              fullName = getRelativeFileName(fullName, enclosing);
        else
          fullName = getRelativeFileName(fullName, enclosing);

      }

    }

    return fullName;

  }

  private static List<String> getPathComponents(File path)
    throws IOException
  {
    List<String> comps = new ArrayList<String>();
    // Components are collected from the canonical file upward until getParentFile gives null. The
    // list is therefore leaf first and ends with the root's name.
    File dir = path.getCanonicalFile();
    for (;;) {
      comps.add(dir.getName());
      if ((dir = dir.getParentFile()) == null)
        return comps;
    }
  }

  /**
   * Convert full path to a hopefully-representative relative path
   * thing from a known relativeToPath to a know file, even if the
   * file isn't actually in a subdirectory of the relativeToPath.
   */
  private static String buildRelativePath(List<String> pathComps,
      List<String> relativeToComps)
  {
    int i1 = pathComps.size() - 1;
    int i2 = relativeToComps.size() - 1;
    // Both lists are leaf first and root last, so they are compared from the root end to drop the
    // shared prefix. For /a/b/c against /a/d/e the lists are [c,b,a,""] and [e,d,a,""]. Matching
    // stops at index 1, giving "../../d/e".
    for(;i1 >= 0 && i2 >= 0 && pathComps.get(i1).equals(relativeToComps.get(i2));
      i1--, i2--)
      ;
    String ret = "";
    // One ".." is added for each component of pathComps left below the common prefix.
    for(;i1 >= 0; i1--)
      ret += ".." + File.separator;
    for(;i2 >= 1; i2--)
      ret += relativeToComps.get(i2) + File.separator;
    // The last component is added without a trailing separator.
    ret += relativeToComps.get(i2);
    return ret;
  }

  /**
   * Convert full path to a hopefully-representative relative path
   * thing from a known relativeToPath to a know file, even if the
   * file isn't actually in a subdirectory of the relativeToPath.
   */
  public static String getRelativePath(File path, File relativeToPath)
    throws IOException
  {
    List<String> pathComps = getPathComponents(path);
    List<String> relativeToComps = getPathComponents(relativeToPath);
    return buildRelativePath(pathComps, relativeToComps);
  }

  public static String getRelativeFileName(String path, String relativeToPath)
  {
    File relativeToPathFile = new File(relativeToPath);
    if(relativeToPathFile.isFile()) {
      // A file is replaced by its parent directory. A parentless file name is returned unchanged.
      relativeToPathFile = relativeToPathFile.getParentFile();
      if(relativeToPathFile == null)
        return path;
    }
    try {
      return getRelativePath(relativeToPathFile, new File(path));
    } catch(IOException ex) {
      return path;
    }
  }

  public static boolean listDirectory(String directory, ArrayList <File> filesFound)
  {
    return listDirectory(new File(directory), filesFound, false);
  }

  public static boolean listDirectory(String directory, ArrayList <File> filesFound,
    boolean includeDirectories)
  {
    return listDirectory(new File(directory), filesFound, includeDirectories);
  }

  public static boolean listDirectory(File directory, ArrayList <File> filesFound)
  {
    return listDirectory(directory, filesFound, false);
  }

  public static boolean listDirectory(File directory, ArrayList <File> filesFound,
    boolean includeDirectories)
  {
    if (!directory.isDirectory())
      return false; // need a real directory to list
    // The directory itself is added before its contents, including the top directory.
    if (includeDirectories)
      filesFound.add(directory);
    File[] list = directory.listFiles(); // list ALL files (no filter)
    if (list == null)
      return false;
    for (int i = 0; i < list.length; i++) {
      File f = list[i];
      if (f.isDirectory()) {
        // A subdirectory whose listing fails is skipped without affecting the result.
        listDirectory(f, filesFound, includeDirectories); // recurse
      } else
        filesFound.add(f);
    }
    return true;
  }

  /**
   * Recursively remove a file or directory and all of its children
   * (directories and files).
   * 
   * @param file
   * File or directory to remove along with all children
   * 
   * @return
   * True if everything was removed, false if at least some things
   * were not successfully removed.
   */
  public static boolean deleteFileAndChildren(File file)
  {
    boolean result = true;
    // Children are removed first because a directory can only be deleted once empty.
    if (file.isDirectory()) {
      File[] kids = file.listFiles();
      if (kids != null) {
        for (File kid: kids) {
          // The non-short-circuit &= keeps deleting after a failure and still reports false at the
          // end.
          result &= deleteFileAndChildren(kid);
        }
      }
    }
    return result &= file.delete();
  }

  public static String getFileExtension(File file)
  {
    return getFileExtension(file.getName());
  }

  public static String getFileExtension(String fileName)
  {
    int slash = Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/'));
    int dot = fileName.lastIndexOf('.');
    // The dot must come after the last separator, so "dir.v2/file" has no extension. "file." gives
    // "" and ".cfg" gives "cfg".
    return (dot >= 0 && dot > slash) ? fileName.substring(dot+1) : null;
  }

  public static boolean hasFileExtension(File file, boolean caseSensitive, String ... extensions)
  {
    return hasFileExtension(file.getName(), caseSensitive, extensions);
  }

  public static boolean hasFileExtension(String fileName, boolean caseSensitive, String ... extensions)
  {
    String extension = getFileExtension(fileName);
    // A name without an extension, or an empty extension list, gives false.
    if (extension != null) {
      if (caseSensitive) {
        for (String ext: extensions) {
          if (ext.equals(extension))
            return true;
        }
      } else {
        for (String ext: extensions) {
          if (ext.equalsIgnoreCase(extension))
            return true;
        }
      }
    }
    return false;
  }

  public static boolean isJarOrZipFile(String fileName)
  {
    return hasFileExtension(fileName, false, "jar", "zip");
  }

  public static boolean isJarOrZipFile(File file)
  {
    return hasFileExtension(file, false, "jar", "zip");
  }

  public final static String[] monthNames = // 0 to 11
    { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
      "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

  public final static String[] dayNames = // 0 to 6
    { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
    };

  /**
   * A non-null memoryData selects memory mode in every reader. memoryPosition is used only then,
   * and the stream fields stay null.
   */
  private String fileName;
  private BufferedInputStream bufferedStream;
  private DataInputStream dataStream;
  private byte[] memoryData;
  private int memoryPosition;
}
