package pervasive.database;

import java.io.IOException;

/** An input or output error while data moves between the library and the engine. */
public class PsqlIOException extends PsqlException
{
  public PsqlIOException(String message)
  {
    super(message);
  }

  public PsqlIOException(IOException cause)
  {
    // Copies the message and keeps the IOException as the cause, with its stack trace.
    super(cause.getMessage());
    initCause(cause);
  }
}
