package pervasive.database;

/** One segment of an index: the column it covers and the engine's flags for it. */
public class IndexDef extends ColumnDef
{
  int m_indexFlags;      // Key flags from the file's statistics
  int m_indexInfoFlags;  // Flags from the dictionary

  IndexDef(String name, int offset, int type, int len, int dec, boolean nullable, boolean binary,
           int indexFlags, int indexInfoFlags)
  {
    // IndexMetaData.addOrig later replaces the buffer offset copied here with the segment's offset
    // in the key.
    super(name, offset, type, len, dec, nullable, binary);
    m_indexFlags = indexFlags;
    m_indexInfoFlags = indexInfoFlags;
  }
}
