package pervasive.database;

/** A named column of a table, and where it lies in a buffer. */
public class ColumnDef extends FieldDef
{
  String m_name;
  int m_rowsetOffset;   // Offset in the buffer that holds the column
  int m_dec;            // Decimal places, or the bit mask of a bit column
  private boolean m_nullable;
  private boolean m_binary;

  ColumnDef(String name, int offset, int type, int size, int dec, boolean nullable, boolean binary)
  {
    super(offset, type, size);
    m_name = name;
    // Starts equal to the record offset; IndexMetaData.addOrig replaces it with the key offset.
    m_rowsetOffset = offset;
    m_dec = dec;
    m_nullable = nullable;
    m_binary = binary;
  }

  /** @return the offset of the column in the record */
  public int getOffset()
  {
    // The record offset, not the buffer offset kept in m_rowsetOffset.
    return m_recordOffset;
  }

  /**
   * Same value as getDefLength; both return m_length.
   */
  public int getLength()
  {
    return m_length;
  }

  /** @return the length the dictionary defines for the column */
  public int getDefLength()
  {
    return m_length;
  }

  public String getColumnName()
  {
    return m_name;
  }

  public int getType()
  {
    return m_type;
  }

  public boolean isNullable()
  {
    return m_nullable;
  }

  public boolean isBinary()
  {
    return m_binary;
  }
}
