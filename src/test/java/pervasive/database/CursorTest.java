/*
 * Drives SCursor and XCursor directly on data files in the sample directory; connectBare replaces
 * db before each test with a connection that names no database. openFile is the common opening
 * step, and BLOBTest uses it too. The tests cover inserts and keyed reads, the binary float and
 * time encodings, strings that end at the edge of a buffer, and the statuses for a missing file
 * and a data buffer that is too short.
 */
package pervasive.database;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CursorTest extends SampleSessionTest
{
  @BeforeEach
  void connectBare() throws PsqlException
  {
    db = session.connectToDatabase();
  }

  static void openFile(SCursor cursor, Path path) throws PsqlException
  {
    String name = path.toAbsolutePath().toString();
    // The key length is one more than the path, so the terminating zero byte fits.
    cursor.setKZString(0, name.length() + 1, name);
    cursor.setDInt1(0, (byte) 0);
    // Operation 0 opens the file; any status but 0 fails the test right here.
    assertEquals(0, cursor.BTRV(0));
  }

  @Test
  void insertsAndReadsRecordsThroughAnSCursor() throws PsqlException
  {
    // 70 bytes is the Person record length, the base row length ConnectTest checks.
    SCursor cursor = db.createSCursor(70);
    openFile(cursor, root.resolve("sample/PERSON.MKD"));
    // An ID of 0 lets the engine number the record, and it reads back as 5.
    cursor.setDInt4(0, 0);                       // autoincrement
    cursor.setDString(4, 20, "Zed");
    cursor.setDInt4(24, 77);
    assertEquals(0, cursor.BTRV(2));
    assertEquals(5, cursor.getDInt4(0));
    int address = cursor.getAddress();

    cursor.setKInt4(0, 2);
    assertEquals(0, cursor.BTRV(5));             // get equal on key 0
    assertEquals("Jones", cursor.getDString(4, 20).trim());
    assertEquals(0, cursor.BTRV(6));             // get next
    assertEquals(3, cursor.getDInt4(0));
    cursor.setKInt4(0, 42);
    // There is no ID 42, so get equal returns status 4 instead of 0.
    assertEquals(4, cursor.BTRV(5));

    cursor.setKeyNumber(1);
    cursor.setKString(0, 20, "Zed");
    // With key 1, searching for Zed finds the record just inserted at the same address; Zed sorts
    // last by name, so the next read returns 9.
    assertEquals(0, cursor.BTRV(5));
    assertEquals(address, cursor.getAddress());
    assertEquals(77, cursor.getDInt4(24));
    assertEquals(9, cursor.BTRV(6));

    // The stat result is written to the data buffer, so the buffer is enlarged to 200 bytes first;
    // it starts with the record length, 70.
    cursor.setDataSize(200);
    assertEquals(0, cursor.BTRV(15));            // stat
    assertEquals(70, cursor.getDInt2(0));
    assertEquals(2, cursor.getDInt2(4));
    assertEquals(5, cursor.getDInt4(6));
    cursor.close();
    // After close, every call on the cursor throws PsqlInvalidObjectException.
    assertThrows(PsqlInvalidObjectException.class, () -> cursor.BTRV(6));
  }

  @Test
  void bfloatValuesUseTheMicrosoftBinaryFormat()
  {
    SCursor cursor = db.createSCursor(16);
    // Binary floats of 1.0 are stored with 0x81 in the top byte and zeros below, in both the
    // 4-byte and the 8-byte form; negative values and 0.0 must read back unchanged.
    cursor.setDBFloat4(0, 1.0f);
    assertEquals(0x81000000, cursor.getDInt4(0));
    cursor.setDBFloat8(4, 1.0);
    assertEquals(0x8100000000000000L, cursor.getDInt8(4));
    cursor.setDBFloat4(0, -2.5f);
    cursor.setDBFloat8(4, -1234.5678);
    assertEquals(-2.5f, cursor.getDBFloat4(0));
    assertEquals(-1234.5678, cursor.getDBFloat8(4));
    cursor.setDBFloat8(4, 0.0);
    assertEquals(0.0, cursor.getDBFloat8(4));
  }

  @Test
  void timesAndZStringsThatFillTheEndOfABufferReadBack()
  {
    SCursor cursor = db.createSCursor(4);
    Date before = new Date(-1234567L);             // before the epoch, 433 ms past a second
    cursor.setDTime(0, before);
    // getDTime returns the time of day on 1 January 1970, with the milliseconds cut to hundredths,
    // so 433 reads back as 430.
    Calendar expected = Calendar.getInstance();
    expected.setTime(before);
    expected.set(1970, Calendar.JANUARY, 1);
    expected.set(Calendar.MILLISECOND, 430);
    assertEquals(expected.getTime(), cursor.getDTime(0));
    Date reused = cursor.getDTime(0);
    // The two-argument getDTime fills the Date it is given instead of making a new one, and must
    // give the same value.
    cursor.getDTime(0, reused);
    assertEquals(expected.getTime(), reused);

    // Four characters in a four-byte zero-terminated field leave no room for the zero, yet they
    // must read back whole without going past the buffer.
    cursor.setKZString(251, 4, "abcd");            // the last four bytes of the key buffer
    assertEquals("abcd", cursor.getKZString(251, 4));
    cursor.setKWZString(251, 4, "ab");
    assertEquals("ab", cursor.getKWZString(251, 4));
  }

  @Test
  void statusesOfAMissingFileAndAShortBuffer() throws PsqlException
  {
    XCursor cursor = db.createXCursor(10, 255);
    String missing = root.resolve("sample/NONE.MKD").toString();
    // This open bypasses openFile, which would assert status 0; a file that does not exist gives
    // 12.
    cursor.setKZString(0, missing.length() + 1, missing);
    assertEquals(12, cursor.BTRV(0));
    openFile(cursor, root.resolve("sample/LOG.MKD"));
    // Status 22 comes back, but the 10 bytes that fit are filled: getRecLength is 10 and the first
    // four bytes hold 30.
    assertEquals(22, cursor.BTRV(33));           // step first into a 10-byte buffer
    assertEquals(10, cursor.getRecLength());
    assertEquals(30, cursor.getDInt4(0));
  }
}
