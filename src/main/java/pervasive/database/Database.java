package pervasive.database;

import java.io.File;
import java.util.Vector;

/** A database that a Session is connected to: it opens Tables and makes cursors. */
public class Database
{
  private Session m_parent;
  private DBURI m_uri;
  private IBTRV m_btrv;
  String m_dataPath;                      // Directory of the database's files
  private String m_charsetName = "US-ASCII";
  private Vector m_tables = new Vector();
  private Vector m_cursors = new Vector();
  private SCursor m_cursor;               // Cursor for transactions
  private boolean m_objClosed = false;

  Database(Session parent, String uri) throws PsqlException
  {
    m_parent = parent;
    m_uri = new DBURI(uri);
    JNIBTRV btrv = new JNIBTRV(m_uri.getHost(), m_uri.getDBName());
    m_dataPath = btrv.getDataPath();
    // A URI without a database name may have no data path; one with a name must have one.
    if (m_uri.getDBName() != null && m_dataPath == null)
      throw new PsqlException(MessageCatalog.getInvalidDataPathMsg(m_uri.getDBName()));
    m_btrv = btrv;
    // Needs m_btrv set first, because the transaction cursor is made through it.
    m_cursor = createSCursor(1);
  }

  public Session getSession()
  {
    return m_parent;
  }

  public DBURI getDatabaseURI()
  {
    return m_uri;
  }

  /** Opens a table of the database by its dictionary name. */
  public Table getTable(String tableName) throws PsqlException
  {
    return getTable(tableName, null);
  }

  /** Opens a table of the database whose data file has an owner name. */
  public Table getTable(String tableName, String owner) throws PsqlException
  {
    checkOpen();
    Table table = new Table(this, tableName, owner, new String[] {m_dataPath + File.separator},
                            m_charsetName, m_btrv);
    m_tables.addElement(table);
    return table;
  }

  /** @return a cursor on which the caller sends operations itself */
  public SCursor createSCursor(int dataSize)
  {
    checkOpen();
    SCursor cursor = new SCursor(this, m_btrv, dataSize, m_charsetName);
    m_cursors.addElement(cursor);
    return cursor;
  }

  /** @return a cursor with the extended operations */
  public XCursor createXCursor(int dataSize, int keySize)
  {
    checkOpen();
    XCursor cursor = new XCursor(this, m_btrv, dataSize, keySize, m_charsetName);
    m_cursors.addElement(cursor);
    return cursor;
  }

  void childClosed(SCursor cursor)
  {
    m_cursors.removeElement(cursor);
  }

  void beginTransaction(int type) throws PsqlException
  {
    // The type is added to the operation code, so CONCURRENT_TRANSACTION gives 19 + 1000 = 1019.
    transaction(19, type);
  }

  void endTransaction() throws PsqlException
  {
    transaction(20, 0);
  }

  void abortTransaction() throws PsqlException
  {
    transaction(21, 0);
  }

  private void transaction(int op, int bias) throws PsqlException
  {
    checkOpen();
    int status = m_cursor.BTRV(op + bias);
    if (status != 0)
      throw new PsqlOperationException(op, status);
  }

  /** Closes the database's tables, row sets and cursors. */
  public void close()
  {
    if (m_objClosed)
      return;
    // Walks from the end so that entries removed through childClosed during the loop do not shift
    // those still to close.
    for (int i = m_tables.size() - 1; i >= 0; i--)
      ((Table) m_tables.elementAt(i)).close();
    m_tables.removeAllElements();
    for (int i = m_cursors.size() - 1; i >= 0; i--)
      ((SCursor) m_cursors.elementAt(i)).close();
    // The engine link is closed only after every table and cursor that uses it.
    m_btrv.close();
    m_parent.childClosed(this);
    // Set last; a second close returns at once, and checkOpen rejects any later call.
    m_objClosed = true;
  }

  private void checkOpen()
  {
    if (m_objClosed)
      throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
  }
}
