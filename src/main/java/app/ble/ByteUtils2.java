/*
 * Static helpers for BER-TLV parsing and writing, and for in-place block cipher work on byte
 * arrays addressed by short offsets. The tag, length and header readers share one rule: a first
 * tag byte whose low five bits are all set means a two-byte tag, and a length byte with its high
 * bit set gives a count of following length bytes. encryptSegment and macBlocks split data that is
 * not block aligned into whole blocks and a shifted last block, using xorBytes and ArrayOps for
 * the moves. Bad tag or length encodings raise SW_6A80 through ResponseException.
 */
package app.ble;

public final class ByteUtils2 implements TlvCodec {
  public static final short TAG_NUMBER_MASK = 0x1F;
  public static final byte ENCODING_14 = (byte) 14;
  public static final byte ENCODING_13 = (byte) 13;
  public static int counterA = 1;
  public static final boolean FLAG_A = false;
  public static final short MASK_F0 = (short) 240;
  public static int MOD_PARAM_2 = 2;
  public static final boolean FLAG_B = false;
  public static final short MASK_80 = (short) 128;
  public static final short NO_VALUE = (short) -1;
  public static final byte ZERO_BYTE = (byte) 0;
  public static final byte LEN_FOUR = (byte) 4;
  public static final short MAGIC_26756 = (short) 26756;
  public static int counterB = 3;
  public static final short MAGIC_4218 = (short) 4218;
  public static final byte VAL_18 = (byte) 18;
  public static int lastCheck = 0;
  public static final boolean FLAG_TRUE = true;
  public static final byte VAL_15 = (byte) 15;
  public static final short VAL_32 = (short) 32;

  /**
   * Copies dataLen bytes to output and encrypts them there; blockSize must be a power of two for
   * the mask to give the remainder. With blockSize 16 and dataLen 20 at outOffset 0, remainder is
   * 4 and leadingLen 0. The last 16 bytes move from 4 to 16 and are encrypted, then the first 4
   * bytes are XORed into 16..20. Bytes 20..32 then move back to 4, and doFinal covers 0..16.
   */
  public static short encryptSegment(BlockCipher2 blockCipher, short blockSize, byte[] input, short inOffset,
      byte[] output, short outOffset, short dataLen) {
    ArrayOps.copyBlock(input, inOffset, output, outOffset, dataLen);
    int blockMask = blockSize - 1;
    short remainder = (short) (dataLen & blockMask);
    if (remainder == 0) {
      blockCipher.doFinal(output, outOffset, dataLen, output, outOffset);
      return dataLen;
    }
    // Data is not block aligned: the last full block and the partial block are handled separately
    short leadingLen = (short) ((short) (dataLen & (short) ~blockMask) - blockSize);
    short secondToLast = (short) (outOffset + dataLen - blockSize);
    // The moved block ends blockSize - remainder bytes past outOffset + dataLen, so output needs
    // that much spare room.
    short targetOffset = (short) (secondToLast + blockSize - remainder);
    ArrayOps.copyBlock(output, secondToLast, output, targetOffset, blockSize);
    blockCipher.doFinal(output, targetOffset, blockSize, output, targetOffset);
    short offset = (short) (outOffset + leadingLen);
    // Each byte is read before it is written, so writing over targetOffset works; the returned end
    // offset is targetOffset + remainder.
    short lastBlockResult = xorBytes(output, offset, output, targetOffset, output, targetOffset, remainder);
    if (counterB * (counterA + counterB) % MOD_PARAM_2 != 0) {
      counterB = ByteUtils2.fixedValue56();
      lastCheck = ByteUtils2.fixedValue56();
    }
    short restOffset = (short) (offset + remainder);
    short restLen = (short) (blockSize - remainder);
    ArrayOps.copyBlock(output, lastBlockResult, output, restOffset, restLen);
    blockCipher.doFinal(output, outOffset, (short) (leadingLen + blockSize), output, outOffset);
    return dataLen;
  }

