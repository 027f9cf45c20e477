package pervasive.database;

import java.util.Vector;

/**
* This class represents a communication session between your local computer and a computer on which a Pervasive.SQL
relational database management engine is running. You must create an instance
of this class before you can create a Database object.
*/

public final class Session implements Consts
{
  /**
   * This counter is a short and wraps after 0x7FFF. A negative value then makes the high and low
   * bytes taken from it no longer line up with a plain split of the number.
   */
  private static short m_taskID = (short) 0x0100; /* Next task ID handed out to a session */
  private Driver m_parent;           // Driver object
  int m_transtype;
  int m_translevel = 0;
  int m_impliedLock = 0;
  Vector m_databases = new Vector(); // Vector of databases we use
  private boolean m_objClosed = false;
  private IBTRV m_btrv = null;
  private SCursor m_cursor = null;
  /**
   * Each session gets its own copy of this array, so each session keeps its own task ID in the
   * last two bytes.
   */
  private byte[] m_clientID = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'J', 'C', 0, 0};

/**
* Constructs a Session object and gives it its own client ID, built from a
  task ID that is unique within this process.
  @param parent The Driver object that created this session
  @see Driver
**/
  Session (Driver parent)
  {
    m_parent = parent;
    // The lock is on the class because every session shares m_taskID, so two sessions built at the
    // same time never get the same task ID.
    synchronized (Session.class)
    {
      // Bytes 14 and 15 of the client ID carry the task ID, high byte first; for example task
      // 0x0102 gives 0x01 and 0x02. Bytes 12 and 13 keep 'J' and 'C'.
      m_clientID [14] = (byte) (m_taskID / 256);
      m_clientID [15] = (byte) (m_taskID % 256);
      m_taskID++;
    }
  }

/**
* Retrieves a list of names of all the databases configured on the host ip.
  @param host Host IP number
  @return Array string containing a list of names of databases configured on the host
  @exception PsqlException Thrown if an error occurs getting the database names.
  @see Database */
  public String[] getDatabaseNames(String host) throws PsqlException
	{
		// The native interface is created lazily. Before the first call here or to
		// connectToDatabase, m_btrv is null.
		if (m_cursor == null)
			createInternalCursor();
		return m_btrv.getDatabaseNames(host);
	}

/**
* Creates a Database object for the default "btrv:" URI.
*/

	public Database connectToDatabase()	throws PsqlException
  {
    return connectToDatabase("btrv:");
  }

/**
* Creates a Database object, which opens communications channel to the databases specified
  @param dbHost Contains the host IP address of the database host
  @param dbName Contains the DatabaseName object name
  @param userName Contains the user name of a user with read permissions
  @param password The password for the specified user account.
  @return Database object representing the name of a database to which the communication session is connected
  @exception PsqlException Thrown on error during connection to database
  @see Database
*/
  public Database connectToDatabase(String dbHost, String dbName, String userName, String password)
      throws PsqlException
  {
    return connectToDatabase(
        new DBURI(userName,
		          dbHost,
		          dbName,
		          password,
		          null, null, null, null).toString());
  }

/**
* Creates a Database object, which opens communications channel to the database
corresponding to the specified URI.
*/

  public Database connectToDatabase(String uri)
  	throws PsqlException
  {
    // A closed session refuses new connections because close has already told the driver that the
    // session is gone.
    if (m_objClosed)
      throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
    
    if (m_cursor == null)
      createInternalCursor();
        
    Database newDatabase = new Database(this, uri);
    // Every database opened here takes part in the session-wide transaction calls and is closed by
    // close().
    m_databases.addElement(newDatabase);
    return newDatabase;
  }

/**
* Initiates a new transaction on every connected database using the specified
lock type. Transactions can bracket multiple read or write operations.
* @param transType Number identifying the transaction type.
  @exception PsqlException Thrown if server does not support transactions, or if any other error occurs. */
  public void startTransaction(int transType) throws PsqlException
  {
    startTransaction(transType, 0);
  }

/**
* Does the same thing that startTransaction(transType) does, but adds the given
implied lock value to the transaction type.
* @param transType Number identifying the transaction type.
  @param impliedLock Value added to the transaction type.
  @exception PsqlException Thrown if server does not support transactions, or if any other error occurs. */
  public void startTransaction(int transType, int impliedLock) throws PsqlException
  {
    if (m_objClosed)
        throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));

    int cnt = m_databases.size();
    Database db;
    for (int i = 0; i < cnt; i++)
    {
      db = (Database) m_databases.elementAt(i);
      try
      {
        db.beginTransaction(transType + impliedLock);
      }
      catch (PsqlException e)
      {
        // Status 37 on a database after the first one is skipped and treated as an already active
        // transaction. On the first database it is rethrown like any other error.
        if (e instanceof PsqlOperationException && (((PsqlOperationException) e).getErrorCode() == 37))
        {
          if (i > 0)
          {// A transaction is already active here, go on with the next database
            continue;
          }
        }
        // Only databases before index i are rolled back; the one that failed has no transaction
        // started by this call. Errors during rollback are dropped so that the original exception
        // is the one thrown.
        for (int j = 0; j < i; j++) // Roll back the transactions started so far
        {
          try
          {
            db = (Database) m_databases.elementAt(j);
            db.abortTransaction();
          }
          catch (PsqlOperationException e1)
          {
          }
        }
        throw e;
      }
    }
  }


