package pervasive.database;

import java.util.Vector;

/** Where a program starts: Driver.establishSession() opens a Session with the engine. */
public final class Driver
{
  private static final Driver s_driver = new Driver();
  private Vector m_sessions = new Vector();

  private Driver()
  {
  }

  /** @return a new Session */
  public static Session establishSession()
  {
    Session session = new Session(s_driver);
    // Locks the same monitor as the synchronized childClosed, so adds and removes never
    // interleave.
    synchronized (s_driver)
    {
      s_driver.m_sessions.addElement(session);
    }
    return session;
  }

  synchronized void childClosed(Session session)
  {
    m_sessions.removeElement(session);
  }
}
