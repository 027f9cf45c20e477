/*
 * Tests of RowSet against a fresh copy of the sample database: reading in key and physical order,
 * lookups by key, inserts, updates and deletes of every column type, the statuses for refused
 * writes, keeping the read position across writes, charsets, and Timestamp conversion. Each test
 * gets its own copy and session from SampleSessionTest, so writes do not carry over between tests.
 * readAll drains a row set through getNext until end of file and is also used by TransactionTest.
 */
package pervasive.database;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class RowSetTest extends SampleSessionTest
{
  /**
   * Collects one column of every remaining row as strings, in the row set's access order; the
   * end-of-file exception is the normal way out of the loop, so an empty table gives an empty
   * list.
   */
  static List<String> readAll(RowSet rows, String column) throws PsqlException
  {
    List<String> values = new ArrayList<>();
    try
    {
      while (true)
        values.add(rows.getNext().getString(column));
    }
    catch (PsqlEOFException end)
    {
      return values;
    }
  }

  @Test
  void readsRowsInIndexOrderAndStartsOverAfterReset() throws PsqlException
  {
    RowSet rows = db.getTable("Person").createRowSet();
    assertEquals(List.of("1", "2", "3", "4"), readAll(rows, "ID"));
    // Once at the end, reads keep failing with end of file until reset puts the cursor back before
    // the first row.
    assertThrows(PsqlEOFException.class, rows::getNext);
    rows.reset();
    assertEquals("Smith", rows.getNext().getString("Name"));
  }

  @Test
  void readsATableWithoutIndexInPhysicalOrder() throws PsqlException
  {
    RowSet rows = db.getTable("Log").createRowSet();
    assertEquals(999, rows.getRowSetMetaData().m_access);
    // Log has no index, so rows come back in stored order, 30 then 20 then 10, not sorted by Seq.
    assertEquals(List.of("30", "20", "10"), readAll(rows, "Seq"));
  }

  @Test
  void findsRowsByKey() throws PsqlException
  {
    RowSet rows = db.getTable("Person").createRowSet();
    Index id = rows.createIndex(0);
    id.setInt("ID", 3);
    assertEquals("Adams", rows.getByIndex(Consts.EQUAL, id).getString("Name"));
    // With key 3, GREATER gives the next key 4, LESS the previous key 2, and the two inclusive
    // searches land on 3 itself.
    assertEquals(4, rows.getByIndex(Consts.GREATER, id).getInt("ID"));
    assertEquals(2, rows.getByIndex(Consts.LESS, id).getInt("ID"));
    assertEquals(3, rows.getByIndex(Consts.GREATER_OR_EQUAL, id).getInt("ID"));
    assertEquals(3, rows.getByIndex(Consts.LESS_OR_EQUAL, id).getInt("ID"));
    id.setInt("ID", 9);
    // Key 9 lies past the last ID 4, so both an exact and a greater search find nothing.
    assertThrows(PsqlEOFException.class, () -> rows.getByIndex(Consts.EQUAL, id));
    assertThrows(PsqlEOFException.class, () -> rows.getByIndex(Consts.GREATER, id));

    // Access path 1 makes the name index the order that getNext follows after the lookup.
    rows.getRowSetMetaData().setAccessPath(1);
    Index name = rows.createIndex("IX_NAME");
    name.setString("Name", "Jones");
    Row first = rows.getByIndex(Consts.EQUAL, name);
    assertEquals(2, first.getInt("ID"));
    assertEquals(4, rows.getNext().getInt("ID"));     // duplicates follow in insertion order
    assertEquals("Smith", rows.getNext().getString("Name"));
  }

  @Test
  void insertsUpdatesAndDeletesRowsOfEveryType() throws PsqlException
  {
    RowSet rows = db.getTable("Person").createRowSet();
    // A new row starts with its nullable columns null; ID is left unset, and the insert assigns 5
    // after the four sample rows.
    Row row = rows.createRow();
    assertTrue(row.isNull("Note"));
    Calendar birth = new GregorianCalendar(2001, Calendar.MARCH, 9);
    // A time of day on the epoch date with milliseconds checks that StartTime keeps both the time
    // and the 250 ms.
    Calendar start = new GregorianCalendar(1970, Calendar.JANUARY, 1, 13, 45, 10);
    start.set(Calendar.MILLISECOND, 250);
    row.setString("Name", "Baker");
    row.setInt("Age", 52);
    row.setDate("BirthDate", birth.getTime());
    row.setDate("StartTime", start.getTime());
    row.setBigDecimal("Salary", new BigDecimal("-1234.56"));
    row.setDouble("Rating", 1.25);
    row.setBoolean("Active", true);
    row.setTimestamp("Updated", Timestamp.valueOf("2020-02-29 23:59:58.0"));
    rows.insertRow(row);
    assertEquals(5, row.getInt("ID"));

    // Re-reading by the position the insert stored checks what was written, not the row object in
    // memory.
    Row back = rows.getByAddress(row.getRowPosition());
    assertEquals(start.getTime(), back.getDate("StartTime"));
    assertEquals("Baker", back.getString("Name"));
    assertEquals(52, back.getInt("Age"));
    assertEquals(birth.getTime(), back.getDate("BirthDate"));
    assertEquals(new BigDecimal("-1234.56"), back.getBigDecimal("Salary"));
    assertEquals(1.25, back.getDouble("Rating"));
    assertTrue(back.getBoolean("Active"));
    assertEquals(Timestamp.valueOf("2020-02-29 23:59:58.0"), back.getTimestamp("Updated"));
    assertTrue(back.isNull("Note"));
    // Reading a null column throws instead of giving a default, and a column that is not nullable
    // refuses setNull.
    assertThrows(PsqlNullValueException.class, () -> back.getString("Note"));
    assertThrows(PsqlColumnNotNullableException.class, () -> back.setNull("Name"));

    back.setString("Note", "updated");
    rows.updateRow(back);
    Row again = rows.getByAddress(row.getRowPosition());
    assertEquals("updated", again.getString("Note"));
    again.setNull("Note");
    rows.updateRow(again);
    assertTrue(rows.getByAddress(row.getRowPosition()).isNull("Note"));

    // After the delete a fresh row set sees only the sample rows, and a second delete of the same
    // row is refused.
    rows.deleteRow(again);
    assertEquals(List.of("1", "2", "3", "4"), readAll(db.getTable("Person").createRowSet(), "ID"));
    assertThrows(PsqlInvalidObjectException.class, () -> rows.deleteRow(again));
  }

  @Test
  void refusesADuplicateKeyAPartialRowAndARowWithoutPosition() throws PsqlException
  {
    RowSet rows = db.getTable("Person").createRowSet();
    // A row from createRow has no position yet, so there is nothing to update.
    assertThrows(PsqlInvalidObjectException.class, () -> rows.updateRow(rows.createRow()));
    RowSet partial = db.getTable("Person").createRowSet();
    // A row set limited to the Name column holds partial rows, which can be neither inserted nor
    // updated.
    partial.getRowSetMetaData().addColumn("Name");
    Row named = partial.getNext();
    assertThrows(PsqlInvalidObjectException.class, () -> partial.insertRow(named));
    assertThrows(PsqlInvalidObjectException.class, () -> partial.updateRow(named));
    Row row = rows.createRow();
    row.setInt("ID", 2);
    row.setString("Name", "Twin");
    // ID 2 already exists, so the insert fails with status 5 and the row gets no position.
    PsqlOperationException e = assertThrows(PsqlOperationException.class, () -> rows.insertRow(row));
    assertEquals(5, e.getErrorCode());
    assertEquals(0, row.getRowPosition());
  }

  @Test
  void aReadOnlyRowSetReadsButRefusesWrites() throws PsqlException
  {
    // The true argument opens the row set read-only: reads work, while update and insert fail with
    // status 46 and leave the stored Age as it was.
    RowSet rows = db.getTable("Person").createRowSet(true);
    Row row = rows.getNext();
    row.setInt("Age", 1);
    assertEquals(46, assertThrows(PsqlOperationException.class, () -> rows.updateRow(row)).getErrorCode());
    assertEquals(46, assertThrows(PsqlOperationException.class, () -> rows.insertRow(rows.createRow())).getErrorCode());
    assertNotEquals(1, rows.getByAddress(row.getRowPosition()).getInt("Age"));
  }

  @Test
  void writesWithKeysKeepThePositionThatReadsGoOnFrom() throws PsqlException
  {
    RowSet rows = db.getTable("Person").createRowSet();
    rows.getRowSetMetaData().setAccessPath(1);    // Adams, Jones, Jones, Smith
    // After Adams, an insert with the true flag must not move the read position to Aaron, so the
    // next read is still the first Jones, ID 2.
    assertEquals("Adams", rows.getNext().getString("Name"));
    Row aaron = rows.createRow();
    aaron.setString("Name", "Aaron");
    rows.insertRow(aaron, true);
    assertEquals(2, rows.getNext().getInt("ID"));
    Row jones = rows.getNext();
    jones.setString("Name", "Zed");
    // Renaming the second Jones (ID 4) to Zed moves it to the end of the name order, but with the
    // flag reads go on from its old place: Smith (ID 1), then Zed.
    rows.updateRow(jones, true);
    assertEquals(1, rows.getNext().getInt("ID"));
    assertEquals("Zed", rows.getNext().getString("Name"));
  }

  @Test
  void anUpdateOfARowAnotherSessionChangedGivesStatus80() throws PsqlException
  {
    // Both sessions read the same row; the other session's update raises its usage count, so this
    // session's later update, based on the older read, is refused with status 80 and the value 99
    // stays.
    RowSet mine = db.getTable("Person").createRowSet();
    Row row = mine.getNext();
    Session other = Driver.establishSession();
    try
    {
      RowSet theirs = other.connectToDatabase("localhost", "sample", null, null).getTable("Person").createRowSet();
      Row same = theirs.getNext();
      same.setInt("Age", 99);
      theirs.updateRow(same);
    }
    finally
    {
      // Closed in finally so the second session does not stay open when a step fails.
      other.close();
    }
    row.setInt("Age", 1);
    PsqlOperationException e = assertThrows(PsqlOperationException.class, () -> mine.updateRow(row));
    assertEquals(80, e.getErrorCode());
    assertEquals(99, mine.getByAddress(row.getRowPosition()).getInt("Age"));
  }

  @Test
  void keepsNonAsciiTextAfterSettingTheCharset() throws PsqlException
  {
    Table table = db.getTable("Person");
    // An unknown charset name is refused; with UTF-8 set, a name with non-ASCII letters reads back
    // unchanged.
    assertThrows(PsqlUnsupportedEncodingException.class, () -> table.setCharsetName("no-such-charset"));
    table.setCharsetName("UTF-8");
    RowSet rows = table.createRowSet();
    Row row = rows.createRow();
    row.setString("Name", "Müller Ørsted");
    rows.insertRow(row);
    assertEquals("Müller Ørsted", rows.getByAddress(row.getRowPosition()).getString("Name"));
  }

  @Test
  void timestampsTakeWholeSecondsTimesBeforeTheEpochAndTheirOwnDaylightSaving()
  {
    assertEquals(Timestamp.valueOf("2020-02-29 23:59:58.0"), Timestamp.valueOf("2020-02-29 23:59:58"));
    // A time 1.5 seconds before the epoch must print the same as java.sql.Timestamp prints it.
    assertEquals(new java.sql.Timestamp(-1500L).toString(), new Timestamp(-1500L).toString());
    TimeZone zone = TimeZone.getDefault();
    // Berlin has a different UTC offset in January and July, so both daylight-saving states are
    // covered; the old default is put back in finally because it is global to the JVM.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    try
    {
      for (String day : List.of("2020-01-15", "2020-07-15"))    // one of them differs from today
      {
        Timestamp ts = Timestamp.valueOf(day + " 12:00:00.0");
        LocalDateTime utc = LocalDateTime.ofInstant(ts.toInstant(), ZoneOffset.UTC);
        // septaValue counts 100-nanosecond units since 0001-01-01 in UTC, that is whole seconds
        // from then to the UTC time times 10,000,000; valueOf(long) must turn it back into an
        // equal Timestamp.
        assertEquals(ChronoUnit.SECONDS.between(LocalDateTime.of(1, 1, 1, 0, 0), utc) * 10_000_000L, ts.septaValue());
        assertEquals(ts, Timestamp.valueOf(ts.septaValue()));
      }
    }
    finally
    {
      TimeZone.setDefault(zone);
    }
  }
}
