/*
 * Stand-in for the record-manager engine (not the real engine): its database registry. Each
 * subdirectory of the root directory (system property engine.root, default stubs/data) that holds
 * a FILE.DDF is a database of that name; any host name answers for this machine.
 */
package enginestandin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Registry
{
  private Registry()
  {
  }

  private static File root()
  {
    return new File(System.getProperty("engine.root", "stubs/data"));
  }

  /** @return the names of the databases on a host */
  public static String[] databaseNames(String host)
  {
    List<String> names = new ArrayList<>();
    File[] dirs = root().listFiles();
    for (int i = 0; dirs != null && i < dirs.length; i++)
      if (new File(dirs[i], "FILE.DDF").isFile())
        names.add(dirs[i].getName());
    names.sort(null);
    return names.toArray(new String[0]);
  }

  /** @return the directory of a database, or null when the host has no database of that name */
  public static String databaseDirectory(String host, String dbName)
  {
    File dir = new File(root(), dbName);
    return new File(dir, "FILE.DDF").isFile() ? dir.getAbsolutePath() : null;
  }
}
