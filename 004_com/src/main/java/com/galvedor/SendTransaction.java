/*
 * Builds one binary message in a growable byte array, holding back the first four bytes for a
 * big-endian length. Each append method writes one value after the length bytes, preceded by a
 * one-byte type tag when the process-wide datatypeIncluded flag is on. Every append passes through
 * ensureCapacity, which refuses to write once the transaction is closed or its length has been
 * written (sealed). getData or getData(int) closes the transaction and returns the bytes with the
 * length filled in, and append(SendTransaction) nests one finished transaction inside another. An
 * optional WriteCache lets repeated strings be sent as an index; the transaction registers with it
 * when constructed and unregisters on close.
 */
package com.galvedor;

import java.nio.charset.StandardCharsets;

public final class SendTransaction implements ITransaction
{
  /**
   * Message buffer; null until the first append, after which bytes 0-3 are reserved for the length
   * and the payload starts at index 4.
   */
  private byte[] data;
  /**
   * Number of used bytes in data, counting the four length bytes; it is also the write position
   * for the next append.
   */
  private int dataSize;
  private WriteCache writeCache;
  /**
   * Once true, the first four bytes hold the length and ensureCapacity refuses any further append.
   */
  private boolean lengthWritten;
  /**
   * Set by close; ensureCapacity, reserveCapacity and setLong reject writes while it is set.
   */
  private boolean closed;
  
  private Exception allocationTrace;

  /**
   * Process-wide: when true, each appended value is preceded by a one-byte type tag;
   * setDatatypeIncluded also switches the reading side to match.
   */
  private static boolean datatypeIncluded = true;
  private static boolean datatypeIncludedSet;
  
  /**
   * 2^29-1; caps the buffer size and is also the largest magnitude appendSigned accepts.
   */
  public static final int MAX_TRANSACTION_SIZE = 536870911; // 0x1FFF_FFFF

  public SendTransaction()
  {
    this(null);
  }

  /**
   * A null cache turns off string caching in appendString; a non-null cache is registered here and
   * unregistered by close.
   */
  public SendTransaction(WriteCache writeCache)
  {
    this.writeCache = writeCache;
    if (writeCache != null)
    {
      writeCache.register(this);
    } //if
  } //SendTransaction()

  public static boolean isDatatypeIncluded()
  {
    return datatypeIncluded;
  } //isDatatypeIncluded()
  
  /**
   * May be called only once per process, and it also sets the matching flag on ReadTransaction so
   * both sides agree on tag bytes. The append methods read the flag on every call, so a
   * transaction built across the change would mix tagged and untagged values.
   */
  public static void setDatatypeIncluded(boolean datatypeIncluded)
  {
    if (SendTransaction.datatypeIncludedSet)
    {
      throw new IllegalStateException("Flag for datatype included in transactions has already been set");
    } //if
    SendTransaction.datatypeIncluded = datatypeIncluded;
    ReadTransaction.datatypesIncluded = datatypeIncluded;
    SendTransaction.datatypeIncludedSet = true;
  } //setDatatypeIncluded(boolean)
  
  /**
   * Returns true if the transaction was already closed and false on the first close. Clearing the
   * cache field before unregistering means a repeated call finds null and does not unregister a
   * second time.
   */
  public boolean close()
  {
    boolean doubleClose=closed; // was already closed. double close
    closed=true;
    WriteCache stringCache=this.writeCache;
    this.writeCache=null;
    if (stringCache!=null)
    {
      stringCache.unregister(this);
    } //if
    allocationTrace = null;
    return doubleClose;
  } //close()

  @Override
  protected void finalize() throws Throwable
  {
    Exception exception = allocationTrace;
    // close() returns false only when the transaction had not been closed yet, so the warning is
    // logged only for transactions that were never closed.
    if (close() == false)
    {
      if (exception != null)
      {
        ILog.SEVERE
        (
          getClass(),
          "Allocated SendTransaction not closed when garbage collected (finalize), see stack trace for origin",
          exception
        );
      }
      else
      {
        ILog.SEVERE(getClass(), "Allocated SendTransaction not closed during garbage collection (finalize)");
      } //if
    }
    super.finalize();
  } //finalize()

