/*
 * Reads and writes integers, IEEE floats and BFLOAT values in a byte array, least significant byte
 * first; JNIBTRV uses it for record addresses and dictionary records.
 */
package pervasive.database;

/** An IOBuffer in the engine's byte order: little-endian, BFLOAT in the Microsoft binary format. */
class LittleEndianIOBuffer extends IOBuffer
{
  LittleEndianIOBuffer(byte[] buf, String charsetName)
  {
    super(buf, charsetName);
  }

  LittleEndianIOBuffer(int len, String charsetName)
  {
    super(len, charsetName);
  }

  /**
   * Builds the value from the last byte down, so bytes 34 12 at loc give 0x1234; bytes are masked
   * to stay unsigned, and the narrowing casts in the callers restore the sign.
   */
  private long read(int loc, int len)
  {
    long value = 0;
    for (int i = len - 1; i >= 0; i--)
      value = (value << 8) | (m_buf[loc + i] & 0xFF);
    return value;
  }

  /**
   * Stores the low byte first and shifts right; bytes of the value beyond len are dropped.
   */
  private void write(long value, int loc, int len)
  {
    for (int i = 0; i < len; i++, value >>= 8)
      m_buf[loc + i] = (byte) value;
  }

  public short readShort(int loc)
  {
    return (short) read(loc, 2);
  }

  public void writeShort(short input, int loc)
  {
    write(input, loc, 2);
  }

  public int readInteger(int loc)
  {
    return (int) read(loc, 4);
  }

  public void writeInteger(int input, int loc)
  {
    write(input, loc, 4);
  }

  public long readLong(int loc)
  {
    return read(loc, 8);
  }

  public void writeLong(long value, int loc)
  {
    write(value, loc, 8);
  }

  public float readFloat(int loc)
  {
    return Float.intBitsToFloat(readInteger(loc));
  }

  public void writeFloat(float input, int loc)
  {
    writeInteger(Float.floatToIntBits(input), loc);
  }

  public double readDouble(int loc)
  {
    return Double.longBitsToDouble(readLong(loc));
  }

  public void writeDouble(double input, int loc)
  {
    writeLong(Double.doubleToLongBits(input), loc);
  }

  /**
   * BFLOAT: the last byte is the exponent (bias 129 against a mantissa of 1.m, 0 for zero), the
   * byte before it holds the sign in its top bit, and the mantissa fills the rest.
   */
  public double readBfloat(int loc, int len)
  {
    int exponent = m_buf[loc + len - 1] & 0xFF;
    if (exponent == 0)
      return 0.0;
    long sign = (m_buf[loc + len - 2] & 0x80) != 0 ? 1 : 0;
    // Reads every byte but the exponent and clears the sign bit, leaving 23 mantissa bits for
    // length 4 and 55 for length 8.
    long mantissa = read(loc, len - 1) & ~(0x80L << (8 * (len - 2)));
    // For 4 bytes the exponent moves from bias 129 to the float bias 127; for 8 bytes it moves to
    // 1023, and the mantissa is shifted down to 52 bits.
    if (len == 4)
      return Float.intBitsToFloat((int) ((sign << 31) | ((long) (exponent - 2) << 23) | mantissa));
    return Double.longBitsToDouble((sign << 63) | ((long) (exponent - 129 + 1023) << 52) | (mantissa >>> 3));
  }

  public void writeBfloat(double input, int loc, int len)
  {
    // Negative zero compares equal here too, so both zeros become all-zero bytes.
    if (input == 0.0)
    {
      write(0, loc, len);
      return;
    }
    long sign;
    long mantissa;
    int exponent;
    if (len == 4)
    {
      int bits = Float.floatToIntBits((float) input);
      sign = bits >>> 31;
      exponent = ((bits >>> 23) & 0xFF) + 2;
      mantissa = bits & 0x7FFFFF;
    }
    else
    {
      long bits = Double.doubleToLongBits(input);
      sign = bits >>> 63;
      exponent = (int) ((bits >>> 52) & 0x7FF) - 1023 + 129;
      mantissa = (bits & 0xFFFFFFFFFFFFFL) << 3;
    }
    // The sign lands in the top bit of the byte before the exponent; 1.0 at length 4 gives bytes
    // 00 00 00 81, which readBfloat turns back into 1.0.
    write(mantissa | (sign << (8 * (len - 1) - 1)), loc, len - 1);
    m_buf[loc + len - 1] = (byte) exponent;
  }
}