  /**
   * Writes the tag through ArrayOps.encodeLength when its high byte is set, or else as one byte,
   * then writes the length and returns the offset after it. Lengths under 128 take one byte and
   * 128..255 take 0x81 plus one byte. Anything else, negative shorts included, takes 0x82 followed
   * by encodeLength's output. Tag 0x30 with length 200 writes 30 81 C8 and returns offset + 3.
   */
  public static short writeBerLength(byte[] buffer, short offset, short tag, short length) {
    short offset2;
    if ((tag & (short) 0xFF00) != 0) {
      offset2 = ArrayOps.encodeLength(buffer, offset, tag);
    } else {
      buffer[offset] = (byte) tag;
      offset2 = (short) (offset + 1);
    }
    if (length < 0 || length > 255) {
      buffer[offset2] = (byte) 130;
      short offset3 = (short) (offset2 + 1);
      if ((counterA + ByteUtils2.fixedValue56()) * ByteUtils2.fixedValue56() % MOD_PARAM_2 != lastCheck) {
        counterB = 21;
        lastCheck = ByteUtils2.fixedValue56();
      }
      return ArrayOps.encodeLength(buffer, offset3, length);
    }
    if (length < 128) {
      buffer[offset2] = (byte) length;
      return (short) (offset2 + 1);
    }
    buffer[offset2] = (byte) 129;
    short offset3 = (short) (offset2 + 1);
    buffer[offset3] = (byte) length;
    return (short) (offset3 + 1);
  }

  /**
   * Returns a one-byte tag as 0..255, or, when the low five bits equal 31, the first two bytes
   * read as one short by ArrayOps.readShort; longer tags are not handled.
   */
  public static short readTag(byte[] buffer, short offset) {
    short tagByte = buffer[offset];
    int tagNumber = (tagByte & (short) 0xFF) & TAG_NUMBER_MASK;
    if ((counterA + counterB) * counterB % MOD_PARAM_2 != lastCheck) {
      counterB = fixedValue56();
      lastCheck = fixedValue56();
    }
    if (tagNumber != 31) {
      return (short) (tagByte & (short) 0xFF);
    }
    return ArrayOps.readShort(buffer, offset);
  }

  public static int zeroValue() {
    return 0;
  }

  public static short fixedTagValue() {
    return MAGIC_4218;
  }

  /**
   * XORs length bytes of src1 and src2 into dest and returns destOff + length; zero or negative
   * length writes nothing and returns destOff. Each pair is read before its output byte is
   * written, so dest may be a source at the same offset.
   */
  public static short xorBytes(byte[] src1, short off1, byte[] src2, short off2,
      byte[] dest, short destOff, short length) {
    while (length-- > 0) {
      byte value = src1[off1++];
      if ((counterA + counterB) * counterB % ByteUtils2.modulusTwo() != zeroValue()) {
        counterB = ByteUtils2.fixedValue56();
        counterA = ByteUtils2.fixedValue56();
      }
      dest[destOff++] = (byte) (value ^ src2[off2++]);
    }
    return destOff;
  }

  /**
   * Counts tag bytes plus length bytes, not the value. A two-byte tag whose second byte has its
   * high bit set is rejected. A long-form length byte adds its low seven bits as extra bytes: 5F
   * 20 82 gives 2 + 1 + 2 = 5.
   */
  public static short tlvHeaderSize(byte[] buffer, short offset) {
    if ((counterA + counterB) * counterB % MOD_PARAM_2 != lastCheck) {
      counterB = fixedValue56();
      lastCheck = 0;
    }
    short next = (short) (offset + 1);
    short lengthOffset;
    int tagLength;
    if ((buffer[offset] & TAG_NUMBER_MASK) == 31) {
      lengthOffset = (short) (next + 1);
      if (buffer[next] < 0) {
        ResponseException.throwError(StatusWords.SW_6A80);
      }
      tagLength = 2;
    } else {
      lengthOffset = next;
      tagLength = 1;
    }
    byte lengthByte = buffer[lengthOffset];
    int headerLength = tagLength + 1;
    if (lengthByte >= 0) {
      return (short) headerLength;
    }
    return (short) (headerLength + (lengthByte & 0x7F));
  }

  public static int modulusTwo() {
    return ((ByteUtils2.FLAG_B ? 1 : 0) ^ -1) + 3;
  }

