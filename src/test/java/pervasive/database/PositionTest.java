/*
 * Tests positioning in Person: reading by record address, reading the current row again after
 * another session changed it, and reading by percentage, where 0 is the first row and 10000 the
 * last.
 */
package pervasive.database;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PositionTest extends SampleSessionTest
{
  Table table;

  @BeforeEach
  void openTable() throws PsqlException
  {
    table = db.getTable("Person");
  }

  @Test
  void rereadsARowByItsAddressAndTheCurrentRow() throws PsqlException
  {
    RowSet rows = table.createRowSet();
    rows.getNext();
    Row second = rows.getNext();
    int address = rows.getAddress();
    // getAddress gives the address of the last row read, the same as its getRowPosition.
    assertEquals(second.getRowPosition(), address);
    rows.getNext();
    // getByAddress makes the addressed row current, so getCurrent returns ID 2 rather than the
    // third row.
    assertEquals("Jones", rows.getByAddress(address).getString("Name"));
    assertEquals(2, rows.getCurrent().getInt("ID"));

    Session other = Driver.establishSession();
    try
    {
      RowSet theirs = other.connectToDatabase("localhost", "sample", null, null).getTable("Person").createRowSet();
      Row row = theirs.getByAddress(address);
      row.setInt("Age", 77);
      theirs.updateRow(row);
    }
    finally
    {
      other.close();
    }
    // getCurrent reads the record again, so it sees the Age of 77 written by the other session.
    Row current = rows.getCurrent();
    assertEquals(77, current.getInt("Age"));
    rows.deleteRow(current);
    // After the delete there is no current row: getAddress is -1 and getCurrent throws.
    assertEquals(-1, rows.getAddress());
    assertThrows(PsqlException.class, rows::getCurrent);
  }

  @Test
  void findsRowsByPercentageAndTellsTheirPercentage() throws PsqlException
  {
    RowSet rows = table.createRowSet();
    Row fifth = rows.createRow();
    fifth.setString("Name", "Young");
    rows.insertRow(fifth);
    assertEquals(1, rows.getByPercent(0).getInt("ID"));
    assertEquals(0, rows.getPercent());
    assertEquals(5, rows.getByPercent(10000).getInt("ID"));
    assertEquals(10000, rows.getPercent());
    // With five rows, 5000 lands on ID 3, the middle one, and getPercent reports the same
    // position.
    assertEquals(3, rows.getByPercent(5000).getInt("ID"));
    assertEquals(5000, rows.getPercent());
    assertEquals(4, rows.getNext().getInt("ID"));

    rows.getRowSetMetaData().setAccessPath(1);    // Adams, Jones, Jones, Smith, Young
    // By name, 7500 lands on the fourth of five rows, Smith.
    assertEquals("Smith", rows.getByPercent(7500).getString("Name"));
    RowSet log = table.getDatabase().getTable("Log").createRowSet();
    // Log is read in physical order, where Seq 10 is the last record.
    assertEquals(10, log.getByPercent(10000).getInt("Seq"));
    assertEquals(10000, log.getPercent());
  }

  @Test
  void findsRowsByPercentageInPhysicalOrderAfterAnIndexWasUsed() throws PsqlException
  {
    RowSet rows = table.createRowSet();
    rows.getRowSetMetaData().setAccessPath(1);
    // 999 brings back physical order without calling changeAccessPath, so percentages follow IDs
    // again and 10000 is ID 4.
    rows.getRowSetMetaData().setAccessPath(999);
    rows.reset();
    assertEquals(1, rows.getNext().getInt("ID"));
    assertEquals(4, rows.getByPercent(10000).getInt("ID"));
    assertEquals(1, rows.getByPercent(0).getInt("ID"));
  }
}