/**
* Ends the current transaction and restores any changes made within the transaction to the state they were in before the transaction was started.
*/

  public void abortTransaction()
    throws PsqlException
  {
    abortTransaction(1);
  }

/**
* Ends the current transaction on every connected database and restores any
changes made within the transaction to the state they were in before the
transaction was started. The tc argument is currently not used.
*/

  public void abortTransaction(int tc)
    throws PsqlException
  {
    if (m_objClosed)
        throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
    PsqlException rex = null;
    int cnt = m_databases.size();
    Database db;
    for (int i=0; i < cnt; i++)
    {
      db = (Database) m_databases.elementAt(i);
      try
      {
        db.abortTransaction();
      }
      catch (PsqlException e)
      {
        if (e instanceof PsqlOperationException)
        {
          // Status 39 is ignored on every database except the first. Any other failure is
          // remembered, the loop goes on aborting the rest, and only the last such failure is
          // thrown.
          if ((((PsqlOperationException) e).getErrorCode() == 39) && (i > 0))
              continue;   // Continue aborting transactions
        }
        rex = e;
      }
    }
    if (rex != null)
      throw rex;
  }


/**
* Ends the current transaction and makes any corresponding changes made within
the transaction permanent.
*/

  public void commitTransaction()
    throws PsqlException
  {
    commitTransaction(1);
  }

/**
* Ends the current transaction on every connected database and makes the
changes permanent. If a commit fails, the transactions on the remaining
databases are aborted. The tc argument is currently not used.
*/

  public void commitTransaction(int tc)
    throws PsqlException
  {
    if (m_objClosed)
        throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
    int cnt = m_databases.size();
    Database db;
    for (int i=0; i < cnt; i++)
    {
      db = (Database) m_databases.elementAt(i);
      try
      {
        db.endTransaction();
      }
      catch (PsqlException e)
      {
        if (e instanceof PsqlOperationException)
        {
          // Status 39 is skipped the same way as in abortTransaction, except on the first
          // database.
          if ((((PsqlOperationException) e).getErrorCode() == 39) && (i > 0))
            continue;   // No transaction active on this database
        }
        // Databases before i are already committed and stay committed. Only the ones after the
        // failed one are aborted, and then the commit error is rethrown.
        i++;            // Current one failed, abort from the next one on
        for (; i < cnt; i++)
        {
          try {
            db= (Database) m_databases.elementAt(i);
            db.abortTransaction();
          } catch(PsqlOperationException pe) {}   // best effort
        }
        throw e;
      }
    }
  }

/**
* Closes a Session object along with all associated Database objects.
<br><br>Note that closing the object will not commit a transaction if one is active.
*/

  public void close()
  {
    if (m_objClosed)
      return;
    try
    {   /* abort any pending transaction */
      // Closing never commits. An abort error here is swallowed so that the databases still get
      // closed.
      abortTransaction(-1);
    }
    catch (PsqlException e)
    {
    } /* ignore error here */

    // Close all databases and their tables
    for (int i = m_databases.size() - 1;i >=0; i--)
    {
      ((Database) m_databases.lastElement()).close();
    }
    try
    {
      if (m_cursor != null)
      {
        // The reset is sent through the internal cursor before the native interface is closed, and
        // only if that cursor was ever created.
        m_cursor.BTRV(28, 0);   // Reset
        m_btrv.close();
      }
    }
    catch(PsqlException e) {} //ignore
    // The driver is told first; the session is marked closed after that, so a repeated close()
    // does nothing.
    m_parent.childClosed(this);
    m_objClosed = true;
  }

  void childClosed(Database database)
  {
    m_databases.removeElement(database);
  }

  /**
   * The array is returned as is, not copied, so a caller that writes to it changes this session's
   * ID.
   */
  byte[] getClientID()
  {
    return m_clientID;
  }
  
  private void createInternalCursor()
  	throws PsqlException
  {
      m_btrv = new JNIBTRV();
      // Both the cursor and m_btrv are set here. The null checks on m_cursor are what guard m_btrv
      // as well.
      m_cursor = new SCursor(this, m_btrv, 100, 0xff, "US-ASCII");
  }
}
