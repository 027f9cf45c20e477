package pervasive.database;

import java.util.Enumeration;
import java.util.Set;

////////////////////////////////////////////////////////////////////////////////
//
//  Provides a subset of the public interface for accessing table definitions.
//  This implementation does not allow the modifications of a table schema.
//
////////////////////////////////////////////////////////////////////////////////

/**
* Provides access to table definition properties and methods.
*/

public class TableMetaData extends BufferMetaData implements Consts
{
// Common properties
  Table m_parent;           // Parent definition

  /**
   * Only one type 12 or 13 column is allowed, and it must sit at or past the highest fixed offset.
   * After it, every fixed column must lie below that offset.
   */
  boolean m_vartable = false; // Do we have at least one long or variable sized column

// Here are the 'permanent' fields - these reflect current config on disk.
  int m_permpagesize = 4096;
  /**
   * The perm* fields hold the committed values. setValues and resetValues copy between them and
   * the working fields.
   */
  int m_permextradups = 0;
  int m_permprealloc = 0;
  int m_permfileflags = 0;

  int m_pagesize = 4096;
  int m_extradups = 0;
  int m_prealloc = 0;
  int m_fileflags = 0;

  private boolean m_previousWasBit = false;

  /**
   * Lengths indexed by type code, from 0 to 20.
   */
  static int[] m_dlen = {   // data lengths by type
    1,
    2,
    4,
    4,
    4,
    6,
    6,
    2,
    6,
    4,
    2,
    2,
    2,
    5,
    2,
    2,
    1,
    6,
    6,
    8,
    8
  };

  TableMetaData(Table tParent)
  {
    super(tParent);
    m_parent = tParent;
  }

/**
* Retrieves the name of the table described by this object.
@return A string containing the table name
*/

  public String getTableName()
  {
    return m_parent.m_tname;
  }
/**
* Retrieves the name of the data file which stores the contents of the table specified for the current TableMetaData instance.
@return A string containing a data file name
*/

  public String getDataFileName()
  {
    return m_parent.m_dfname;
  }

  public String getDataFilePath()
  {
    return m_parent.m_datapath;
  }

/**
* Retrieves the number of indexes defined in the table specified for the current
TableMetaData instance.
@return An integer value containing the number of indexes
*/

  public int getIndexCount()
  {
    return m_parent.m_indcount;
  }

/**
* Retrieves the names of every index defined in the table specified for the
current TableMetaData instance.
@return An array of strings containing the index names
*/

  public String[] getIndexNames()
  {
    Set keys = m_parent.m_indnames.keySet();
    // The order follows the hashtable, not the index numbers.
    return (String[]) keys.toArray(new String[keys.size()]);
  }

/**
* Gets the number of a specified index.
<br>The indexName must match an index name defined for the table.
@param indexName The name of the index to be returned
@return An integer containing the number of the specified index, or -1 if there is no such index
*/

  public int findIndex(String indexName)
  {
    if (m_parent.m_indnames.get(indexName) == null)
      return -1;
    else
      return m_parent.m_indexes.indexOf(m_parent.m_indnames.get(indexName));
  }

/**
* Gets the definition of a specified index.
* @param idxNo Number of the index to be described.
@return An IndexMetaData object containing the index definition
* @see IndexMetaData
*/

  public IndexMetaData getIndexDef(int idxNo)
  {
    return (IndexMetaData) m_parent.m_indexes.elementAt(idxNo);
  }

/**
* Gets the definition of a specified index.
* @param indexName Name of the index to be described
@return An IndexMetaData object containing the index definition
* @see IndexMetaData
*/

  public IndexMetaData getIndexDef(String indexName)
  {
    return (IndexMetaData) m_parent.m_indnames.get(indexName);
  }

/**
* Retrieves the data file flag, which specifies the file attributes.
@return Description of the file options specified
*/

