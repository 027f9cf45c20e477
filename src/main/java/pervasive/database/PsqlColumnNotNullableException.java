package pervasive.database;

/** setNull on a column that cannot hold null. */
public class PsqlColumnNotNullableException extends RuntimeException
{
  public PsqlColumnNotNullableException(String message)
  {
    // Unchecked, so setters that may throw it need not declare it.
    super(message);
  }
}
