/*
 * Sets and clears the owner name of a data file through Table, then checks who may open it, using
 * LockTest.status for the codes: 51 for a missing or wrong owner, and 46 for an insert into a file
 * opened without the owner under option 1.
 */
package pervasive.database;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class OwnerTest extends SampleSessionTest
{
  @Test
  void anOwnerIsNeededToOpenUntilItIsCleared() throws PsqlException
  {
    Table table = db.getTable("Log");
    table.setDataFileOwner("secret", 0);
    // Closing makes the next getTable open the file again, now under the owner.
    table.close();
    assertEquals(51, LockTest.status(() -> db.getTable("Log")));
    assertEquals(51, LockTest.status(() -> db.getTable("Log", "wrong")));
    Table owned = db.getTable("Log", "secret");
    assertEquals(List.of("30", "20", "10"), RowSetTest.readAll(owned.createRowSet(), "Seq"));
    owned.clearDataFileOwner();
    // A second clear fails with 51, and a plain getTable then reads all 3 rows.
    assertEquals(51, LockTest.status(owned::clearDataFileOwner));
    assertEquals(3, RowSetTest.readAll(db.getTable("Log").createRowSet(), "Seq").size());
  }

  @Test
  void withOptionOneATableOpensReadOnlyWithoutTheOwner() throws PsqlException
  {
    db.getTable("Log").setDataFileOwner("secret", 1);
    RowSet rows = db.getTable("Log").createRowSet();
    assertEquals(3, RowSetTest.readAll(rows, "Seq").size());
    Row row = rows.createRow();
    row.setInt("Seq", 40);
    assertEquals(46, LockTest.status(() -> rows.insertRow(row)));
  }

  @Test
  void aLongOwnerWorksTheSameWay() throws PsqlException
  {
    Table table = db.getTable("Person");
    table.setDataFileLongOwner("abcdefghijklmnopqrst", 0);
    // Only the full 20-character owner opens the file, and clearDataFileOwner fails on this table.
    assertEquals(51, LockTest.status(() -> db.getTable("Person", "abcdefghij")));
    assertEquals(4, RowSetTest.readAll(db.getTable("Person", "abcdefghijklmnopqrst").createRowSet(), "ID").size());
    assertThrows(PsqlException.class, table::clearDataFileOwner);
  }
}
