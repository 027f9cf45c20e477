package pervasive.database;

/** An object that is closed, or a row that cannot be used for the call. */
public class PsqlInvalidObjectException extends RuntimeException
{
  public PsqlInvalidObjectException(String message)
  {
    // Unchecked; Database.checkOpen throws it for calls after close.
    super(message);
  }
}
