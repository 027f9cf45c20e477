package pervasive.database;

import java.util.Hashtable;

/** One row of a RowSet: a record, or the columns of it that the RowSet selects. */
public class Row extends Buffer
{
  private RowSet m_rowset;
  boolean m_fullRow;   // Holds every column of the table
  int m_position;      // Address of the record, 0 when none
  short m_usage;       // Usage count of the record when it was read
  private Hashtable m_blobs = new Hashtable();   // Column number to BLOBInfo

  Row(RowSet rowset, BufferMetaData meta, IOBuffer buf, int position, boolean fullRow, short usage,
      String charsetName)
  {
    super(meta, buf, charsetName);
    m_rowset = rowset;
    m_position = position;
    m_fullRow = fullRow;
    m_usage = usage;
  }

  /** @return the address of the row's record */
  public int getRowPosition()
  {
    return m_position;
  }

  BLOBInfo getBLOBInfo(int column)
  {
    Integer key = Integer.valueOf(column);
    BLOBInfo info = (BLOBInfo) m_blobs.get(key);
    if (info == null)
    {
      long header = getBLOBOffsetAndLength(column);
      info = new BLOBInfo((int) header, (int) (header >>> 32));
      m_blobs.put(key, info);
    }
    return info;
  }

  /** @return the BLOBInfo of every BLOB column of the row, by column number */
  Hashtable getBLOBTable()
  {
    int[] columns = ((RowSetMetaData) m_parent).getBLOBColumns();
    for (int i = 0; columns != null && i < columns.length; i++)
      getBLOBInfo(columns[i]);
    return m_blobs;
  }

  /** Writes the 8-byte header of a BLOB column: offset in the low 4 bytes, length in the high 4. */
  void setBLOBOffsetAndLength(int column, int offset, int length)
  {
    m_buf.writeLong(((long) length << 32) | (offset & 0xFFFFFFFFL),
                    m_parent.getColumnDef(column).m_rowsetOffset);
  }

  long getBLOBOffsetAndLength(int column)
  {
    return m_buf.readLong(m_parent.getColumnDef(column).m_rowsetOffset);
  }
}
