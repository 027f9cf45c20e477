package pervasive.database;

import java.util.Hashtable;
import java.util.Vector;

/** The columns of a buffer: a row, a table's record or an index key. */
public class BufferMetaData
{
  Table m_table;
  int m_highoffs = 0;                       // Length of the buffer
  Vector m_vcol = new Vector();             // Columns in buffer order
  Hashtable m_hcol = new Hashtable();       // Columns by name

  BufferMetaData(Table table)
  {
    m_table = table;
  }

  public ColumnDef getColumnDef(int index)
  {
    // An index out of range throws ArrayIndexOutOfBoundsException from the Vector.
    return (ColumnDef) m_vcol.elementAt(index);
  }

  public ColumnDef getColumnDef(String name)
  {
    // Lookup is case-sensitive, and an unknown name throws instead of returning null.
    ColumnDef col = (ColumnDef) m_hcol.get(name);
    if (col == null)
      throw new IllegalArgumentException(MessageCatalog.getIllegalArgumentMsg(this, "getColumnDef", "name", name));
    return col;
  }

  public int getColumnCount()
  {
    return m_vcol.size();
  }
}
