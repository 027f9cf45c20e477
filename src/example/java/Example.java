/*
 * Walks through the library's main calls against a local engine. It opens a session, lists the
 * databases on localhost, connects to the sample database and prints the column layout of its
 * Person table. It then reads every row in order, looks one row up by the IX_NAME key, and inserts
 * a row that it reads back by its record position.
 */
import pervasive.database.ColumnDef;
import pervasive.database.Database;
import pervasive.database.Driver;
import pervasive.database.Index;
import pervasive.database.PsqlEOFException;
import pervasive.database.Row;
import pervasive.database.RowSet;
import pervasive.database.Session;
import pervasive.database.Table;
import pervasive.database.TableMetaData;

/** Lists the databases, prints the sample's Person table, finds a row by key, inserts one. */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    Session session = Driver.establishSession();
    // The finally block closes the session even when a step throws.
    try
    {
      System.out.println("Databases: " + String.join(", ", session.getDatabaseNames("localhost")));
      Database db = session.connectToDatabase("localhost", "sample", null, null);
      Table table = db.getTable("Person");
      TableMetaData meta = table.getTableMetaData();
      for (int i = 0; i < meta.getColumnCount(); i++)
      {
        ColumnDef col = meta.getColumnDef(i);
        System.out.println("Column " + col.getColumnName() + " type " + col.getType()
                           + " offset " + col.getOffset() + " length " + col.getLength());
      }
      RowSet rows = table.createRowSet();
      try
      {
        // The loop ends only through the PsqlEOFException that getNext throws past the last row;
        // any other exception leaves main.
        while (true)
          print(rows.getNext());
      }
      catch (PsqlEOFException end)
      {
        System.out.println("End of table");
      }
      rows.getRowSetMetaData().setAccessPath(meta.findIndex("IX_NAME"));
      Index byName = rows.createIndex("IX_NAME");
      byName.setString("Name", "Adams");
      System.out.print("Found by key: ");
      // The 1 is Consts.EQUAL, so this asks for the row whose Name key equals Adams.
      print(rows.getByIndex(1, byName));
      Row row = rows.createRow();
      row.setString("Name", "Baker");
      row.setInt("Age", 52);
      rows.insertRow(row);
      System.out.print("Inserted: ");
      print(rows.getByAddress(row.getRowPosition()));
    }
    finally
    {
      session.close();
    }
  }

  private static void print(Row row)
  {
    // isNull is tested first because a typed getter on a null column throws
    // PsqlNullValueException.
    System.out.println(row.getInt("ID") + " " + row.getString("Name") + " " + row.getInt("Age")
                       + " " + (row.isNull("Note") ? "(no note)" : row.getString("Note")));
  }
}
