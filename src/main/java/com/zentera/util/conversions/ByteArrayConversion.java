package com.zentera.util.conversions;

/**
 * Provide helper methods for converting primitive data types into a byte array
 * based on the network specification.  The byte array is always ordered such
 * that the lowest address has the high order byte.
 */
public final class ByteArrayConversion {

  // Type integer masks
  final static int MASK_BYTE0 = 0x000000ff;
  final static int MASK_BYTE1 = 0x0000ff00;
  final static int MASK_BYTE2 = 0x00ff0000;
  final static int MASK_BYTE3 = 0xff000000;

  // Type short masks:
  final static short MASK_SHORT_LOW  = 0x00ff;
  final static short MASK_SHORT_HIGH = (short) 0xff00;

  /**
   *  Given a primitive of type integer, convert it into a byte array based on the
   *  network specification; that is, the byte array is in order such that the lowest address
   *  contains the high order byte.  For example, 0x12345678 would be arranged in a
   *  byte array as [12][34][56][78] and stored in memory as shown below:
   *
   *  low [12][34][56][78] high
   *
   */
  public static byte[] IntToByteArray( int value ) {
    // Byte 0 holds the most significant byte. For 0x12345678 the result is {0x12, 0x34, 0x56,
    // 0x78}.
    byte[] ByteArray = new byte[4];
    ByteArray[3] = (byte) ((value & MASK_BYTE0));
    ByteArray[2] = (byte) ((value & MASK_BYTE1) >>> 8);
    ByteArray[1] = (byte) ((value & MASK_BYTE2) >>> 16);
    ByteArray[0] = (byte) ((value & MASK_BYTE3) >>> 24);
    return ByteArray;
  }

  /**
   *  Given a byte array, convert it into a primitive of type integer.  The byte array must be ordered
   *  such that the lowest address contains the high order byte.
   */
  public static int ByteArrayToInt( byte[] ByteArray ) {
    // Each byte is sign-extended when widened to int, so the mask after every shift is needed to
    // clear the extended bits. Without it, 0xFF in byte 3 would set all 32 bits.
    int newint = ( (int) ByteArray[0] << 24) & MASK_BYTE3 |
        ( (int) ByteArray[1] << 16) & MASK_BYTE2 |
        ( (int) ByteArray[2] << 8) & MASK_BYTE1 |
        ( (int) ByteArray[3]) & MASK_BYTE0;
    return newint;
  }

  /**
   *  Given a primitive of type short, convert it into a byte array based on the
   *  network specification; that is, the byte array is in order such that the lowest address
   *  contains the high order byte.  For example, 0x1234 would be arranged in a
   *  byte array as [12][34].
   */
  public static byte[] ShortToByteArray( short value ) {
    byte[] ByteArray = new byte[2];
    ByteArray[1] = (byte) ((value & MASK_SHORT_LOW));
    // After the mask the high byte is shifted down into the low position, so 0x1234 gives 0x12.
    ByteArray[0] = (byte) ((value & MASK_SHORT_HIGH) >>> 8);
    return ByteArray;
  }

  /**
   *  Given a byte array, convert it into a primitive of type short.  The byte array must be ordered
   *  such that the lowest address contains the high order byte.
   */
  public static short ByteArrayToShort( byte[] ByteArray ) {
    // The mask is needed here for the same reason. Bytes {0x12, 0x34} give 0x1234, and {0xFF,
    // 0xFE} give (short) 0xFFFE, which is -2.
    short newshort = (short) ( ( (short) ByteArray[0] << 8) & MASK_SHORT_HIGH |
                               ( (short) ByteArray[1]) & MASK_SHORT_LOW);
    return newshort;
  }
}
