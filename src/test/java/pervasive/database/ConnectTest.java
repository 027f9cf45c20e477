/*
 * Checks connecting and metadata on the sample database: listing the databases of a host, the
 * dictionary metadata of Person and its indexes, connecting by URI, by host and name, or with no
 * database, and that closing the session invalidates every object made from it.
 */
package pervasive.database;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ConnectTest extends SampleSessionTest
{
  @Test
  void listsTheDatabasesOfAHost() throws PsqlException
  {
    // The test only needs sample to be among the names, so other databases on the host do not
    // matter.
    assertTrue(Arrays.asList(session.getDatabaseNames("localhost")).contains("sample"));
  }

  @Test
  void opensATableWithItsDictionaryMetadata() throws PsqlException
  {
    TableMetaData meta = db.getTable("Person").getTableMetaData();
    assertEquals(10, meta.getColumnCount());
    // Note is a nullable 10-byte column of type 0 at offset 60, so it ends at byte 70, the base
    // row length checked below.
    ColumnDef note = meta.getColumnDef("Note");
    assertEquals(0, note.getType());
    assertEquals(60, note.getOffset());
    assertEquals(10, note.getLength());
    assertTrue(note.isNullable());
    assertFalse(meta.getColumnDef("Name").isNullable());
    assertEquals(2, meta.getIndexCount());
    // The test does not rely on the order of getIndexNames, so the names are sorted before
    // comparing.
    assertEquals(Arrays.asList("IX_NAME", "PK_ID"), Arrays.asList(meta.getIndexNames()).stream().sorted().toList());
    // findIndex gives the index number for a name and -1 for a name it does not know.
    assertEquals(1, meta.findIndex("IX_NAME"));
    assertEquals(-1, meta.findIndex("nothing"));
    IndexMetaData byName = meta.getIndexDef(1);
    assertEquals(1, byName.getColumnCount());
    assertEquals("Name", byName.getColumnDef(0).getColumnName());
    // IX_NAME holds only the 20-byte Name column, so m_highoffs is 20.
    assertEquals(20, byName.m_highoffs);
    assertEquals("PERSON.MKD", meta.getDataFileName());
    assertEquals(root.resolve("sample").resolve("PERSON.MKD").toAbsolutePath().toString(), meta.getDataFilePath());
    assertEquals(0, meta.getDataFileFlag());
    assertEquals(70, meta.getBaseRowLength());
    assertEquals(4096, meta.getPageSize());
    // Only the lowest flag bit of Document's data file is checked, while all of Person's flags are
    // zero.
    assertEquals(1, db.getTable("Document").getTableMetaData().getDataFileFlag() & 1);
  }

  @Test
  void connectsByUriAndBareForCursorsOnly() throws PsqlException
  {
    // A btrv URI names host and database; the http scheme below is refused with PsqlException.
    Database byUri = session.connectToDatabase("btrv://localhost/sample");
    assertEquals("sample", byUri.getDatabaseURI().getDBName());
    assertNotNull(byUri.getTable("Log"));
    assertEquals("sample", session.connectToDatabase("localhost", "sample", "admin", "pw").getDatabaseURI().getDBName());
    assertThrows(PsqlException.class, () -> session.connectToDatabase("http://localhost/sample"));
    // A connection with no database can still create cursors but cannot open tables.
    Database bare = session.connectToDatabase();
    assertNotNull(bare.createSCursor(100));
    assertThrows(PsqlException.class, () -> bare.getTable("Log"));
    assertThrows(PsqlException.class, () -> session.connectToDatabase("localhost", "missing", null, null));
    assertThrows(PsqlException.class, () -> byUri.getTable("NoSuchTable"));
  }

  @Test
  void sessionCloseClosesDatabasesTablesAndRowSets() throws PsqlException
  {
    Table table = db.getTable("Person");
    RowSet rows = table.createRowSet();
    SCursor cursor = db.createSCursor(100);
    // Closing the session alone must make its row sets, databases, cursors and tables throw
    // PsqlInvalidObjectException, and the session refuses new connections.
    session.close();
    assertThrows(PsqlInvalidObjectException.class, rows::getNext);
    assertThrows(PsqlInvalidObjectException.class, () -> db.getTable("Person"));
    assertThrows(PsqlInvalidObjectException.class, () -> cursor.BTRV(15));
    assertThrows(PsqlInvalidObjectException.class, () -> table.setDataFileOwner("x", 0));
    assertThrows(PsqlInvalidObjectException.class, () -> session.connectToDatabase());
  }
}