  public int getTotalSendSize()
  {
    return dataSize;
  } //getTotalSendSize()

  public boolean hasAppendedData()
  {
    return data != null;
  } //hasAppendedData()

  /**
   * Closes the transaction and returns a copy of the used bytes. The length goes into the copy
   * only, so the internal buffer stays unsealed. The length counts its own four bytes: one tagged
   * appendByte gives dataSize 6 and the prefix 00 00 00 06.
   */
  public byte[] getData()
  {
    close();
    byte[] packetData = new byte[dataSize];
    System.arraycopy(data, 0, packetData, 0, dataSize);
    if (lengthWritten == false)
    {
      setLongData(dataSize, 0, packetData);
    }
    return packetData;
  } //getData()

  /**
   * A negative serial falls back to the plain getData. Otherwise the length is written into the
   * internal buffer, sealing it, and the packet gets a serial prefix: 04, serial high byte, serial
   * low byte, 0E when tags are on, or just the two serial bytes when they are off. For example,
   * serial 0x0102 over a 10-byte tagged buffer gives 14 bytes: 04 01 02 0E 00 00 00 0A, then the 6
   * payload bytes.
   */
  public byte[] getData(int streamSerial)
  {
    if (streamSerial < 0)
    {
      return getData();
    }
    else if (streamSerial > 0xFFFF)
    {
      throw new IllegalArgumentException
        ("serial range is not 0x0000 to 0xFFFF: " + Utilities.toUnsignedHex(streamSerial, 4));
    } //if
    close();
    if (data == null)
    {
      throw new IllegalStateException("No data available in transaction");
    }
    else if (lengthWritten == false)
    {
      lengthWritten=true;
      setLongData(dataSize,0,data);
    } //if
    byte[] packetData;
    if (datatypeIncluded)
    {
      packetData = new byte[dataSize + 4];
      packetData[0] = 0x04;
      packetData[1] = (byte)(streamSerial >>> 8);
      packetData[2] = (byte)streamSerial;
      packetData[3] = 0x0E;
      System.arraycopy(data, 0, packetData, 4, dataSize);
      // dataSize grows by the prefix so that getTotalSendSize reports the length of the returned
      // packet.
      dataSize += 4;
    }
    else
    {
      packetData = new byte[dataSize + 2];
      packetData[0] = (byte)(streamSerial >>> 8);
      packetData[1] = (byte)streamSerial;
      System.arraycopy(data, 0, packetData, 2, dataSize);
      dataSize += 2;
    } //if
    return packetData;
  } //getData(int)

  /**
   * Only the low 8 bits of b are written, with tag 0x01 when tags are on.
   */
  public void appendByte(int b)
  {
    if (datatypeIncluded)
    {
      ensureCapacity(2);
      data[dataSize++] = 0x01;
    }
    else
    {
      ensureCapacity(1);
    } //if
    data[dataSize++] = (byte)b;
  } //appendByte()

  /**
   * Characters below 0xFF take one byte. Any other character, 0xFF included, is escaped as FF
   * followed by its big-endian 16-bit value: 'A' gives 41 and U+20AC gives FF 20 AC. Tag 0x03 is
   * added when tags are on.
   */
  public void appendChar(char c)
  {
    if (datatypeIncluded)
    {
      // Checks room for the tag plus the longest form; the later calls check again for the branch
      // actually taken.
      ensureCapacity(4);
      data[dataSize++] = 0x03;
    } //if
    int s = c & 0xFFFF;
    if (s >= 0xFF)
    {
      ensureCapacity(3);
      data[dataSize++] = (byte)0xFF;
      data[dataSize++] = (byte)(s >>> 8);
    }
    else
    {
      ensureCapacity(1);
    } //if
    data[dataSize++] = (byte)s;
  } //appendChar()

  public void appendBoolean(boolean b)
  {
    if (datatypeIncluded)
    {
      ensureCapacity(2);
      data[dataSize++] = 0x02;
    }
    else
    {
      ensureCapacity(1);
    } //if
    data[dataSize++] = b ? (byte)0x01 : (byte)0x00;
  } //appendBoolean()

