/*
 * Exercises the BLOB columns of the Document table through the db and root that SampleSessionTest
 * provides, with a fresh Table from openTable before each test. Data goes in with setBLOB, from a
 * stream or a serialized object, and comes back through getBLOBBytes and getBLOBObject. Expected
 * bytes are rebuilt by bytes from the same length and seed, so the written and compared arrays are
 * never the same one. One test also opens the data file with a raw SCursor to check the stored
 * record length.
 */
package pervasive.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BLOBTest extends SampleSessionTest
{
  Table table;

  @BeforeEach
  void openTable() throws PsqlException
  {
    table = db.getTable("Document");
  }

  /**
   * Byte i is i * seed + i / 7, cut to 8 bits; for seed 3, bytes 0 to 7 are 0, 3, 6, 9, 12, 15,
   * 18, 22.
   */
  static byte[] bytes(int length, int seed)
  {
    byte[] b = new byte[length];
    for (int i = 0; i < length; i++)
      b[i] = (byte) (i * seed + i / 7);
    return b;
  }

  @Test
  void writesAndReadsBackAStreamAndAnObject() throws PsqlException
  {
    ArrayList<String> object = new ArrayList<>(List.of("alpha", "beta", "gamma"));
    RowSet rows = table.createRowSet();
    // A new RowSet holds every table column, and getBLOBColumns lists the indexes of the type-21
    // columns, here Body and Extra.
    assertArrayEquals(new int[] {2, 3}, rows.getRowSetMetaData().getBLOBColumns());
    Row row = rows.createRow();
    row.setString("Title", "first");
    // 2500 bytes are read back by getBLOBBytes in three chunks: 1024, 1024 and the last 452.
    row.setBLOB("Body", new ByteArrayInputStream(bytes(2500, 3)));
    row.setBLOB("Extra", object);
    rows.insertRow(row);

    // A new RowSet reads the record from storage, not from the Row object that was inserted.
    Row back = table.createRowSet().getNext();
    assertArrayEquals(bytes(2500, 3), back.getBLOBBytes("Body"));
    assertEquals(object, back.getBLOBObject("Extra"));

    RowSet update = table.createRowSet();
    Row changed = update.getNext();
    // Only Body gets new data, 3100 bytes, longer than before; the asserts after the re-read check
    // that Title and the untouched Extra object survive the update.
    changed.setBLOB("Body", new ByteArrayInputStream(bytes(3100, 5)));
    update.updateRow(changed);
    Row again = table.createRowSet().getNext();
    assertEquals("first", again.getString("Title"));
    assertArrayEquals(bytes(3100, 5), again.getBLOBBytes("Body"));
    assertEquals(object, again.getBLOBObject("Extra"));
  }

  @Test
  void aStreamWhoseReadsReturnLessThanAskedIsWrittenWhole() throws PsqlException
  {
    RowSet rows = table.createRowSet();
    Row row = rows.createRow();
    row.setBLOB("Body", new FilterInputStream(new ByteArrayInputStream(bytes(2500, 7)))
    {
      @Override
      public int read(byte[] b, int off, int len) throws IOException
      {
        // Each read returns at most 700 bytes, so the 2500 arrive in four reads (700, 700, 700,
        // 400), and the insert must keep reading to the end of the stream.
        return super.read(b, off, Math.min(len, 700));
      }
    });
    rows.insertRow(row);
    assertArrayEquals(bytes(2500, 7), table.createRowSet().getNext().getBLOBBytes("Body"));
  }

  @Test
  void aNullBLOBTakesNoSpaceAndReadsBackNull() throws PsqlException
  {
    RowSet rows = table.createRowSet();
    Row row = rows.createRow();
    row.setBLOB("Body", new ByteArrayInputStream(bytes(100, 1)));
    rows.insertRow(row);
    Row back = table.createRowSet().getNext();
    // Extra was never given data, so it is still null and getBLOBBytes returns null without
    // reading any chunk.
    assertNull(back.getBLOBBytes("Extra"));
    assertArrayEquals(bytes(100, 1), back.getBLOBBytes("Body"));

    // A raw cursor opens the data file and steps to the first record; a length of 42 fixed bytes
    // plus the 100 Body bytes shows that the null Extra stores nothing.
    SCursor cursor = table.getDatabase().createSCursor(1000);
    CursorTest.openFile(cursor, root.resolve("sample/DOC.MKD"));
    assertEquals(0, cursor.BTRV(33));
    assertEquals(42 + 100, cursor.getRecLength());
  }

  @Test
  void bytesLongerThanTheBLOBHeaderAreRefused() throws PsqlException
  {
    Row row = table.createRowSet().createRow();
    // Body's column in the row is the 8-byte header that setBLOBOffsetAndLength writes, so 9 bytes
    // are refused, and Extra is still null afterwards.
    assertThrows(IllegalArgumentException.class, () -> row.setBytes("Body", new byte[9]));
    assertTrue(row.isNull("Extra"));
  }
}