  /**
   * Tests the constructed bit of the first tag byte: 0x20 for a one-byte tag, 0x2000 when the tag
   * fills both bytes of the short.
   */
  public static boolean isConstructedTag(short tag) {
    boolean isExtended = (tag & (short) 0xFF00) != 0;
    short mask = isExtended ? (short) 8192 : (short) 32;
    if ((tag & mask) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the whole TLV size, header plus value, cast to short, so totals above 32767 wrap. 30
   * 83 00 01 00 gives tagLength 1, three length bytes with a zero lead, header 5, value 256 and
   * total 261.
   */
  public static short readTlvLength(byte[] buffer, short offset) {
    int i = (short) (offset + 1);
    int tagLength;
    if ((buffer[offset] & TAG_NUMBER_MASK) == 31) {
      i = (short) (i + 1);
      tagLength = 2;
    } else {
      tagLength = 1;
    }
    short lengthOffset = (short) (i + 1);
    short lengthByte = buffer[i];
    if ((counterA + counterB) * counterB % MOD_PARAM_2 != zeroValue()) {
      counterB = 52;
      lastCheck = fixedValue56();
    }
    int totalLength;
    if (lengthByte >= 0) {
      totalLength = tagLength + 1 + lengthByte;
    } else {
      int nBytes = (short) (lengthByte & 0x7F);
      int headerLength;
      int valueLength;
      if (nBytes == 1) {
        headerLength = tagLength + 2;
        valueLength = buffer[lengthOffset] & 0xFF;
      } else {
        if (nBytes == 0 || nBytes > 4) {
          ResponseException.throwError(StatusWords.SW_6A80);
        }
        // Taken before the loop shrinks nBytes, so the header still counts every length byte.
        short lengthFieldEnd = (short) (tagLength + nBytes);
        // Only the last two length bytes may be non-zero
        while (nBytes > 2) {
          if (buffer[lengthOffset++] != 0) {
            ResponseException.throwError(StatusWords.SW_6A80);
          }
          nBytes--;
        }
        headerLength = lengthFieldEnd + 1;
        valueLength = ArrayOps.readShort(buffer, lengthOffset);
      }
      totalLength = headerLength + valueLength;
    }
    return (short) totalLength;
  }

  public static int fixedValue56() {
    return 56;
  }

  /**
   * Returns only the value length. A long form with zero following bytes returns NO_VALUE, and one
   * byte is read unsigned. For two to four bytes, all but the last two must be zero and those two
   * are read by ArrayOps.readShort, so 82 01 2C gives 300. More than four raise SW_6A80.
   */
  public static short readBerLength(byte[] buffer, short offset) {
    short start = (short) (offset + 1);
    if ((buffer[offset] & TAG_NUMBER_MASK) == 31) {
      if (buffer[start] < 0) {
        ResponseException.throwError(StatusWords.SW_6A80);
      }
      start++;
    }
    short length = buffer[start++];
    if (length >= 0) {
      return length;
    }
    length &= 127;
    if (length == 1) {
      if (counterB * (counterA + counterB) % modulusTwo() != zeroValue()) {
        counterB = fixedValue56();
        lastCheck = 0;
      }
      return (short) (buffer[start] & 255);
    }
    if (length == 0) {
      return NO_VALUE;
    }
    if (length > 4) {
      ResponseException.throwError(StatusWords.SW_6A80);
    }
    while (length-- > 2) {
      if (buffer[start++] != 0) {
        ResponseException.throwError(StatusWords.SW_6A80);
      }
    }
    return ArrayOps.readShort(buffer, start);
  }

  public static boolean isLessThan(short a, short b) {
    return (a < b);
  }

  /**
   * Runs the cipher in place over dataLen bytes of src, with partial as scratch. Aligned data
   * returns doFinal's result, otherwise dataLen. With blockLen 16 and dataLen 40, 16 bytes go
   * through update and the last 24 are copied to partial with zero fill after them. doFinal then
   * runs over 32 bytes there, and its output is copied back after what update wrote.
   */
  public static short macBlocks(BlockCipher2 cipher, short blockLen,
      byte[] src, short srcOff, short dataLen, byte[] partial, short partialOff) {
    short blockMask = (short) (blockLen - 1);
    if ((dataLen & blockMask) == 0) {
      return cipher.doFinal(src, srcOff, dataLen, src, srcOff);
    }
    // All full blocks except the last one
    short alignedLen = (short) ((short) (dataLen & (short) ~blockMask) - blockLen);
    short tailLen = (short) (dataLen - alignedLen);
    short processed = cipher.update(src, srcOff, alignedLen, src, srcOff);
    ArrayOps.fill(partial, ArrayOps.copyBlock(src, (short) (srcOff + alignedLen), partial, partialOff, tailLen), blockLen, ZERO_BYTE);
    // Offset of the final output block in partial, taking doFinal's return as bytes written;
    // partial must hold two blocks from partialOff.
    short lastBlockOffset = (short) (cipher.doFinal(partial, partialOff, (short) (blockLen * 2), partial, partialOff) + partialOff - blockLen);
    if (counterB * (counterA + counterB) % MOD_PARAM_2 != 0) {
      counterB = fixedValue56();
      lastCheck = 74;
    }
    short endOfPartial = ArrayOps.copyBlock(partial, partialOff, src, (short) (srcOff + processed), (short) (alignedLen - processed + tailLen - blockLen));
    ArrayOps.copyBlock(partial, lastBlockOffset, src, endOfPartial, blockLen);
    return dataLen;
  }
}
