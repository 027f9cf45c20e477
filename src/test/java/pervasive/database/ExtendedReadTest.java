/*
 * Tests reading with the RowSetMetaData settings (access path, direction, rows per call, selected
 * columns and filters) on Person and Log, and the same filter and field calls on a raw XCursor.
 * Expected orders follow from the sample data: Person IDs 1 to 4 are Smith, Jones, Adams and
 * Jones, and Log reads Seq 30, 20, 10 forward in physical order. RowSetTest.readAll returns one
 * column of the rows read, as strings.
 */
package pervasive.database;

import static org.junit.jupiter.api.Assertions.*;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.jupiter.api.Test;

class ExtendedReadTest extends SampleSessionTest
{
  @Test
  void readsBackwardInAnIndexOrderThenReinitReadsForward() throws PsqlException
  {
    RowSet rows = db.getTable("Person").createRowSet();
    RowSetMetaData meta = rows.getRowSetMetaData();
    // Index 1 orders by Name: Adams 3, Jones 2, Jones 4, Smith 1. Read backward after reset, that
    // gives IDs 1, 4, 2, 3.
    meta.setAccessPath(1);
    meta.setDirection(-1);
    rows.reset();
    assertEquals(List.of("1", "4", "2", "3"), RowSetTest.readAll(rows, "ID"));
    // reinit reads forward again from the start, here in ID order rather than by name.
    rows.reinit();
    assertEquals(List.of("Smith", "Jones", "Adams", "Jones"), RowSetTest.readAll(rows, "Name"));
  }

  @Test
  void reinitOfATableWithoutIndexReadsAgainInPhysicalOrder() throws PsqlException
  {
    RowSet rows = db.getTable("Log").createRowSet();
    // Log has no index 0, so setAccessPath throws.
    assertThrows(PsqlException.class, () -> rows.getRowSetMetaData().setAccessPath(0));
    rows.getNext();
    // One row has already been read, yet reinit starts again from the first record.
    rows.reinit();
    assertEquals(List.of("30", "20", "10"), RowSetTest.readAll(rows, "Seq"));
  }

  @Test
  void prefetchesSelectedColumnsOfTheRowsThatPassTheFilter() throws PsqlException
  {
    RowSet rows = db.getTable("Person").createRowSet();
    RowSetMetaData meta = rows.getRowSetMetaData();
    meta.setCountForRetrieval(3);
    // Note is nullable, so its copy sits at offset 1, after its null byte, and m_highoffs is 11
    // before ID is added.
    meta.addColumn("Note");
    meta.addColumn("ID");
    // ID greater than 1 and Name other than Adams leaves IDs 2 and 4; the filter tests Name
    // although Name is not a selected column.
    meta.addFirstTerm("ID", Consts.GREATER, "1");
    meta.addAndTerm("Name", Consts.NOT_EQUAL, "Adams");
    Row row = rows.getNext();
    assertEquals(2, row.getInt("ID"));
    assertTrue(row.isNull("Note"));
    // Name was not selected, so the row has no such column and getString throws.
    assertThrows(IllegalArgumentException.class, () -> row.getString("Name"));
    Row next = rows.getNext();
    assertEquals(4, next.getInt("ID"));
    assertEquals("intern", next.getString("Note"));
    // There is no third match, so the next call ends with PsqlEOFException.
    assertThrows(PsqlEOFException.class, rows::getNext);
  }

  @Test
  void prefetchesWholeRowsAcrossSeveralCalls() throws PsqlException
  {
    RowSet rows = db.getTable("Person").createRowSet();
    // Two rows per call means the four rows take more than one fetch.
    rows.getRowSetMetaData().setCountForRetrieval(2);
    assertEquals(List.of("Smith", "Jones", "Adams", "Jones"), RowSetTest.readAll(rows, "Name"));
    // The direction set after reading takes effect at reset, and reading starts over at ID 4.
    rows.getRowSetMetaData().setDirection(-1);
    rows.reset();
    assertEquals(List.of("4", "3", "2", "1"), RowSetTest.readAll(rows, "ID"));
  }

  @Test
  void readsBackwardInPhysicalOrder() throws PsqlException
  {
    RowSet rows = db.getTable("Log").createRowSet();
    rows.getRowSetMetaData().setDirection(-1);
    rows.reset();
    // Backward in physical order reverses the 30, 20, 10 of a forward read.
    assertEquals(List.of("10", "20", "30"), RowSetTest.readAll(rows, "Seq"));
  }

