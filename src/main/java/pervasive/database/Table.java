package pervasive.database;

import java.util.Hashtable;
import java.util.Vector;

/**
* This class uniquely identifies each instance of a Table object within a particular
* Database object.
**/

public class Table implements Consts
{
  int m_indcount = 0;                 // Number of database indexes
  String m_tname;                     // Table name
  String m_dfname;                    // Data file name in file system
  String m_owner;                     // Optional owner name
  Database m_parent;                  // The parent Database object
  TableMetaData m_meta;               // Table meta data
  Vector m_rowsets = new Vector();    // List of rowsets
  Vector m_indexes = new Vector();    // Vector of indexes
  Hashtable m_indnames = new Hashtable(); // Hash lookup by name
  SCursor m_cursor;                 // Cursor used for table level operations
  String m_datapath;                // Full datapath of data file
  
  private IBTRV m_btrv;
  private int[] m_BLOBColumns = null;
  private String m_charsetName;
  private short m_tableFlag = (short) 0;
  private Vector m_fieldFlagVector = new Vector();
  
  private final short TRUE_NULL_TABLE = (short) 0x40;
  private final short NULLABLE_COLUMN = (short) 0x0004;
  private final short BINARY_COLUMN = (short) 0x1000;

  Table(Database parent, String tName, String owner, String[] driveArray, String charsetName, IBTRV btrv)
    throws PsqlException
  {
    m_parent = parent;
    m_tname = tName;		// No case changes
    m_owner = owner;
    m_btrv = btrv;
    m_charsetName = charsetName;

    //  Set the table meta data and get the table data info
    m_meta = new TableMetaData(this);	// Store all meta data
    // This cursor lives as long as the table and is closed in close(), or right away if the
    // constructor fails.
    m_cursor = parent.createSCursor(SCursor.MAX_BUFFER);

    try
    {
      TableDDFInfo tableDDFInfo = m_btrv.getTableDDFInfo(m_tname);
      m_dfname = tableDDFInfo.dataPath;     // Name in data file system
      this.m_tableFlag = (short) tableDDFInfo.flags;
      buildColumnMD(tableDDFInfo.columnInfo);
      //  Get the meta information about the index(es)

      DBURI tableURI = DBURI.createTableURI(m_parent.getDatabaseURI().getHost(), m_parent.getDatabaseURI().getDBName(), m_tname);
      // The file is opened before the index stat is read. It is then opened again after
      // buildIndexes on the same cursor and URI.
      DBUtil.openDBResource(m_cursor, tableURI, owner);
      buildIndexes(m_cursor, tableDDFInfo);
      DBUtil.openDBResource(m_cursor, tableURI, owner);
      m_datapath = findFullPath(m_cursor, driveArray);
    }
    catch (PsqlException | RuntimeException pex)
    {
      // If any step fails the cursor is closed, so a Table that was never fully built does not
      // hold it open.
      m_cursor.close();
      throw pex;
    }
  }

/**
* Retrieves the Database object to which a Table object belongs.
  @return A Database object uniquely identifying a database
* @see Database
**/

  public Database getDatabase()
  {
    return m_parent;
  }

/**
* Gets the Session object that was used to create the Database object for
the specified Table object.
* @return A Session object uniquely identifying a session.
* @see Session
**/

  public Session getSession()
  {
    return getDatabase().getSession();
  }

/**
* Specifies the charset name for encoding/decoding text field types.
*/

  public void setCharsetName(String charsetName) throws PsqlUnsupportedEncodingException
  {
    if (!CharsetUtils.isSupportedCharsetName(charsetName))
      throw new PsqlUnsupportedEncodingException(charsetName);
    m_charsetName = charsetName;
  }

/**
* Returns the charset name for encoding/decoding text field types.
*/

  public String getCharsetName() {
    return m_charsetName;
  }	
  
/**
* Retrieves a TableMetaData object that contains properties of the table specified for the current Table object instance.
@return A TableMetaData object describing the specified table
@see TableMetaData
**/

