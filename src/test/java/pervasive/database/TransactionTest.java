/*
 * Tests session transactions over the Log tables of two databases, sample and other, copied into
 * one temporary root and opened through one session. One transaction covers both databases: abort
 * undoes the inserts in both and commit keeps them. Results are read through a separate
 * short-lived session, and the tests also check the statuses for a second start and for a commit
 * without a transaction, and the abort done by closing the session.
 */
package pervasive.database;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionTest
{
  @TempDir
  Path root;
  Session session;
  Table first;
  Table second;

  @BeforeEach
  void open() throws PsqlException
  {
    // Both copies come from the same sample files, so each Log starts as 30, 20, 10.
    SampleDatabase.copy(root, "sample", "other");
    session = Driver.establishSession();
    first = session.connectToDatabase("localhost", "sample", null, null).getTable("Log");
    second = session.connectToDatabase("localhost", "other", null, null).getTable("Log");
  }

  @AfterEach
  void close()
  {
    session.close();
  }

  static void insert(Table table, int seq) throws PsqlException
  {
    RowSet rows = table.createRowSet();
    Row row = rows.createRow();
    row.setInt("Seq", seq);
    rows.insertRow(row);
  }

  /**
   * Opens its own session and closes it in finally, so reading leaves nothing open; rows come in
   * physical order since Log has no index.
   */
  static List<String> seqs(String db) throws PsqlException
  {
    Session reader = Driver.establishSession();
    try
    {
      return RowSetTest.readAll(reader.connectToDatabase("localhost", db, null, null).getTable("Log").createRowSet(), "Seq");
    }
    finally
    {
      reader.close();
    }
  }

  @Test
  void abortPutsBackAndCommitKeepsTheRowsOfEveryDatabase() throws PsqlException
  {
    session.startTransaction(Consts.CONCURRENT_TRANSACTION);
    insert(first, 1);
    insert(second, 2);
    session.abortTransaction();
    assertEquals(List.of("30", "20", "10"), seqs("sample"));
    assertEquals(List.of("30", "20", "10"), seqs("other"));

    session.startTransaction(Consts.EXCLUSIVE_TRANSACTION);
    insert(first, 1);
    insert(second, 2);
    session.commitTransaction();
    // Committed rows follow the sample rows in physical order.
    assertEquals(List.of("30", "20", "10", "1"), seqs("sample"));
    assertEquals(List.of("30", "20", "10", "2"), seqs("other"));
  }

  @Test
  void aSecondStartAndACommitWithoutTransactionFail() throws PsqlException
  {
    session.startTransaction(Consts.CONCURRENT_TRANSACTION);
    PsqlOperationException again = assertThrows(PsqlOperationException.class,
        () -> session.startTransaction(Consts.CONCURRENT_TRANSACTION));
    // Status 37 for a start while a transaction is running; after the commit, a second commit
    // finds none and gets status 39.
    assertEquals(37, again.getErrorCode());
    session.commitTransaction();
    PsqlOperationException none = assertThrows(PsqlOperationException.class, session::commitTransaction);
    assertEquals(39, none.getErrorCode());
  }

  @Test
  void closingTheSessionAbortsItsTransaction() throws PsqlException
  {
    session.startTransaction(Consts.CONCURRENT_TRANSACTION);
    RowSet rows = first.createRowSet();
    Row row = rows.getNext();
    // The deleted first row and the inserted 5 are both undone when close aborts the open
    // transaction.
    rows.deleteRow(row);
    insert(first, 5);
    session.close();
    assertEquals(List.of("30", "20", "10"), seqs("sample"));
  }
}
