package pervasive.database;

/** A column type that cannot be read or written as the Java type asked for. */
public class PsqlConversionNotSupportedException extends RuntimeException
{
  public PsqlConversionNotSupportedException(String message)
  {
    // Unchecked, like the other type and null errors of row access.
    super(message);
  }
}
