package pervasive.database;

import java.util.Vector;

/** How a RowSet reads: its access path, direction, locks, and the columns its rows hold. */
public class RowSetMetaData extends BufferMetaData implements Consts
{
  private RowSet m_rowset;
  private XCursor m_cursor;
  private boolean m_readOnly;
  int m_access = 0;          // Index number, 999 = physical order
  int m_direction = 1;       // 1 forward, -1 backward
  int m_lockmode = 0;        // Lock bias added to gets
  boolean fullrow = true;    // Rows hold every column of the table
  private int m_count = 1;   // Rows fetched per call

  /**
   * Rows start out holding every column; addAllColumns also drops any cursor fields.
   */
  RowSetMetaData(RowSet rowset, boolean readOnly, XCursor cursor)
  {
    super(rowset.getTable());
    m_rowset = rowset;
    m_readOnly = readOnly;
    m_cursor = cursor;
    addAllColumns();
  }

  int getCountForRetrieval()
  {
    return m_count;
  }

  /**
   * Reads in the order of an index, or in physical order with 999.
   * @throws PsqlException if the table has no index with that number
   */
  public void setAccessPath(int index) throws PsqlException
  {
    try
    {
      // 999 is accepted without a check. m_access changes only after the cursor accepts the index,
      // so a refused number keeps the previous path.
      if (index != 999)
        m_rowset.changeAccessPath(index);
    }
    catch (IllegalArgumentException | IndexOutOfBoundsException e)
    {
      throw new PsqlException(MessageCatalog.getIllegalArgumentMsg(this, "setAccessPath", "index",
                                                                   Integer.toString(index)));
    }
    m_access = index;
  }

  /** Reads forward (1) or backward (-1); RowSet.reset starts over from that end. */
  public void setDirection(int direction)
  {
    // Values other than 1 and -1 are stored unchecked.
    m_direction = direction;
  }

  /** Sets how many rows each engine call fetches. */
  public void setCountForRetrieval(int count)
  {
    // Stored unchecked; getCountForRetrieval hands it on.
    m_count = count;
  }

  /**
   * Adds a column to the rows: the first call leaves rows that hold only the columns added, one
   * after another in the row buffer, a nullable one after its null indicator.
   */
  public void addColumn(String name)
  {
    ColumnDef c = m_table.getTableMetaData().getColumnDef(name);
    // The first call after full rows discards the whole column list and the cursor fields. Later
    // calls append.
    if (fullrow)
    {
      m_vcol = new Vector();
      m_hcol.clear();
      m_highoffs = 0;
      fullrow = false;
      m_cursor.dropAllFields();
    }
    // A nullable column's indicator byte comes just before its data, both in the record and in the
    // row buffer.
    int indicator = c.isNullable() ? 1 : 0;
    // The column is copied so the table's ColumnDef keeps its own m_rowsetOffset.
    ColumnDef copy = new ColumnDef(c.m_name, c.m_recordOffset, c.m_type, c.m_length, c.m_dec,
                                   c.isNullable(), c.isBinary());
    // For Note (nullable, length 10, record offset 60) then ID (length 4, offset 0): Note's data
    // sits at 1 and ID at 11, m_highoffs ends at 15, and the cursor fields are (59, 11) and (0,
    // 4).
    copy.m_rowsetOffset = m_highoffs + indicator;
    m_highoffs += indicator + c.m_length;
    m_vcol.addElement(copy);
    m_hcol.put(copy.m_name, copy);
    // The field starts one byte early and is one byte longer, so the indicator is fetched with the
    // data.
    m_cursor.addField(new FieldDef(c.m_recordOffset - indicator, c.m_type, c.m_length + indicator));
  }

  /**
   * Filters rows by a column compared (Consts relation codes, + 128 to ignore case) with a
   * constant; addAndTerm and addOrTerm join further comparisons, from left to right.
   */
  public void addFirstTerm(String column, int relation, String constant)
  {
    // Terms take the table's column definitions, with their record offsets. The column need not be
    // one of those added.
    m_cursor.addFirstTerm(tableColumn(column), (byte) relation, constant);
  }

  /** Filters rows by a column compared with another column of the table (getColumnDef). */
  public void addFirstTerm(String column, int relation, ColumnDef other)
  {
    m_cursor.addFirstTerm(tableColumn(column), (byte) relation, other);
  }

  public void addAndTerm(String column, int relation, String constant)
  {
    m_cursor.addAndTerm(tableColumn(column), (byte) relation, constant);
  }

  public void addAndTerm(String column, int relation, ColumnDef other)
  {
    m_cursor.addAndTerm(tableColumn(column), (byte) relation, other);
  }

  public void addOrTerm(String column, int relation, String constant)
  {
    m_cursor.addOrTerm(tableColumn(column), (byte) relation, constant);
  }

  public void addOrTerm(String column, int relation, ColumnDef other)
  {
    m_cursor.addOrTerm(tableColumn(column), (byte) relation, other);
  }

  private ColumnDef tableColumn(String name)
  {
    return m_table.getTableMetaData().getColumnDef(name);
  }

  /** Rows hold every column of the table again, each at its offset in the record. */
  public void addAllColumns()
  {
    TableMetaData tmeta = m_table.getTableMetaData();
    m_vcol = new Vector();
    m_hcol.clear();
    for (int i = 0; i < tmeta.getColumnCount(); i++)
    {
      ColumnDef c = tmeta.getColumnDef(i);
      ColumnDef copy = new ColumnDef(c.m_name, c.m_recordOffset, c.m_type, c.m_length, c.m_dec,
                                     c.isNullable(), c.isBinary());
      m_vcol.addElement(copy);
      m_hcol.put(copy.m_name, copy);
    }
    // Full rows are as long as the table's rows.
    m_highoffs = tmeta.m_highoffs;
    fullrow = true;
    m_cursor.dropAllFields();
  }

  /** @return the numbers of the BLOB columns (type 21), or null when there are none */
  int[] getBLOBColumns()
  {
    // Counts first so the array has the exact size. Callers must handle null as well as columns.
    int count = 0;
    for (int i = 0; i < getColumnCount(); i++)
      if (getColumnDef(i).m_type == 21)
        count++;
    if (count == 0)
      return null;
    int[] list = new int[count];
    count = 0;
    for (int i = 0; i < getColumnCount(); i++)
      if (getColumnDef(i).m_type == 21)
        list[count++] = i;
    return list;
  }
}
