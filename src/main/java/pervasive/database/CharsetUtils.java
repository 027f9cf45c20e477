/*
 * Static helpers that test charset names and convert between strings and bytes through java.nio
 * Charset.
 */
package pervasive.database;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/** Conversions between strings and bytes in a named charset. */
final class CharsetUtils
{
  private CharsetUtils()
  {
  }

  static boolean isSupportedCharsetName(String charsetName)
  {
    // Malformed names make Charset.isSupported throw IllegalCharsetNameException, and null is
    // screened first, so both give false instead of an exception.
    try
    {
      return charsetName != null && Charset.isSupported(charsetName);
    }
    catch (IllegalCharsetNameException e)
    {
      return false;
    }
  }

  static String createStringFromBytes(byte[] bytes, int offset, int length, String charsetName)
  {
    // Charset.forName throws for a name the JVM does not support.
    return new String(bytes, offset, length, Charset.forName(charsetName));
  }

  static String createStringFromBytes(byte[] bytes, String charsetName)
  {
    return createStringFromBytes(bytes, 0, bytes.length, charsetName);
  }

  static byte[] getStringBytes(String value, String charsetName)
  {
    return value.getBytes(Charset.forName(charsetName));
  }
}
