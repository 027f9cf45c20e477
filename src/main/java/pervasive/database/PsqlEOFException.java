package pervasive.database;

/** No further row in the direction read. */
public class PsqlEOFException extends PsqlException
{
  public PsqlEOFException()
  {
    // A PsqlException, so a catch of PsqlException also ends read loops.
    super("End of file");
  }
}