  /**
   * Accepts -0x8000 to 0x7FFF and writes the value as 16-bit big-endian two's complement, with tag
   * 0x0F.
   */
  public void appendShort(int shortValue)
  {
    if ((shortValue < -0x8000) || (shortValue > 0x7FFF))
    {
      throw new IllegalArgumentException
        ("value range is not -0x8000 to 0x7FFF: " + Utilities.toSignedHex(shortValue, 4));
    } //if
    if (datatypeIncluded)
    {
      ensureCapacity(3);
      data[dataSize++] = 0x0F;
    }
    else
    {
      ensureCapacity(2);
    } //if
    // Adding 0x10000 leaves the low 16 bits unchanged, so -2 is written as FF FE and 5 as 00 05.
    shortValue += 0x10000;
    data[dataSize++] = (byte)(shortValue >>> 8);
    data[dataSize++] = (byte)shortValue;
  } //appendShort()

  /**
   * Tag 0x04, followed by two big-endian bytes.
   */
  public void appendUShort(int unsignedShortValue)
  {
    if ((unsignedShortValue < 0) || (unsignedShortValue > 0xFFFF))
    {
      throw new IllegalArgumentException
        ("value range is not 0x0000 to 0xFFFF: " + Utilities.toUnsignedHex(unsignedShortValue, 4));
    } //if
    if (datatypeIncluded)
    {
      ensureCapacity(3);
      data[dataSize++] = 0x04;
    }
    else
    {
      ensureCapacity(2);
    } //if
    data[dataSize++] = (byte)(unsignedShortValue >>> 8);
    data[dataSize++] = (byte)unsignedShortValue;
  } //appendUShort()

  /**
   * Writes longValue big-endian into positions startPos to startPos+3 and returns startPos+4. It
   * does no bounds or state checks, so the caller must make room first.
   */
  public static int setLongData(int longValue, final int startPos, byte[] buffer)
  {
    int idx = startPos;
    buffer[idx++] = (byte)(longValue >>> 24);
    buffer[idx++] = (byte)(longValue >>> 16);
    buffer[idx++] = (byte)(longValue >>> 8);
    buffer[idx++] = (byte)longValue;
    return idx;
  } //setLongData()

  /**
   * Tag 0x05. Returns the index of the four value bytes (after any tag), so a caller can append a
   * placeholder and patch it later with setLong.
   */
  public int appendLong(int longValue)
  {
    int longPos;
    if (datatypeIncluded)
    {
      ensureCapacity(5);
      data[dataSize++] = 0x05;
    }
    else
    {
      ensureCapacity(4); // since capacity is not increased later
    } //if
    longPos = dataSize;
    dataSize = setLongData(longValue, dataSize, data);
    return longPos;
  } //appendLong()

  /**
   * Overwrites four bytes at intoPos, normally a position returned by appendLong; the only check
   * is the closed flag.
   */
  public void setLong(int longValue, int intoPos)
  {
    if (closed)
    {
      throw new IllegalStateException("SendTransaction is closed");
    } //if
    setLongData(longValue, intoPos, data);
  } //setLong()

  /**
   * Tag 0x06, followed by eight big-endian bytes.
   */
  public void appendLong64(long longValue)
  {
    if (datatypeIncluded)
    {
      ensureCapacity(9);
      data[dataSize++] = 0x06;
    }
    else
    {
      ensureCapacity(8);
    } //if
    data[dataSize++] = (byte)(longValue >>> 56);
    data[dataSize++] = (byte)(longValue >>> 48);
    data[dataSize++] = (byte)(longValue >>> 40);
    data[dataSize++] = (byte)(longValue >>> 32);
    data[dataSize++] = (byte)(longValue >>> 24);
    data[dataSize++] = (byte)(longValue >>> 16);
    data[dataSize++] = (byte)(longValue >>> 8);
    data[dataSize++] = (byte)longValue;
  } //appendLong64()