  public TableMetaData getTableMetaData()
  {
    return m_meta;
  }

/**
* Creates a read-write rowset. Many of the methods, and all record modification methods,
are part of the RowSet class. Therefore, you must create a read-write rowset
using this method to modify records.
* @exception PsqlException Thrown if an error occurs creating a RowSet object.
* @see RowSet */
  public RowSet createRowSet() throws PsqlException
  {
    return this.createRowSet(0, 0, false);
  }

/**
* Creates a rowset.
* @param readOnly Toggles read-only/read-write capability
* @exception PsqlException Thrown if an error occurs creating a RowSet object.
* @see RowSet
*/

  public RowSet createRowSet(boolean readOnly) throws PsqlException
  {
    return this.createRowSet(0, 0, readOnly);
  }

/**
* Creates a read-write rowset with the lock mode and additional modes specified.
  @param lockmode Locking mode
  @param mode Additional modes
  @return An instance of RowSet
* @see RowSet
*/

  public RowSet createRowSet (int lockmode, int mode) throws PsqlException
  {
    return this.createRowSet(lockmode, mode, false);
  }

/**
* Creates a rowset with the properties specified.
  @param lockmode Locking mode
  @param mode Additional modes
  @param readOnly Toggles read-only/read-write capability
  @return An instance of RowSet
* @see RowSet
*/

  public RowSet createRowSet(int lockmode, int mode, boolean readOnly) throws PsqlException
  {
    RowSet rSet= new RowSet (this, m_btrv, m_owner, mode, lockmode, readOnly, m_charsetName,
                             m_indexes.isEmpty() ? null : (BufferMetaData) m_indexes.firstElement());
    m_rowsets.addElement(rSet);
    return rSet;
  }

/**
* Sets the data file owner.
  @param owner Contains the requested owner name.
  @param ownerOptions Options for setting the owner name.
* @exception PsqlException Thrown if operation was not successful.
	@see #clearDataFileOwner
*/

  public void setDataFileOwner(String owner, int ownerOptions)
    throws PsqlException
  {
    setDataFileOwner(owner, ownerOptions, 0);
  }

  public void setDataFileLongOwner(String owner, int ownerOptions)
  		throws PsqlException
  {
    // The long owner form is the same call with 17000 added to the opcode, which gives 17029.
    setDataFileOwner(owner, ownerOptions, 17000);
  }

  private void setDataFileOwner(String owner, int ownerOptions, int extBTRVOpcode)
    throws PsqlException
  {
    // The size includes one byte for a terminating zero; for example, owner "abc" gives 4 bytes.
    int maxlen = owner.length() + 1;
    m_cursor.setDZString(0, maxlen, owner);
    m_cursor.setKZString(0, maxlen, owner);
    m_cursor.setDataSize(maxlen);
    int status = m_cursor.BTRV(29 + extBTRVOpcode, ownerOptions);   // Set owner
    // A failure here is reported under opcode 29 even when the long form was used.
    if (status > 0)
      throw new PsqlOperationException(29, status);
 	}

/**
* Clears the current data file owner.
* @exception PsqlException Thrown if operation was not successful.
	@see #setDataFileOwner
*/

  public void clearDataFileOwner()
    throws PsqlException
  {
    // This checks only the owner the table was opened with, not an owner set later through
    // setDataFileOwner.
    if (m_owner == null)
      throw new PsqlException (MessageCatalog.getNoDataFileOwnerMsg());
    int status = m_cursor.BTRV(30);   // Clear owner
    // The error reports opcode 29 even though the call sent was 30.
    if (status > 0)
      throw new PsqlOperationException(29, status);
  }

/**
* Closes a Table object and all rowsets associated with the table.
<br><br>Note that closing an object will not commit a transaction if one is active.
*/

  public void close()
  {
    // Each RowSet.close() is expected to remove itself via childClosed, so taking lastElement each
    // time moves through all of them.
    for (int i = m_rowsets.size() - 1; i >= 0; i--)
      ((RowSet) m_rowsets.lastElement()).close();
    m_cursor.close();
  }

