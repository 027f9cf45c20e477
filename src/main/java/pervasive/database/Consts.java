package pervasive.database;

/** Values that callers pass to the library's calls. */
public interface Consts
{
  // Lock options for RowSet reads and Table.createRowSet
  int AUTO_LOCK = 0;             // the RowSet's own lock mode
  int SINGLE_LOCK_WAIT = 100;    // single record lock; wait on conflict
  int SINGLE_LOCK_NOWAIT = 200;  // single record lock; no wait
  int MULTI_LOCK_WAIT = 300;     // multiple record lock; wait on conflict
  int MULTI_LOCK_NOWAIT = 400;   // multiple record lock; no wait

  // Relations for RowSet.getByIndex and filter terms
  int EQUAL = 1;
  int GREATER = 2;
  int LESS = 3;
  int NOT_EQUAL = 4;
  int GREATER_OR_EQUAL = 5;
  int LESS_OR_EQUAL = 6;

  // Transaction types for Session.startTransaction
  int EXCLUSIVE_TRANSACTION = 0;
  /**
   * Database.transaction adds the type to the begin operation code, so 1000 gives 1019 and 0
   * leaves 19.
   */
  int CONCURRENT_TRANSACTION = 1000;
}