  /**
   * Variable-length signed form with tag 0x07. In the first byte, bits 7-6 give the byte count (00
   * means 1 byte, 11 means 4), bit 5 is the sign and the low bits hold the top magnitude bits; the
   * remaining bytes follow big-endian. For -300: the sign is 0x20 and magnitude 0x12C exceeds 0x1F
   * but not 0x1FFF, so the output is 61 2C.
   */
  public void appendSigned(int signedValue)
  {
    if (signedValue < -MAX_TRANSACTION_SIZE || signedValue > MAX_TRANSACTION_SIZE)
    {
      throw new IllegalArgumentException("value range is not -0x1FFF_FFFF to 0x1FFF_FFFF: " + Utilities.toSignedHex(signedValue, 8));
    } //if
    if (datatypeIncluded)
    {
      ensureCapacity(5);
      data[dataSize++] = 0x07;
    }
    else
    {
      ensureCapacity(4);
    } //if
    int sign=0; // 0=positive
    if (signedValue<0)
    {
      sign=0x20;
      // Cannot overflow, because the range check already rejects Integer.MIN_VALUE.
      signedValue=-signedValue;
    } //if
    if (signedValue>0x001FFFFF)
    {
      data[dataSize++] = (byte)(0xC0|sign|signedValue>>>24);
      data[dataSize++] = (byte)(signedValue>>>16);
      data[dataSize++] = (byte)(signedValue>>>8);
    }
    else if (signedValue>0x00001FFF)
    {
      data[dataSize++] = (byte)(0x80|sign|signedValue>>>16);
      data[dataSize++] = (byte)(signedValue>>>8);
    }
    else if (signedValue>0x0000001F)
    {
      data[dataSize++] = (byte)(0x40|sign|signedValue>>>8);
    }
    else
    {
      // Values up to 0x1F fit in the five low bits of a single byte, so the trailing low byte is
      // skipped.
      data[dataSize++] = (byte)(sign|signedValue);
      return;
    } //if
    data[dataSize++] = (byte)signedValue;
  } //appendSigned()

  /**
   * Tag 0x08, then the same length-prefixed form as appendHeader, limited to 30 bits.
   */
  public void appendUnsigned(int unsignedValue)
  {
    if (unsignedValue < 0 || unsignedValue > 0x3FFFFFFF)
    {
      throw new IllegalArgumentException
        ("value range is not 0 to 0x3FFF_FFFF: " + Utilities.toUnsignedHex(unsignedValue, 8));
    } //if
    if (datatypeIncluded)
    {
      ensureCapacity(5);
      data[dataSize++] = 0x08;
    } //if
    appendHeader(unsignedValue);
  } //appendUnsigned()

  /**
   * Writes a non-negative value of up to 30 bits in 1 to 4 bytes: bits 7-6 of the first byte give
   * the count of extra bytes, and the value follows big-endian. So 0x3F gives 3F, 300 gives 41 2C
   * and 0x4000 gives 80 40 00. A larger value would spill into the count bits.
   */
  private void appendHeader(int valueToWrite)
  {
    ensureCapacity(4);
    if (valueToWrite>0x003FFFFF)
    {
      data[dataSize++] = (byte)(0xC0|(valueToWrite>>>24));
      data[dataSize++] = (byte)(valueToWrite>>>16);
      data[dataSize++] = (byte)(valueToWrite>>>8);
    }
    else if (valueToWrite>0x00003FFF)
    {
      data[dataSize++] = (byte)(0x80|(valueToWrite>>>16));
      data[dataSize++] = (byte)(valueToWrite>>>8);
    }
    else if (valueToWrite>0x0000003F)
    {
      data[dataSize++] = (byte)(0x40|(valueToWrite>>>8));
    } //if
    data[dataSize++] = (byte)valueToWrite;
  } //appendHeader()