  void childClosed(RowSet rowset)
  {
    m_rowsets.removeElement(rowset);
  }

  private void buildColumnMD(TableDDFInfo.ColumnDDFInfo[] columnDDFInfo)
    throws PsqlException
  {
    for (int i = 0; i < columnDDFInfo.length; i++)
    {
      m_meta.addColumn(columnDDFInfo[i].offset,                     // Column offset in record
               columnDDFInfo[i].name.trim(),               // Column name
               columnDDFInfo[i].type,                      // Type of data
               columnDDFInfo[i].size,                      // Length of column
               columnDDFInfo[i].decimal,                   // Decimal places
		 			 isNullableColumn ((short) columnDDFInfo[i].flags),
		 			 isBinaryColumn ((short) columnDDFInfo[i].flags));
	}
  }


/**
* Builds indexes on table.
*/

  private void buildIndexes(SCursor cursor, TableDDFInfo tableDDFInfo)
    throws PsqlException
  {
    getIndexMD(cursor, tableDDFInfo);
  }

/////////////////////////////////////////////////////////////////////////////
//
//    Private
//
/////////////////////////////////////////////////////////////////////////////


  private void getIndexMD(SCursor idxBtrv, TableDDFInfo tableDDFInfo)
    throws PsqlException
  {
    // Locations of stuff read from the key specifications of the stat buffer

    int keyLocation = 16;
    // Offsets of the first key segment's fields in the stat buffer. Each segment spec is 16 bytes,
    // so every one of these moves on by 16 per segment.
    int segOffset = 18;
    int flagsL = 20;
    int typeL = 26;
    int numberL = 30;

    idxBtrv.setDataSize (2000);
    idxBtrv.setKeySize (10);
    idxBtrv.setKeyNumber (0);
    int status = idxBtrv.BTRV(15);   // Stat
    if (status > 0)
    {
      // On status 22 the stat call is retried once with the largest buffer. Any other positive
      // status is thrown.
      if (status == 22)   // Buffer too short, retry with a larger one
      {
        idxBtrv.setDataSize (SCursor.MAX_BUFFER);
        int rc = idxBtrv.BTRV(15);
        if (rc > 0)
          throw new PsqlOperationException(15, rc);
      }
      else
        throw new PsqlOperationException(15, status);
    }
    m_meta.m_fileflags = idxBtrv.getDInt2(10);  // File flags

    // The index count comes from bytes 4 and 5 of the stat result. Each index then reads segments
    // until one has no 0x10 flag.
    for (int numIndexes = idxBtrv.getDInt2(4); numIndexes > 0; numIndexes--)
    {
      boolean first  = true; //Flag for first segment

      // Read the index number
      byte index = idxBtrv.getDBytes(numberL,1)[0];
			int segCounter = 0;
      short segFlags;

			// read this index until no more segments

      do
      {
        short absPos  = idxBtrv.getDInt2(keyLocation);     // Absolute key position
        short segLen  = idxBtrv.getDInt2(segOffset);         // Segment length
        segFlags= idxBtrv.getDInt2(flagsL);
	      int segType= idxBtrv.getDBytes(typeL,1)[0] & 0xFF; //unsign
  			TableDDFInfo.IndexDDFInfo indexDDFInfo = null;
  			String indexName = null;
	      // A segment type of 255 is skipped without a name lookup. Segment numbers count only the
	      // segments that are not skipped.
	      if (segType != 255)
	      {
  				indexDDFInfo = findIndexDDFInfo(index, segCounter++, tableDDFInfo.indexInfo);
  				// If no DDF entry matches the index and segment, the lookup returns null and this
  				// line throws.
  				indexName = indexDDFInfo.name;
		    	// get the type
  				segType = m_meta.getColumnDef(indexDDFInfo.columnName).getType();
		    }
        if (segType == 255)
        {
          keyLocation += 16;
          segOffset += 16;
          flagsL += 16;
          typeL += 16;
          numberL += 16;
        }
       	else
       	{
        int indexFlags = segFlags & 0x6cb;
        int indexInfoFlags = indexDDFInfo.flags;

	ColumnDef column = m_meta.getColumnByOffset(absPos - 1);

	IndexDef segmentDef;
	if (column == null)
	    segmentDef = new IndexDef(null, (absPos - 1), segType, segLen,
				0, false, false,
				indexFlags, indexInfoFlags);
	else
	    segmentDef = new IndexDef(column.getColumnName(), (absPos - 1), segType, segLen,
				0, column.isNullable(), column.isBinary(),
				indexFlags, indexInfoFlags);
	if (first) {
	    // The vector is grown so the slot at this index exists. insertElementAt then moves any
	    // placeholders up rather than replacing them.
	    if (m_indexes.size() < index)
		m_indexes.setSize(index + 1);
	    IndexMetaData imd = new IndexMetaData(this, segmentDef, true, indexName);
	    m_indexes.insertElementAt(imd, index);
	    if (indexName != null)
		m_indnames.put(indexName, imd);
	    m_indcount++;
	    first = false;
	}
	else
	{
	    // Later segments of the same index are added to the metadata created for its first
	    // segment.
	    IndexMetaData imd = (IndexMetaData) m_indexes.elementAt(index);
	    imd.addOrig(segmentDef);
	}
	    keyLocation += 16;
	    segOffset += 16;
	    flagsL += 16;
	    typeL += 16;
	    numberL += 16;
        }
      } while ((segFlags & 0x10) != 0);   // More segments follow
    }
  }