  @Test
  void filtersOnALowLevelCursor() throws PsqlException
  {
    XCursor cursor = db.createXCursor(70, 255);
    DBUtil.openDBResource(cursor, DBURI.createTableURI("localhost", "sample", "Person"), null);
    // The FieldDefs follow Person's record: ID at 0 with 4 bytes, Name at 4 with 20 bytes and Age
    // at 24 with 4 bytes, using type codes 15, 0 and 1.
    FieldDef id = new FieldDef(0, 15, 4);
    FieldDef name = new FieldDef(4, 0, 20);
    FieldDef age = new FieldDef(24, 1, 4);
    assertEquals(0, cursor.BTRV(12));                          // get first by ID
    // Age above 30 and Name equal to JONES without case matches only ID 2, age 41; each result
    // holds only the two added fields, 8 bytes, and the scan ends with 9.
    cursor.addFirstTerm(age, (byte) Consts.GREATER, "30");
    cursor.addAndTerm(name, (byte) (Consts.EQUAL + 128), "JONES");   // no case
    cursor.addOrTerm(age, (byte) Consts.LESS, id);               // field to field: never true
    cursor.addField(id);
    cursor.addField(age);
    assertEquals(9, cursor.getNextExtended());
    assertEquals(1, cursor.getRecordCount());
    assertEquals(8, cursor.getRecLength(0));
    assertEquals(2, cursor.getDInt4(cursor.convertOffset(0, 0)));
    assertEquals(41, cursor.getDInt4(cursor.convertOffset(4, 0)));
    int jones = cursor.getAddress(0);
    // An index past getRecordCount gives -1 from convertOffset, getAddress and getRecLength, and
    // getRecordImage leaves the array zeroed.
    assertEquals(-1, cursor.convertOffset(0, 1));              // past the returned count
    assertEquals(-1, cursor.getAddress(1));
    assertEquals(-1, cursor.getRecLength(1));
    byte[] image = new byte[8];
    cursor.getRecordImage(image, 1);
    assertArrayEquals(new byte[8], image);

    cursor.dropAllTerms();
    cursor.addFirstTerm(name, (byte) Consts.EQUAL, "Smith");
    // A reject count of 1 ends the backward scan at the first record that fails the Name filter,
    // so 60 comes back with no rows.
    cursor.setRejectCount(1);
    cursor.setIncludeCurrent(false);
    assertEquals(60, cursor.getPreviousExtended());             // ID 3 is rejected first
    assertEquals(0, cursor.getRecordCount());

    // dropAll clears terms and fields, so whole 70-byte records come back: all 4, with the second
    // at the address Jones had before.
    cursor.dropAll();
    cursor.setRejectCount(0);
    cursor.setIncludeCurrent(true);
    assertEquals(0, cursor.BTRV(33));                          // step first
    assertEquals(9, cursor.stepNextExtended());
    assertEquals(4, cursor.getRecordCount());
    assertEquals(jones, cursor.getAddress(1));
    assertEquals(70, cursor.getRecLength(3));
    assertEquals("Jones", cursor.getDString(cursor.convertOffset(4, 3), 20).trim());

    assertEquals(0, cursor.BTRV(33));
    // Only two records have a low Age byte above 30.
    cursor.addFirstTerm(new FieldDef(24, 1, 1), (byte) Consts.GREATER, "30");   // Age's low byte
    assertEquals(9, cursor.stepNextExtended());
    assertEquals(2, cursor.getRecordCount());
  }

  @Test
  void filtersOnTimeAndDateColumnsTakeTheLocaleFormats() throws PsqlException
  {
    RowSet rows = db.getTable("Person").createRowSet();
    // Time constants are parsed with the default locale's DateFormat time format, so the test
    // formats 9:15:30 the same way; a BirthDate constant that does not parse throws only when
    // getNext applies the filter.
    String start = DateFormat.getTimeInstance().format(new GregorianCalendar(1970, 0, 1, 9, 15, 30).getTime());
    rows.getRowSetMetaData().addFirstTerm("StartTime", Consts.EQUAL, start);
    assertEquals(List.of("2"), RowSetTest.readAll(rows, "ID"));
    RowSet dates = db.getTable("Person").createRowSet();
    dates.getRowSetMetaData().addFirstTerm("BirthDate", Consts.EQUAL, "no date");
    assertThrows(IllegalArgumentException.class, dates::getNext);
  }
}
