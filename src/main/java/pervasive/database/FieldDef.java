package pervasive.database;

/** A field of a record: its data type, length and offset. XCursor terms and extractions use it. */
public class FieldDef
{
  int m_recordOffset;  // Offset in the record
  int m_type;          // Data type code
  int m_length;        // Length in bytes

  public FieldDef(int offset, int type, int length)
  {
    // ColumnDef keeps this as the record offset even when its buffer offset differs.
    m_recordOffset = offset;
    m_type = type;
    m_length = length;
  }
}
