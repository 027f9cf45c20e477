/*
 * Holds the parts of a database address, parses them out of a btrv: string and writes them back
 * out; Database builds one from its URI string to learn the host and database name. The query
 * parameters table, pwd, file and dictionary get their own fields, and any other parameter is kept
 * verbatim in the options.
 */
package pervasive.database;

/**
 * The address of a database, or of a table in it:
 * btrv://user@host/dbname?table=NAME&amp;pwd=PASSWORD. The bare form "btrv:" names no database.
 */
public class DBURI
{
  private static final String SCHEME = "btrv:";
  private String m_user;
  private String m_host;
  private String m_dbName;
  private String m_password;
  private String m_table;
  private String m_file;
  private String m_dictionary;
  private String m_options;

  public DBURI(String user, String host, String dbName, String password,
               String table, String file, String dictionary, String options)
  {
    m_user = user;
    m_host = host;
    m_dbName = dbName;
    m_password = password;
    m_table = table;
    m_file = file;
    m_dictionary = dictionary;
    m_options = options;
  }

  /** Parses the string form. */
  public DBURI(String uri) throws PsqlException
  {
    if (uri == null || !uri.startsWith(SCHEME))
      throw new PsqlException("Not a database URI: " + uri);
    String rest = uri.substring(SCHEME.length());
    // Without // nothing past the scheme is read, so every part stays null and toString gives back
    // the bare scheme.
    if (rest.startsWith("//"))
    {
      rest = rest.substring(2);
      int q = rest.indexOf('?');
      String path = (q < 0) ? rest : rest.substring(0, q);
      int slash = path.indexOf('/');
      String authority = (slash < 0) ? path : path.substring(0, slash);
      int at = authority.indexOf('@');
      m_user = (at < 0) ? null : authority.substring(0, at);
      m_host = authority.substring(at + 1);
      // No slash, or a slash at the very end, leaves the database name null.
      m_dbName = (slash < 0 || slash == path.length() - 1) ? null : path.substring(slash + 1);
      for (String param : (q < 0) ? new String[0] : rest.substring(q + 1).split("&"))
      {
        int eq = param.indexOf('=');
        String name = (eq < 0) ? param : param.substring(0, eq);
        // A parameter without = gets an empty value.
        String value = (eq < 0) ? "" : param.substring(eq + 1);
        if (name.equals("table"))
          m_table = value;
        else if (name.equals("pwd"))
          m_password = value;
        else if (name.equals("file"))
          m_file = value;
        else if (name.equals("dictionary"))
          m_dictionary = value;
        else
          m_options = (m_options == null) ? param : m_options + "&" + param;
      }
    }
  }

  /** @return the URI of a table in a database */
  public static DBURI createTableURI(String host, String dbName, String table)
  {
    return new DBURI(null, host, dbName, null, table, null, null, null);
  }

  public String getHost()
  {
    return m_host;
  }

  public String getDBName()
  {
    return m_dbName;
  }

  @Override
  public String toString()
  {
    // The bare scheme comes back here even if a table or options are set.
    if (m_host == null && m_dbName == null)
      return SCHEME;
    StringBuilder sb = new StringBuilder(SCHEME).append("//");
    if (m_user != null)
      sb.append(m_user).append('@');
    sb.append(m_host == null ? "" : m_host).append('/').append(m_dbName == null ? "" : m_dbName);
    String sep = "?";
    // Named parameters always come out in this order with the options last, so the result may
    // order them differently from the string that was parsed.
    String[][] params = {{"table", m_table}, {"file", m_file}, {"dictionary", m_dictionary}, {"pwd", m_password}};
    for (String[] p : params)
    {
      if (p[1] != null)
      {
        sb.append(sep).append(p[0]).append('=').append(p[1]);
        sep = "&";
      }
    }
    if (m_options != null)
      sb.append(sep).append(m_options);
    return sb.toString();
  }
}
