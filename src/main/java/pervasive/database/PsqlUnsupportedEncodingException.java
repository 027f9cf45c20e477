package pervasive.database;

/** A charset name that this Java runtime does not support. */
public class PsqlUnsupportedEncodingException extends PsqlException
{
  /**
   * The message holds the name as given; a null name shows as "null".
   */
  public PsqlUnsupportedEncodingException(String charsetName)
  {
    super("Unsupported charset: " + charsetName);
  }
}
