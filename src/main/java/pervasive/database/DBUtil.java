package pervasive.database;

/** Helpers shared by the cursors, tables and row sets. */
final class DBUtil
{
  private DBUtil()
  {
  }

  static boolean is64BitVM()
  {
    String model = System.getProperty("sun.arch.data.model");
    if (model != null)
      return model.equals("64");
    // Falls back to os.arch when the VM does not set sun.arch.data.model.
    return System.getProperty("os.arch", "").contains("64");
  }

  static void openDBResource(SCursor cursor, DBURI uri, String owner) throws PsqlException
  {
    openDBResource(cursor, uri, owner, (byte) 0);
  }

  /** Opens the table that the URI names on the cursor, with the owner name if there is one. */
  static void openDBResource(SCursor cursor, DBURI uri, String owner, byte openMode) throws PsqlException
  {
    String name = uri.toString();
    // Each length includes one byte for the terminating zero.
    cursor.setKZString(0, name.length() + 1, name);
    if (owner == null)
      cursor.setDInt1(0, (byte) 0);
    else
      cursor.setDZString(0, owner.length() + 1, owner);
    int status = cursor.BTRV(0, openMode);
    if (status != 0)
      throw new PsqlOperationException(0, status, MessageCatalog.getTableOpenMsg(name, owner));
  }
}