  /**
   * Tag 0x0A, then the raw IEEE bits big-endian; floatToIntBits writes every NaN as the canonical
   * NaN pattern.
   */
  public void appendFloat(float floatValue)
  {
    if (datatypeIncluded)
    {
      ensureCapacity(5);
      data[dataSize++] = 0x0A;
    }
    else
    {
      ensureCapacity(4);
    } //if
    int dataLong = Float.floatToIntBits(floatValue);
    data[dataSize++] = (byte)(dataLong >>> 24);
    data[dataSize++] = (byte)(dataLong >>> 16);
    data[dataSize++] = (byte)(dataLong >>> 8);
    data[dataSize++] = (byte)dataLong;
  } //appendFloat()

  /**
   * Tag 0x0B; doubleToLongBits writes every NaN as the canonical pattern.
   */
  public void appendDouble(double doubleValue)
  {
    if (datatypeIncluded)
    {
      ensureCapacity(9);
      data[dataSize++] = 0x0B;
    }
    else
    {
      ensureCapacity(8);
    } //if
    long dataLong = Double.doubleToLongBits(doubleValue);
    data[dataSize++] = (byte)(dataLong >>> 56);
    data[dataSize++] = (byte)(dataLong >>> 48);
    data[dataSize++] = (byte)(dataLong >>> 40);
    data[dataSize++] = (byte)(dataLong >>> 32);
    data[dataSize++] = (byte)(dataLong >>> 24);
    data[dataSize++] = (byte)(dataLong >>> 16);
    data[dataSize++] = (byte)(dataLong >>> 8);
    data[dataSize++] = (byte)dataLong;
  } //appendDouble()

  /**
   * Sends the value as ASCII decimal text with a one-byte length, under tag 0x09. Whole numbers
   * within ±(2^53-1) are written without a fraction, so 3.0 becomes "3" while 2.5 stays "2.5".
   * Outside that range Double.toString is used, giving "1.0E16" for example. NaN goes to the
   * second branch, where the cast yields 0, and is written as "NaN".
   */
  public void appendNumber(double doubleValue)
  {
    String stringValue;
    if ((doubleValue < -9007199254740991.0) || (doubleValue > 9007199254740991.0)) // 2^53-1
    {
      stringValue = Double.toString(doubleValue);
    }
    else
    {
      long integerValue = (long)doubleValue;
      stringValue = doubleValue == integerValue ? Long.toString(integerValue) : Double.toString(doubleValue);
    } //if
    byte[] doubleBytes = stringValue.getBytes(StandardCharsets.US_ASCII);
    int segmentLength = doubleBytes.length;

    if (datatypeIncluded)
    {
      ensureCapacity(segmentLength + 2); // Datatype if needed
      data[dataSize++] = 0x09;
    }
    else
    {
      ensureCapacity(segmentLength + 1); // Datatype if needed
    } //if
    // The length fits in one byte because Long.toString and Double.toString yield at most a few
    // dozen characters.
    data[dataSize++] = (byte)segmentLength;
    System.arraycopy(doubleBytes, 0, data, dataSize, segmentLength);
    dataSize += segmentLength;
  } //appendNumber()

  public void appendString(String stringSegment)
  {
    appendString(stringSegment, true);
  } //appendString()

  /**
   * Tag 0x0D, then a header whose low bits select the form. A string already in the cache sends
   * index<<1|1. A string the cache accepts sends length<<2|2, then its cache index, then its UTF-8
   * bytes. Any other string sends length<<2 followed by its bytes.
   */
  public void appendString(String stringSegment, boolean useCache)
  {
    int segmentLength;
    if (datatypeIncluded)
    {
      // Pre-sizes by character count plus slack; appendBytes checks again for the actual UTF-8
      // byte count.
      ensureCapacity(64 + stringSegment.length());
      data[dataSize++] = 0x0D;
    } //if

    if (useCache && writeCache != null)
    {
      if (writeCache.containsString(stringSegment))
      {
        // Only the index is sent for a string already in the cache; no text bytes follow.
        appendHeader(writeCache.stringIndex(stringSegment) << 1 | 0x01);
        return;
      } //if
      segmentLength = stringSegment.length();
      if (writeCache.acceptsLength(segmentLength))
      {
        byte[] stringBytes = stringSegment.getBytes(StandardCharsets.UTF_8);
        if ((segmentLength = stringBytes.length) > 0xFF_FFFF)
        {
          throw new IllegalArgumentException
            ("Encoded string length > 0xFF_FFFF (268_435_455) bytes: " + segmentLength);
        } //if
        appendHeader(segmentLength << 2 | 0x02);
        appendHeader(writeCache.stringIndex(stringSegment));
        appendBytes(stringBytes, 0, segmentLength, false, true);
        return;
      } //if
    } //if
    // Uncached path, taken when there is no cache, when useCache is false, or when acceptsLength
    // rejects the length.
    byte[] stringBytes = stringSegment.getBytes(StandardCharsets.UTF_8);
    if ((segmentLength = stringBytes.length) > 0xFF_FFFF)
    {
      throw new IllegalArgumentException
        ("Encoded string length > 0xFF_FFFF (268_435_455) bytes: " + segmentLength);
    } //if
    appendHeader(segmentLength << 2);
    appendBytes(stringBytes, 0, segmentLength, false, true);
  } //appendString()

