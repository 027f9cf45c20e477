package pervasive.database;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A session connected to a copy of the sample database, closed after each test. */
abstract class SampleSessionTest
{
  /**
   * A new directory for each test, so every test changes its own copy of the sample.
   */
  @TempDir
  Path root;
  Session session;
  Database db;

  @BeforeEach
  void openSample() throws PsqlException
  {
    SampleDatabase.copy(root, "sample");
    session = Driver.establishSession();
    db = session.connectToDatabase("localhost", "sample", null, null);
  }

  @AfterEach
  void closeSession()
  {
    session.close();
  }
}
