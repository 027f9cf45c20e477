package pervasive.database;

/** The segments of an index, one after another in key order as the key buffer holds them. */
public class IndexMetaData extends BufferMetaData
{
  private String m_name;

  IndexMetaData(Table table, IndexDef firstSegment, boolean original, String indexName)
  {
    super(table);
    m_name = indexName;
    addOrig(firstSegment);
  }

  /** Adds the next segment at the end of the key. */
  void addOrig(IndexDef segment)
  {
    // Example: a nullable 4-byte segment sits at 1 and ends at 5; a 2-byte segment after it sits
    // at 5.
    if (segment.isNullable())
      m_highoffs++;                 // Null indicator before the value
    segment.m_rowsetOffset = m_highoffs;
    m_highoffs += segment.m_length;
    m_vcol.addElement(segment);
    if (segment.getColumnName() != null)
      m_hcol.put(segment.getColumnName(), segment);
  }
}
