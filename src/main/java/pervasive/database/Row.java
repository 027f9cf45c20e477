package pervasive.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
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

  /** Gives a BLOB column new data, read from the stream when the row is inserted or updated. */
  public void setBLOB(String column, InputStream data)
  {
    setBLOBData(column, data, false);
  }

  /** Gives a BLOB column a serialized object as its new data. */
  public void setBLOB(String column, Serializable object)
  {
    setBLOBData(column, object, true);
  }

  private void setBLOBData(String column, Object data, boolean serializable)
  {
    // Column numbers count the columns this row holds. With selected columns, that is the order
    // they were added, not the table's order.
    int col = m_parent.m_vcol.indexOf(m_parent.getColumnDef(column));
    // The BLOBInfo for a column is created once from the stored header and then reused, so later
    // header writes do not change it.
    BLOBInfo info = getBLOBInfo(col);
    // Writing the current header back unchanged only clears the null state. The offset and length
    // stay those of the stored data.
    setLong(col, getBLOBOffsetAndLength(col));   // The column is no longer null
    info.setData(data, serializable);
  }

  /** @return the bytes of a stored BLOB column, or null when the column is null */
  public byte[] getBLOBBytes(String column) throws PsqlException
  {
    int col = m_parent.m_vcol.indexOf(m_parent.getColumnDef(column));
    if (isNull(col))
      return null;
    // The header packs the offset in the low 32 bits and the length in the high 32. For example,
    // 0x000009C4_0000002A is offset 42, length 2500.
    long header = getBLOBOffsetAndLength(col);
    int offset = (int) header;
    int length = (int) (header >>> 32);
    // A non-null column of length 0 gives an empty array, never null.
    ByteArrayOutputStream out = new ByteArrayOutputStream(length);
    // Reads in chunks of at most 1024 bytes at the row's record address. 2500 bytes take 1024,
    // 1024 and 452.
    for (int done = 0; done < length; done += 1024)
      out.write(m_rowset.getCursor().getChunk(m_position, offset + done, Math.min(1024, length - done)), 0,
                Math.min(1024, length - done));
    return out.toByteArray();
  }

  /** @return the object that a stored BLOB column holds, or null when the column is null */
  public Object getBLOBObject(String column) throws PsqlException
  {
    byte[] bytes = getBLOBBytes(column);
    if (bytes == null)
      return null;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)))
    {
      return in.readObject();
    }
    catch (IOException e)
    {
      throw new PsqlIOException(e);
    }
    catch (ClassNotFoundException e)
    {
      // Only the message of the ClassNotFoundException is passed on, not the exception itself.
      throw new PsqlIOException(e.getMessage());
    }
  }

  /**
   * Creates the column's BLOBInfo on first request from the header in the row buffer, then returns
   * that same instance.
   */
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
    // The mask stops a negative offset from sign-extending into the length bits. Without it,
    // offset -1 would turn the high word to all ones.
    m_buf.writeLong(((long) length << 32) | (offset & 0xFFFFFFFFL),
                    m_parent.getColumnDef(column).m_rowsetOffset);
  }

  long getBLOBOffsetAndLength(int column)
  {
    return m_buf.readLong(m_parent.getColumnDef(column).m_rowsetOffset);
  }
}
