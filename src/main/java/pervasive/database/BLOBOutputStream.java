package pervasive.database;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a BLOB into the current record of an XCursor, chunk by chunk, from an offset on. */
class BLOBOutputStream extends OutputStream
{
  private int m_offset;
  private int m_written = 0;
  private XCursor m_cursor;

  BLOBOutputStream(int offset, XCursor cursor)
  {
    m_offset = offset;
    m_cursor = cursor;
  }

  @Override
  public void write(int b) throws IOException
  {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    // Copies the slice so updateChunk gets exactly len bytes starting at index 0.
    byte[] chunk = new byte[len];
    System.arraycopy(b, off, chunk, 0, len);
    try
    {
      m_cursor.updateChunk(m_offset, len, chunk);
    }
    catch (PsqlException e)
    {
      throw new IOException(e.getMessage(), e);
    }
    // Advances only after updateChunk succeeds, so the next write continues where this one ended.
    m_offset += len;
    m_written += len;
  }

  int getBytesWritten()
  {
    return m_written;
  }
}
