/*
 * Implements IBTRV over the engine and its registry. invoke forwards one operation and then
 * fetches the current record's address, and getTableDDFInfo reads a table's column and index
 * definitions from the database's three dictionary files. Those files are opened on the first
 * getTableDDFInfo call; their position blocks are kept in m_ddfBlocks and reused until close
 * releases them. The data path comes from the registry in the two-argument constructor, and
 * without it dictionary reads fail.
 */
package pervasive.database;

import enginestandin.Engine;
import enginestandin.Registry;
import java.io.File;
import java.util.Vector;

/** The bridge to the engine: operation calls, the database registry, and the dictionary. */
class JNIBTRV implements IBTRV
{
  /**
   * Every open, step and close on the dictionary files passes this one client ID.
   */
  private static final byte[] DICTIONARY_CLIENT_ID = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'J', 'D', 0, 0};
  private String m_dbName;
  private String m_dataPath;
  private byte[][] m_ddfBlocks;   // Position blocks of FILE.DDF, FIELD.DDF, INDEX.DDF once open

  JNIBTRV()
  {
  }

  /** A bridge for one database of a host: it reads that database's dictionary. */
  JNIBTRV(String host, String dbName)
  {
    m_dbName = dbName;
    if (dbName != null)
      m_dataPath = Registry.databaseDirectory(host, dbName);
  }

  /** @return the directory of the database's files, or null */
  String getDataPath()
  {
    return m_dataPath;
  }

  public int invoke(short operation, byte[] posBlock, IOBuffer data, int sendLength, IOBuffer key,
                    short keyNumber, int recvLength, short keyLength, byte[] clientID, OpResult result)
  {
    // The engine gets one length array holding the larger of the send and receive sizes, and it
    // writes back the number of bytes it returned.
    int[] length = {Math.max(sendLength, recvLength)};
    int status = Engine.call(operation, posBlock, data.getBufferData(), length, key.getBufferData(),
                             keyLength, keyNumber, clientID);
    result.recDataLength = length[0];
    // After status 0 or 22 a second call with a 4-byte buffer asks for the address; if that call
    // fails, result.position keeps whatever it held before.
    if (status == 0 || status == 22)
    {
      byte[] address = new byte[4];
      int[] addressLength = {4};
      if (Engine.call(22, posBlock, address, addressLength, new byte[1], 0, 0, clientID) == 0)
        result.position = new LittleEndianIOBuffer(address, "US-ASCII").readInteger(0);
    }
    return status;
  }

  public IOBuffer createIOBuffer(int size, String charsetName)
  {
    return new LittleEndianIOBuffer(size, charsetName);
  }

  public String[] getDatabaseNames(String host)
  {
    return Registry.databaseNames(host);
  }

  /** Reads the table's entries in FILE.DDF, FIELD.DDF and INDEX.DDF. */
  public TableDDFInfo getTableDDFInfo(String tableName) throws PsqlException
  {
    if (m_dataPath == null)
      throw new PsqlException(MessageCatalog.getInvalidDataPathMsg(String.valueOf(m_dbName)));
    // The files are opened once, and later calls reuse the position blocks.
    if (m_ddfBlocks == null)
    {
      String[] names = {"FILE.DDF", "FIELD.DDF", "INDEX.DDF"};
      byte[][] blocks = new byte[3][128];
      for (int i = 0; i < 3; i++)
      {
        // Paths go to the engine null-terminated, encoded in the platform's default charset by
        // getBytes().
        byte[] path = (m_dataPath + File.separator + names[i] + "\0").getBytes();
        int status = Engine.call(0, blocks[i], new byte[25], new int[] {25}, path, path.length, 0,
                                 DICTIONARY_CLIENT_ID);
        if (status != 0)
          throw new PsqlOperationException(0, status, MessageCatalog.getTableOpenMsg(names[i], null));
      }
      m_ddfBlocks = blocks;
    }
    TableDDFInfo info = new TableDDFInfo();
    int fileId = -1;
    // FILE.DDF records are 97 bytes: file id at 0, a 20-byte name at 2, a 64-byte path at 22 and a
    // flags byte at 86. Names are compared trimmed and without regard to case, and if several
    // match, the last one read wins.
    for (IOBuffer rec : readAll(m_ddfBlocks[0], 97))
    {
      if (rec.readString(2, 20).trim().equalsIgnoreCase(tableName))
      {
        fileId = rec.readShort(0);
        info.name = rec.readString(2, 20).trim();
        info.dataPath = rec.readString(22, 64).trim();
        info.flags = rec.readByte(86) & 0xFF;
      }
    }
    // A table with no matching entry ends the lookup with an operation exception.
    if (fileId < 0)
      throw new PsqlOperationException(0, 12, MessageCatalog.getTableOpenMsg(tableName, null));
    Vector columns = new Vector();
    Vector fieldIds = new Vector();
    Vector fieldNames = new Vector();
    Vector indexNames = new Vector();
    // FIELD.DDF records are 32 bytes, tied to a table by the file id at offset 2.
    for (IOBuffer rec : readAll(m_ddfBlocks[1], 32))
    {
      if (rec.readShort(2) != fileId)
        continue;
      String name = rec.readString(4, 20).trim();
      int type = rec.readByte(24) & 0xFF;
      // A type of 255 marks an index name, stored at the index number read from offset 25; setSize
      // grows the list first, so index 2 seen before any other leaves slots 0 and 1 null.
      if (type == 255)
      {
        indexNames.setSize(Math.max(indexNames.size(), rec.readShort(25) + 1));
        indexNames.setElementAt(name, rec.readShort(25));
        continue;
      }
      // Column entries keep the field id beside the name so that INDEX.DDF segments, which refer
      // to fields by id, can be named.
      TableDDFInfo.ColumnDDFInfo col = info.new ColumnDDFInfo();
      col.name = name;
      col.type = type;
      col.offset = rec.readShort(25);
      col.size = rec.readShort(27);
      col.decimal = rec.readByte(29);
      col.flags = rec.readShort(30);
      columns.addElement(col);
      fieldIds.addElement(Integer.valueOf(rec.readShort(0)));
      fieldNames.addElement(name);
    }
    info.columnInfo = (TableDDFInfo.ColumnDDFInfo[]) columns.toArray(new TableDDFInfo.ColumnDDFInfo[0]);
    Vector indexes = new Vector();
    // INDEX.DDF records are 10 bytes: file id, field id, index number, segment number and flags,
    // each a short.
    for (IOBuffer rec : readAll(m_ddfBlocks[2], 10))
    {
      if (rec.readShort(0) != fileId)
        continue;
      TableDDFInfo.IndexDDFInfo ind = info.new IndexDDFInfo();
      int field = fieldIds.indexOf(Integer.valueOf(rec.readShort(2)));
      // A field id with no column entry leaves the segment's column name null.
      ind.columnName = (field < 0) ? null : (String) fieldNames.elementAt(field);
      ind.index = rec.readShort(4);
      ind.segment = rec.readShort(6);
      ind.flags = rec.readShort(8);
      // An index with no name entry gets a null name.
      ind.name = (ind.index < indexNames.size()) ? (String) indexNames.elementAt(ind.index) : null;
      indexes.addElement(ind);
    }
    info.indexInfo = (TableDDFInfo.IndexDDFInfo[]) indexes.toArray(new TableDDFInfo.IndexDDFInfo[0]);
    return info;
  }

  /** Steps through every record of a dictionary file in physical order. */
  private Vector<IOBuffer> readAll(byte[] posBlock, int recordLength)
  {
    Vector<IOBuffer> records = new Vector<IOBuffer>();
    byte[] data = new byte[recordLength];
    int op = 33;    // Step first
    // The loop stops at the first nonzero status, whatever it is.
    while (Engine.call(op, posBlock, data, new int[] {recordLength}, new byte[1], 0, 0, DICTIONARY_CLIENT_ID) == 0)
    {
      // Every step fills the same array, so each record is stored as a clone; without it, all
      // entries would show the last record read.
      records.addElement(new LittleEndianIOBuffer(data.clone(), "US-ASCII"));
      op = 24;      // Step next
    }
    return records;
  }

  /** Closes the dictionary files. */
  public void close()
  {
    // The statuses of the close calls are ignored, and dropping the blocks makes a later
    // getTableDDFInfo open the files again.
    if (m_ddfBlocks != null)
    {
      for (byte[] block : m_ddfBlocks)
        Engine.call(1, block, new byte[1], new int[] {0}, new byte[1], 0, 0, DICTIONARY_CLIENT_ID);
      m_ddfBlocks = null;
    }
  }
}
