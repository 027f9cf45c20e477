package pervasive.database;

/** A key buffer: the values of an index's columns, used to find rows (RowSet.getByIndex). */
public class Index extends Buffer
{
  /**
   * Only the package creates key buffers, through RowSet.createIndex as Example shows.
   */
  Index(BufferMetaData meta, IOBuffer buf, String charsetName)
  {
    super(meta, buf, charsetName);
  }
}
