/*
 * Test helper that gives each name its own copy of the sample files under one root and points the
 * engine.root property at that root.
 */
package pervasive.database;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Copies stubs/data/sample into a temporary engine root, under each name given. */
final class SampleDatabase
{
  private SampleDatabase()
  {
  }

  static Path copy(Path root, String... names)
  {
    try
    {
      for (String name : names)
      {
        Path dir = Files.createDirectories(root.resolve(name));
        // Files.copy without options throws if a target file exists, so each name must be new
        // under the root; the listing stream is closed after each directory.
        try (var files = Files.list(Paths.get("stubs/data/sample")))
        {
          for (Path f : (Iterable<Path>) files::iterator)
            Files.copy(f, dir.resolve(f.getFileName()));
        }
      }
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    System.setProperty("engine.root", root.toString());
    return root;
  }
}