  /**
   * Nests a finished transaction. The other transaction is closed and its length written into its
   * own first four bytes. If this one is still empty, it takes over the other's array and size.
   * Otherwise it seals its own length, then appends tag 0x0E (when tags are on) and the other's
   * bytes, including their length prefix. Either way this transaction ends up closed.
   */
  public void append(SendTransaction sendTransaction)
  {
    if (sendTransaction.data == null)
    {
      throw new IllegalArgumentException("No data in appended transaction");
    } //if
    sendTransaction.close();
    if (sendTransaction.lengthWritten == false)
    {
      sendTransaction.lengthWritten = true;
      setLongData(sendTransaction.dataSize, 0, sendTransaction.data);
    } //if
    if (data == null)
    {
      if (sendTransaction.dataSize>MAX_TRANSACTION_SIZE)
      {
        throw new IllegalArgumentException
        (
          "Transaction too large, maximum size = "+Utilities.toUnsignedHex(MAX_TRANSACTION_SIZE, 8)
        );        
      }
      // The array is now shared with the other transaction, which is already closed and sealed.
      this.data=sendTransaction.data;
      this.dataSize=sendTransaction.dataSize;
      lengthWritten=true;
    }
    else
    {
      // Written before the nested bytes are added, so this prefix holds the size of this
      // transaction's own part.
      if (lengthWritten == false)
      {
        lengthWritten=true;
        setLongData(dataSize, 0, data);
      } //if
      // Reopened briefly because reserveCapacity rejects closed transactions; the close() at the
      // end closes it again.
      closed=false;
      appendSecond:
      {
        int transactionSize = sendTransaction.dataSize;
        if (datatypeIncluded)
        {
          // reserveCapacity is used because ensureCapacity refuses a sealed buffer; for the same
          // reason appendBytes is told not to reserve.
          reserveCapacity(1 + transactionSize);
          data[dataSize++] = 0x0E; // datatype if wanted
        }
        else
        {
          reserveCapacity(transactionSize);
        } //if
        appendBytes(sendTransaction.data, 0, transactionSize, false, false);
      } //appendSecond
    } //if
    close();
  } //append()

  /**
   * Raw bytes with no length field, preceded by tag 0x0C when tags are on.
   */
  public void append(byte[] byteBuffer)
  {
    append(byteBuffer, 0, byteBuffer.length);
  } //append()

  public void append(byte[] byteBuffer, int length)
  {
    append(byteBuffer, 0, length);
  } //append()

  public void append(byte[] byteBuffer, int start, int length)
  {
    appendBytes(byteBuffer, start, length, datatypeIncluded, true);
  } //append()

  /**
   * writeHeader adds tag 0x0C. With doReserve false, ensureCapacity is skipped, so the caller must
   * already have made room.
   */
  private void appendBytes(byte[] byteBuffer, int start, int length, boolean writeHeader, boolean doReserve)
  {
    if (writeHeader)
    {
      ensureCapacity(length + 1);
      data[dataSize++] = 0x0C;
    } //if
    if (doReserve)
    {
      ensureCapacity(length);
    } //if
    System.arraycopy(byteBuffer, start, data, dataSize, length);
    dataSize += length;
  } //appendBytes()