	private TableDDFInfo.IndexDDFInfo findIndexDDFInfo(int index, int segment, TableDDFInfo.IndexDDFInfo[] indexDDFInfo) {
		for (int i = 0; i < indexDDFInfo.length; i++) {
			if (indexDDFInfo[i].index == index && indexDDFInfo[i].segment == segment) {
				return indexDDFInfo[i];
			}
		}
		return null;
	}

	private boolean isTrueNullTable() {
		return (this.m_tableFlag & TRUE_NULL_TABLE) == TRUE_NULL_TABLE;
	}

	private boolean isNullableColumn(short fieldFlags) {
		if (isTrueNullTable()) {
			return (fieldFlags & NULLABLE_COLUMN) == NULLABLE_COLUMN;
		} else {
			return false;
		}
	}

	private boolean isBinaryColumn(short fieldFlags) {
		// The flag is a short, so the comparison with > 0 holds only for bits below 0x8000. 0x1000
		// meets that.
		return (fieldFlags & BINARY_COLUMN) > 0;
	}

	/*
	 * Cycles through possible drives locating the file presuming the drive letter
	 * is the only thing different.
	 */
	private String findFullPath(SCursor btrv, String[] driveArray) throws PsqlException {
		int status = 0;
		String dfPath = null;
		for (int i = 0; i < driveArray.length; i++) {
			String path = driveArray[i] + m_dfname;
			if (m_owner != null && m_owner.length() > 0) {
				btrv.setDZString(0, m_owner.length() + 1, m_owner);
			}
			btrv.setKZString(0, path.length() + 1, path);
			btrv.setKeySize(path.length() + 1);
			status = btrv.BTRV(0);   // Open

			// Status 12 moves on to the next drive prefix. Any other error stops the search at
			// once. If no drive works, the last status is reported.
			if (status != 0) {
				if (status == 12) {
					continue;   // File not found, try the next drive
				}
				throw new PsqlOperationException(0, status, MessageCatalog.getTableOpenMsg(path, m_owner));
			}
			dfPath = path;
			break;
		}
		if (dfPath == null) {
			throw new PsqlOperationException(0, status,
					MessageCatalog.getInvalidDataPathMsg(this.m_parent.m_dataPath));
		}
		return dfPath;
	}
}
