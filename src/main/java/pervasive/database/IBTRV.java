/*
 * The calls the library makes into the engine: an operation call that returns a status and fills
 * an OpResult, buffer creation, dictionary and database-name lookups, and closing.
 */
package pervasive.database;

/** The library's link to the engine. */
interface IBTRV
{
  int invoke(short operation, byte[] posBlock, IOBuffer data, int sendLength, IOBuffer key,
             short keyNumber, int recvLength, short keyLength, byte[] clientID, OpResult result);

  IOBuffer createIOBuffer(int size, String charsetName);

  TableDDFInfo getTableDDFInfo(String tableName) throws PsqlException;

  String[] getDatabaseNames(String host) throws PsqlException;

  void close();
}
