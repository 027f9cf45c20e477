/*
 * Builds the text of the library's exception messages, several of them led by the simple class
 * name of the object involved.
 */
package pervasive.database;

/** The texts of the library's exception messages. */
final class MessageCatalog
{
  private MessageCatalog()
  {
  }

  static String getObjectClosedMsg(Object obj)
  {
    // getSimpleName drops the package, so a closed Database gives "Database is closed".
    return obj.getClass().getSimpleName() + " is closed";
  }

  static String getIllegalArgumentMsg(Object obj, String method, String param, String value)
  {
    return obj.getClass().getSimpleName() + "." + method + ": illegal value " + value + " for " + param;
  }

  static String getNoDataFileOwnerMsg()
  {
    return "The data file has no owner name";
  }

  static String getTableOpenMsg(String path, String owner)
  {
    // The owner appears only when one is given, as in the dictionary opens of JNIBTRV, which pass
    // null.
    return "Cannot open " + path + (owner == null ? "" : " with owner " + owner);
  }

  static String getInvalidDataPathMsg(String dataPath)
  {
    return "No data file found under the data path " + dataPath;
  }

  static String getTimestampFormatErrorMsg()
  {
    return "Timestamp format must be yyyy-mm-dd hh:mm:ss[.fffffffff]";
  }

  static String getNullValueErrorMsg(String column)
  {
    return "Column " + column + " is null";
  }

  static String getUnsupportedConversionMsg(Object obj, String method, int type, String javaType)
  {
    return obj.getClass().getSimpleName() + "." + method + ": column type " + type
        + " cannot be converted to " + javaType;
  }

  static String getArgumentToLongMsg(Object obj, String method, Integer max)
  {
    // A null max prints as the word null through string concatenation.
    return obj.getClass().getSimpleName() + "." + method + ": value longer than " + max;
  }

  static String getConversionExMsg(Object obj, Exception e, String method, int type, String javaType)
  {
    // The cause's message follows the unsupported-conversion text after a colon.
    return getUnsupportedConversionMsg(obj, method, type, javaType) + ": " + e.getMessage();
  }

  static String getNonNullableColumnMsg(String column)
  {
    return "Column " + column + " cannot be null";
  }

  static String getMissingFieldsMsg(Row row)
  {
    return "The row does not hold all columns of its table";
  }

  static String getInvalidPositionMsg(Row row, int position)
  {
    return "The row has no valid position (" + position + ")";
  }
}
