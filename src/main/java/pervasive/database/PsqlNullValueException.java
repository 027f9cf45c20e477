package pervasive.database;

/** A typed getter called on a column that holds null. */
public class PsqlNullValueException extends RuntimeException
{
  public PsqlNullValueException(String message)
  {
    // Unchecked; test isNull first, as Example does for the Note column.
    super(message);
  }
}