  /**
   * Guarantees room for addedByteCount more bytes or throws; it rejects closed or sealed
   * transactions and sizes above MAX_TRANSACTION_SIZE. The first call allocates addedByteCount+4
   * rounded up to a multiple of 256 and sets dataSize to 4, so 5 bytes give 256. Growth takes
   * twice (needed+256), capped at 2^30 and rounded down to a multiple of 512: 250 bytes used plus
   * 10 more in a 256-byte array gives 1024.
   */
  private void ensureCapacity(int addedByteCount)
  {
    if (closed)
    {
      throw new IllegalStateException("SendTransaction is closed");
    } //if
    if (lengthWritten)
    {
      throw new IllegalStateException("SendTransaction is sealed for further append");
    } //if
    if (data == null)
    {
      if (addedByteCount + 4 > MAX_TRANSACTION_SIZE)
      {
        throw new IllegalArgumentException("Transaction too large, maximum size = "+Utilities.toUnsignedHex(MAX_TRANSACTION_SIZE, 8));
      } //if
      int newSize = (addedByteCount + 0x103 >>> 8) << 8;
      data = new byte[newSize];
      dataSize = 4;
    }
    else
    {
      int arraySize = data.length;
      if ((addedByteCount + dataSize) > arraySize)
      {
        if (addedByteCount + dataSize > MAX_TRANSACTION_SIZE)
        {
          throw new IllegalArgumentException
          (
            "Transaction too large, maximum size = " + Utilities.toUnsignedHex(MAX_TRANSACTION_SIZE, 8)
          );        
        } //if
        long newSize = Math.min(2L * (addedByteCount + dataSize + 0x100), 0x40000000L); // Not more than 2^30
        newSize = newSize - newSize % 0x200; // even divisible by 512
        byte[] newData = new byte[(int)newSize];
        System.arraycopy(data, 0, newData, 0, dataSize);
        data = newData;
      } //if
    } //if
  } //ensureCapacity()

  /**
   * Same as ensureCapacity but without the seal check, which lets append(SendTransaction) add to a
   * sealed buffer. Its first allocation is sized from twice the request: 100 gives 256 and 200
   * gives 512.
   */
  private void reserveCapacity(int addedByteCount)
  {
    if (closed)
    {
      throw new IllegalStateException("SendTransaction is closed");
    } //if
    if (data == null)
    {
      if (addedByteCount > MAX_TRANSACTION_SIZE)
      {
        throw new IllegalArgumentException
        (
          "Transaction too large, maximum size = " + Utilities.toUnsignedHex(MAX_TRANSACTION_SIZE, 8)
        );
      } //if
      addedByteCount = addedByteCount * 2 + 0x103; // *2: Double capacity at initial allocation
      int newSize = (addedByteCount >>> 8) << 8;
      data = new byte[newSize];
      dataSize = 4;
    }
    else
    {
      int arraySize = data.length;
      if ((addedByteCount + dataSize) > arraySize)
      {
        if (addedByteCount + dataSize > MAX_TRANSACTION_SIZE)
        {
          throw new IllegalArgumentException
          (
            "Transaction too large, maximum size = " + Utilities.toUnsignedHex(MAX_TRANSACTION_SIZE, 8)
          );        
        } //if
        long newSize = Math.min(2L * (addedByteCount + dataSize + 0x100), 0x40000000L); // Not more than 2^30
        newSize = newSize - newSize % 0x200; // even divisible by 512
        byte[] newData = new byte[(int)newSize];
        System.arraycopy(data, 0, newData, 0, dataSize);
        data = newData;
      } //if
    } //if
  } //reserveCapacity()
  
  /**
   * Returns the cache's text form, or a marker when no cache is attached, as after close.
   */
  public String dumpWriteCache(String crLfTab)
  {
    return writeCache != null? writeCache.toString(): "*** NO WRITE CACHE ***";
  } //dumpWriteCache()

} //SendTransaction
