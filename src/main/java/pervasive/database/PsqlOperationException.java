package pervasive.database;

/** An engine operation that answered a nonzero status. */
public class PsqlOperationException extends PsqlException
{
  private final int m_status;

  public PsqlOperationException(int operation, int status)
  {
    this(operation, status, "Operation " + operation + " failed with status " + status);
  }

  public PsqlOperationException(int operation, int status, String message)
  {
    super(message);
    // Only the status is kept; the operation number survives only in the default message.
    m_status = status;
  }

  /** @return the engine status */
  public int getErrorCode()
  {
    return m_status;
  }
}
