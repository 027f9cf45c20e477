package pervasive.database;

/** Where a row's BLOB column lies in its record, and the new data to write there. */
class BLOBInfo
{
  private Object m_data;          // An InputStream, or a Serializable object
  private boolean m_serializable;
  /**
   * Becomes true in setData and stays true until setNewData(false) clears it.
   */
  private boolean m_newData = false;
  private int m_offset;
  private int m_length;

  /**
   * Offset and length place the BLOB column in the record; no data is set yet.
   */
  BLOBInfo(int offset, int length)
  {
    m_offset = offset;
    m_length = length;
  }

  /** Gives the column new data: an InputStream, or a Serializable object. */
  void setData(Object data, boolean serializable)
  {
    m_data = data;
    m_serializable = serializable;
    m_newData = true;
  }

  Object getData()
  {
    return m_data;
  }

  boolean isSerializable()
  {
    return m_serializable;
  }

  boolean isNewData()
  {
    return m_newData;
  }

  void setNewData(boolean newData)
  {
    m_newData = newData;
  }

  int getOffset()
  {
    return m_offset;
  }

  void setOffset(int offset)
  {
    m_offset = offset;
  }

  int getLength()
  {
    return m_length;
  }

  void setLength(int length)
  {
    m_length = length;
  }
}
