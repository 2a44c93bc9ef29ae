/*
 * Reads values in big-endian order from a slice of a byte array, moving one cursor `position` from
 * start to end. When datatypesIncluded is set, each value is preceded by a type tag byte. The tag
 * must match the value's type, or an IllegalStateException is thrown. readTransaction cuts out
 * length-prefixed nested readers that share the same array and string cache. Strings can be stored
 * by ID in the shared map, so later reads may refer to them by number alone.
 */
package com.galvedor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ReadTransaction implements ITransaction
{
   /**
    * Read once from SendTransaction when the class loads, and used by every instance.
    */
   static boolean datatypesIncluded = SendTransaction.isDatatypeIncluded();

   private int position;
   private final byte[] data;
   private final int end;
   private final int start;
   private final HashMap<Integer, String> stringCache;

   /**
    * Returns a 4-byte array whose layout is set by SendTransaction.setLongData.
    */
   public static byte[] getLongData(int l)
   {
      byte[] data = new byte[Integer.BYTES];
      SendTransaction.setLongData(l, 0, data);
      return data;
   }

   public static ReadTransaction from(byte[] data, HashMap<Integer, String> stringCache)
   {
      return new ReadTransaction(data, stringCache);
   }

   /**
    * Top-level reader over the whole array, with position starting at 0.
    */
   ReadTransaction(byte[] data, HashMap<Integer, String> stringCache)
   {
      this.data = data;
      start = 0;
      end = data.length;
      this.stringCache = stringCache;
   }

   /**
    * Nested view over [start, start+size) of the same array, without copying it.
    */
   private ReadTransaction(byte[] data, int start, int size, HashMap<Integer, String> stringCache)
   {
      this.data = data;
      this.start = start;
      position = start;
      end = start+size;
      this.stringCache = stringCache;

      assert end >= 0 : "ReadTransaction has negative data size!";
   }

   /**
    * Masks the byte to an unsigned value from 0 to 255, and throws once position reaches end.
    */
   private int readRawByte()
   {
      if (position < end)
         return data[position++]&0xFF;
      else
         throw new RuntimeException("Outside of buffer, index = " + position + ", max = " + end);
   }

   /**
    * Peeks without moving position. With tags, it needs two bytes: it checks tag 1 and returns the
    * byte after it.
    */
   public int getByte()
   {
      if (datatypesIncluded)
      {
         if (position+1 < end)
         {
            int datatype = data[position]&0xFF; // datatype = 1

            if (datatype != 1)
               throw new IllegalStateException("Expected Byte data type (1), got " + datatype);

            return data[position+1]&0xFF;
         }
      }
      else if (position < end)
         return data[position]&0xFF;

      throw new RuntimeException("Outside of buffer, index = " + position + ", max = " + end);
   }

   private void expectDataType(int expectedDataType, String typeName)
   {
      int datatype = readRawByte();

      if (datatype != expectedDataType)
         throw new IllegalStateException("Expected " + typeName + " data type (" + expectedDataType + "), got " + datatype);
   }

   public ReadTransaction readTransaction()
   {
      // Returns null when no bytes remain, which tells the caller there are no more nested
      // transactions.
      if (position >= end)
         return null;

      // Data at the very start of this reader's range carries no tag. Only later nested
      // transactions are tagged.
      if (datatypesIncluded && position > start)
         expectDataType(14, "Transaction"); //typeTransaction

      // The length prefix counts its own 4 bytes, so a prefix of 10 means 6 data bytes follow.
      int size = readRawInt()-Integer.BYTES; // size of data, excluding the size field itself

      if (size < 0 || size > end-position)
         throw new RuntimeException("Outside of buffer, index = " + position + ", requestedSize = " + size + ", max = " + end);

      ReadTransaction transaction = new ReadTransaction(data, position, size, stringCache);

      // Moves the parent past the child's bytes, so the parent and the child read independently.
      position += size;

      return transaction;
   }

   public int getRemainingReadSize()
   {
      return end-position;
   }
   
   public int getTotalReadSize()
   {
	   return end-start;
   }

   public void skipBytes(int count)
   {
      if (count < 0)
         throw new IllegalArgumentException("Skipped bytes count is negative: " + count);

      int newPosition = position+count;
      if (newPosition > end)
         throw new IllegalArgumentException("Skipped bytes outside buffer: position = " + (position-count-start) + ", max position = " + (end-start) + ", skipped = " + count);

      position = newPosition;
   }

   public int readByte()
   {
      if (datatypesIncluded)
         expectDataType(1, "Byte"); // Byte

      return readRawByte();
   }

   public byte[] readBytes(int byteCount)
   {
      if (datatypesIncluded)
         expectDataType(12, "Byte[]"); // Byte[]

      // Rejects negative counts and counts larger than the bytes left, before copying.
      if (byteCount < 0 || byteCount > end-position)
         throw new IllegalArgumentException("readBytes reads outside buffer: position = " + (position-start) + ", max position = " + (end-start) + ", length = " + byteCount);

      byte[] data = new byte[byteCount];

      System.arraycopy(this.data, position, data, 0, byteCount);

      position += byteCount;

      return data;
   }

   public char readChar()
   {
      if (datatypesIncluded)
         expectDataType(3, "Char"); // char

      int ch = readRawByte();

      // Bytes 0 to 254 are the char itself. 255 escapes a following big-endian 16-bit code: FF 01
      // 00 gives 0x0100.
      if (ch == 255)
         ch = (readRawByte() << 8) | readRawByte();

      return (char)ch;
   }

   public boolean readBoolean()
   {
      if (datatypesIncluded)
         expectDataType(2, "Bool"); // Bool

      return readRawByte() != 0;
   }

   public int readUnsigned()
   {
      if (datatypesIncluded)
         expectDataType(8, "UInt"); // unsigned int

      return readPackedUnsigned();
   }

   private int readPackedUnsigned()
   {
      // The top two bits of the first byte give 0 to 3 extra bytes, and its low 6 bits are the
      // highest value bits. Example: 0x41 0x02 gives (1<<8)|2 = 258.
      int i = readRawByte();

      int val = i&0x3F;
      switch (i&0xC0)
      {
      case 0x40:
         val = (val << 8) | readRawByte();
         break;
      case 0x80:
         val = (val << 16) | (readRawByte() << 8) | readRawByte();
         break;
      case 0xC0:
         val = (val << 24) | (readRawByte() << 16) | (readRawByte() << 8) | readRawByte();
         break;
      }

      return val;
   }

   public int readSigned()
   {
      if (datatypesIncluded)
         expectDataType(7, "SInt"); // signed int

      // Same layout as the packed unsigned form, but bit 0x20 is the sign and only 5 value bits
      // remain. Example: 0x25 gives -5.
      int i = readRawByte();

      int val = i&0x1F;
      switch (i&0xC0)
      {
      case 0x40:
         val = (val << 8) | readRawByte();
         break;
      case 0x80:
         val = (val << 16) | (readRawByte() << 8) | readRawByte();
         break;
      case 0xC0:
         val = (val << 24) | (readRawByte() << 16) | (readRawByte() << 8) | readRawByte();
         break;
      }

      if ((i&0x20) != 0)
         val = -val;

      return val;
   }

   public int readShort()
   {
      if (datatypesIncluded)
         expectDataType(15, "Short"); // short

      int val = (readRawByte() << 8) | readRawByte();

      // Sign-extends the 16-bit value: 0xFFFE gives 65534 - 65536 = -2.
      if (val > 32767)
         val -= 65536;

      return val;
   }

   public int readUShort()
   {
      if (datatypesIncluded)
         expectDataType(4, "UShort"); // ushort

      return (readRawByte() << 8) | readRawByte();
   }

   public int readLong()
   {
      if (datatypesIncluded)
         expectDataType(5, "Long"); // int

      return readRawInt();
   }

   private int readRawInt()
   {
      // Four bytes, most significant first. Shifting the first byte by 24 sets the int's sign bit
      // directly.
      return (readRawByte() << 24) | (readRawByte() << 16) | (readRawByte() << 8) | readRawByte();
   }

   public long readLong64()
   {
      if (datatypesIncluded)
         expectDataType(6, "Long64"); // long64

      return ((long)readRawByte() << 56) | ((long)readRawByte() << 48) | ((long)readRawByte() << 40) | ((long)readRawByte() << 32) |
         ((long)readRawByte() << 24) | ((long)readRawByte() << 16) | ((long)readRawByte() << 8) | ((long)readRawByte());
   }

   public float readFloat()
   {
      if (datatypesIncluded)
         expectDataType(10, "Float"); // float

      return Float.intBitsToFloat(readRawInt());
   }

   public double readDouble()
   {
      if (datatypesIncluded)
         expectDataType(11, "Double"); // double

      return Double.longBitsToDouble(((long)readRawByte() << 56) | ((long)readRawByte() << 48) | ((long)readRawByte() << 40) | ((long)readRawByte() << 32) |
         ((long)readRawByte() << 24) | ((long)readRawByte() << 16) | ((long)readRawByte() << 8) | ((long)readRawByte()));
   }

   public double readNumber()
   {
      if (datatypesIncluded)
         expectDataType(9, "Number"); // number

      // The number arrives as ASCII text with a one-byte length. Text that Double.parseDouble
      // cannot parse throws NumberFormatException.
      int len = readRawByte(); // up to 255 chars only!

      byte[] data = new byte[len];

      for (int i = 0; i < len; i++)
         data[i] = (byte)readRawByte();

      return Double.parseDouble(new String(data, StandardCharsets.US_ASCII));
   }

   public String readString()
   {
      if (datatypesIncluded)
         expectDataType(13, "String"); // String

      // If bit 0 of the header is set, the rest is the ID of a cached string. Otherwise bit 1
      // means a cache ID follows the header, and header>>>2 is the byte length. Examples: 21 gives
      // cached ID 10, and 14 gives length 3 plus an ID to store.
      int val = readPackedUnsigned();

      if ((val&1) != 0)
      {
         val >>>= 1;

         String str = stringCache.get(val);

         if (str == null)
            throw new InternalError("Cached String ID " + val + " does not exist");

         return str;
      }

      Integer cacheId = null;

      if ((val&2) != 0)
         cacheId = readPackedUnsigned();

      int len = val >>> 2;

      // Raw UTF-8 bytes follow with no tag of their own. The length is checked against end before
      // the copy.
      if (len+position > end)
         throw new IllegalArgumentException("readString reads outside buffer: position = " + (position-start) + ", max position = " + (end-start) + ", length = " + len);

      byte[] data = new byte[len];

      for (int i = 0; i < len; i++)
         data[i] = this.data[position++];

      String str = new String(data, StandardCharsets.UTF_8);

      // Stores the string so later references by this ID resolve. A repeated ID replaces the
      // earlier entry.
      if (cacheId != null)
         stringCache.put(cacheId, str);

      return str;
   }
}
