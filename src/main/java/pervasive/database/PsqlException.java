package pervasive.database;

/** Base of the checked exceptions that the library throws. */
public class PsqlException extends Exception
{
  public PsqlException(String message)
  {
    // Checked; engine, URI, end-of-file and I/O failures all derive from it.
    super(message);
  }
}