  public int getDataFileFlag()
  {
    return m_fileflags;
  }
/**
* Gets the length of the base rows in the specified data file.
* @return Length of the base rows in the data file
*/

  public int getBaseRowLength()
  {
    return m_highoffs;
  }
/**
* Gets the logical page size of the specified data file.
* @return Page size of the data file
*/
  public int getPageSize()
  {
    return m_pagesize;
  }

/**
* Gets the extra duplicate pointers of the data file.
* @return Number of extra duplicate pointers
*/

  public int getExtraDupPtrs()
  {
    return m_extradups;
  }

/**
* Gets the space to be preallocated for the data file.
* @return Size of space to be preallocated
*/

  public int getPreAlloc()
  {
    return m_prealloc;
  }

  void addColumn(int offset,        String name,
                 int dataType,      int size,
                 int vscale,        boolean nullable, boolean binary)
  {
    int endOffset = offset + size - 1;
    if (m_hcol.containsKey(name))
      throw new IllegalArgumentException(
          MessageCatalog.getIllegalArgumentMsg(this,"addColumn", "cName",name));
    if (dataType == 12 || dataType == 13)   // variable length types
    {
      if (m_vartable == true)
        throw new IllegalArgumentException(MessageCatalog.getIllegalArgumentMsg(this, "addColumn", "dType", Integer.toString(dataType)));
      else
      {
        if (offset < m_highoffs)
          throw new IllegalArgumentException(MessageCatalog.getIllegalArgumentMsg(this, "addColumn", "offset", Integer.toString(offset)));
        else
          m_vartable = true;
      }
    }
    else
    {
      if (m_vartable == true)
      {
        if (offset >= m_highoffs)
          throw new IllegalArgumentException(MessageCatalog.getIllegalArgumentMsg(this, "addColumn", "offset",  Integer.toString(offset)));
      }
    }
    ColumnDef cDef= new ColumnDef(name, offset, dataType, size,
                                  vscale, nullable, binary);
    boolean isBit = (dataType == 16);
    // Two bit columns in a row are both appended even when they share an offset, because several
    // bits can share one byte.
    boolean followsBit = (m_previousWasBit && isBit);
    boolean isBetween = (offset < m_highoffs) && (!followsBit);
	if (!isBetween)
	{//	serial, may need augment highbytes
	    m_vcol.addElement(cDef);
	    // For example, offset 10 and size 4 set the high offset to 14.
	    m_highoffs = offset + size;
	    if (isBit)
		m_previousWasBit = true;
	    else
		m_previousWasBit = false;
	}
	else
	{ // Between
	    ColumnDef next;
	    int index = 0;
	    do
	    {
		// This looks for the first column that ends after offset. A column that overlaps an
		// existing one is kept only in m_hcol, not in m_vcol.
		next = (ColumnDef) m_vcol.elementAt(index++);
	    } while ((next.m_recordOffset + next.m_length) <= offset);   // first column ending after offset
	    if (next.m_recordOffset > endOffset)
		m_vcol.insertElementAt(cDef, index - 1);
	}
	m_hcol.put(name, cDef);
  }
/////////////////////////////////////////////////////////////////////////////
//
//    Package
//
/////////////////////////////////////////////////////////////////////////////

	ColumnDef getColumnByOffset(int offset) {
		Enumeration enumeration = m_vcol.elements();
		while (enumeration.hasMoreElements()) {
			ColumnDef column = (ColumnDef) enumeration.nextElement();
			if (column.m_recordOffset == offset)
				return column;
		}
		return null;
	}

  void resetValues()    /* in case of abort*/
  {
    m_pagesize = m_permpagesize;
    m_extradups = m_permextradups;
    m_prealloc = m_permprealloc;
    m_fileflags = m_permfileflags;
  }

  void setValues()      /* in case of commit */
  {
    m_permpagesize = m_pagesize;
    m_permextradups = m_extradups;
    m_permprealloc = m_prealloc;
    m_permfileflags = m_fileflags;
  }
}
