/*
 * Checks record locks between two sessions on Person: db from SampleSessionTest acts for session
 * A, and openSecondSession opens session B, which is closed after each test. status runs a call
 * that must fail with PsqlOperationException and returns its error code, 84 while the other
 * session holds the lock; OwnerTest uses it as well. The tests cover single and multiple record
 * locks, unlocking, locked reads while prefetching, and closing a row set.
 */
package pervasive.database;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LockTest extends SampleSessionTest
{
  Session b;
  Table tableA;
  Table tableB;

  @BeforeEach
  void openSecondSession() throws PsqlException
  {
    tableA = db.getTable("Person");
    b = Driver.establishSession();
    tableB = b.connectToDatabase("localhost", "sample", null, null).getTable("Person");
  }

  @AfterEach
  void closeSecondSession()
  {
    b.close();
  }

  static int status(Executable call)
  {
    return assertThrows(PsqlOperationException.class, call::run).getErrorCode();
  }

  /**
   * Declared here so the lambdas may throw the checked PsqlException; status adapts it with
   * call::run.
   */
  interface Executable
  {
    void run() throws PsqlException;
  }

  @Test
  void aSingleRecordLockHoldsOffAnotherSessionUntilUnlocked() throws PsqlException
  {
    RowSet rowsA = tableA.createRowSet();
    Row locked = rowsA.getNext(Consts.SINGLE_LOCK_NOWAIT);
    RowSet rowsB = tableB.createRowSet();
    // B is refused a locked read, and then an update of a row it read without a lock.
    assertEquals(84, status(() -> rowsB.getNext(Consts.SINGLE_LOCK_NOWAIT)));
    rowsB.reset();
    Row row = rowsB.getNext();
    row.setInt("Age", 50);
    assertEquals(84, status(() -> rowsB.updateRow(row)));

    rowsA.unlockRow(locked);
    Row again = rowsB.getByAddress(locked.getRowPosition(), Consts.SINGLE_LOCK_WAIT);
    again.setInt("Age", 50);
    rowsB.updateRow(again);
    assertEquals(84, status(() -> rowsA.getByAddress(locked.getRowPosition(), Consts.SINGLE_LOCK_NOWAIT)));
    rowsB.getNext(Consts.SINGLE_LOCK_NOWAIT);     // moving the single lock frees the first row
    // A now locks the row again and sees the Age of 50 that B wrote.
    assertEquals(50, rowsA.getByAddress(locked.getRowPosition(), Consts.SINGLE_LOCK_NOWAIT).getInt("Age"));
  }

  @Test
  void aMultipleRecordLockModeLocksEveryRowReadUntilUnlockAll() throws PsqlException
  {
    // In this lock mode every getNext locks its row, and both rows stay locked until unlockAll.
    RowSet rowsA = tableA.createRowSet(Consts.MULTI_LOCK_NOWAIT, 0);
    Row first = rowsA.getNext();
    Row second = rowsA.getNext();
    RowSet rowsB = tableB.createRowSet();
    assertEquals(84, status(() -> rowsB.getByAddress(first.getRowPosition(), Consts.SINGLE_LOCK_NOWAIT)));
    assertEquals(84, status(() -> rowsB.getByAddress(second.getRowPosition(), Consts.MULTI_LOCK_NOWAIT)));
    rowsA.unlockAll();
    assertEquals(1, rowsB.getByAddress(first.getRowPosition(), Consts.MULTI_LOCK_NOWAIT).getInt("ID"));
    assertEquals(2, rowsB.getByAddress(second.getRowPosition(), Consts.MULTI_LOCK_NOWAIT).getInt("ID"));
  }

  @Test
  void aLockedReadWhilePrefetchingReadsTheNextRow() throws PsqlException
  {
    RowSet rows = db.getTable("Log").createRowSet();
    // The first getNext fetches three rows; the locked read that follows still returns the next
    // row, 20, not the first again.
    rows.getRowSetMetaData().setCountForRetrieval(3);
    assertEquals(30, rows.getNext().getInt("Seq"));
    assertEquals(20, rows.getNext(Consts.SINGLE_LOCK_NOWAIT).getInt("Seq"));
  }

  @Test
  void closingARowSetFreesItsLocks() throws PsqlException
  {
    RowSet rowsA = tableA.createRowSet(Consts.SINGLE_LOCK_NOWAIT, 0);
    Row row = rowsA.getNext();
    RowSet rowsB = tableB.createRowSet();
    assertEquals(84, status(() -> rowsB.getByAddress(row.getRowPosition(), Consts.SINGLE_LOCK_NOWAIT)));
    // close frees the lock, so B can lock the row and read Smith.
    rowsA.close();
    assertEquals("Smith", rowsB.getByAddress(row.getRowPosition(), Consts.SINGLE_LOCK_NOWAIT).getString("Name"));
  }
}
