package pervasive.database;

/** What an engine call hands back beside its status. */
class OpResult
{
  /**
   * Left unchanged by invoke when the engine gives no address.
   */
  int position;       // Address of the current record after the call
  int recDataLength;  // Number of data buffer bytes returned
}
