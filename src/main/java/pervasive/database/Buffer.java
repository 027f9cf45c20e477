package pervasive.database;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.Date;

/**
    The Buffer class gives access to the column values of a buffer
( a packet of rows returned by the server ), using the column definitions
of its BufferMetaData.
 */

public class Buffer implements Consts {

// member variables

    BufferMetaData m_parent = null;         // metadata about this buffer
    IOBuffer m_buf;
    String m_charsetName;                   // character set translation name
    private boolean m_setToNull = false;    // if true, putObject() marks the
                                            // column as null

// constructors

    Buffer(BufferMetaData parent, IOBuffer buf, String charsetName) {
        m_parent = parent;
        m_buf = buf;
        m_charsetName = charsetName;
    }

// public instance methods


/**
   Gets the Java String object corresponding to the given column in the buffer.

   @param colIndex  the zero based column index for which the String needs to be returned.
 */
    public String getString(int colIndex) {
        return getString(m_parent.getColumnDef(colIndex));
    }

/**
   Gets the Java String object corresponding to the given column name in the buffer.

   @param colName  name of the column for which String needs to be returned.
 */
    public String getString(String colName) {
        return getString(m_parent.getColumnDef(colName));
    }

/**
   Sets the given Java String for the column in the column position specified by 'colIndex'.

   @param colIndex  column position for which value needs to be set.
   @param value     the value to set for column.
 */
    public void setString(int colIndex, String value) {
        setString(value, m_parent.getColumnDef(colIndex));
    }
    
/**
   Sets the given Java String for the column with the specified name in the buffer.

   @param colName  the name of the column for which value needs to be set.
   @param value    the Java String value to set for the column.
 */
    public void setString(String colName, String value) {
        setString(value, m_parent.getColumnDef(colName));
    }

/**
   Converts and gets the given column in the buffer to the Java byte type.
   NOTE: the current implementation supports Java long type for column type integer.

   @param colIndex    the zero based column index for which the byte value to be returned.
 */
    public byte getByte(int colIndex) {
        return getByte(m_parent.getColumnDef(colIndex));
    }

/**
   Converts and gets the given column in the buffer to the Java byte type.
   NOTE: the current implementation supports Java long type for column of type integer.

   @param colName  the name of the column to get Java byte type value from Java long type.
 */
    public byte getByte(String colName) {
        return getByte(m_parent.getColumnDef(colName));
    }

/**
   Converts and sets the given Java byte to the column in the buffer.
   NOTE: the current implementation supports Java long type for column of type integer.

   @param colIndex  column position for which value needs to be set.
   @param value     the value to set for column.
 */
    public void setByte(int colIndex, byte value) {
        setByte(value, m_parent.getColumnDef(colIndex));
    }

/**
   Converts and sets the given Java byte to the given column name in the buffer.
   NOTE: the current implementation supports Java long type for column of type
   integer. 

   @param colName  the name of the column for which value needs to be set.
   @param value    the Java byte value to set for the column.
 */      
    public void setByte(String colName, byte value) {
        setByte(value, m_parent.getColumnDef(colName));
    }

/**
   Converts and gets the given column in the buffer to the Java short type.
   NOTE: The current implementation supports Java long type for Java short type.

   @param colIndex    the zero based column index for which the short value to be returned.
 */
    public short getShort(int colIndex) {
        return getShort(m_parent.getColumnDef(colIndex));
    }

/**
   Converts and gets the given column in the buffer to the Java short type.
   NOTE: the current implementation supports Java long type for the column of type integer.

   @param colName  the name of the column to get Java short type value from Java long type.
 */
    public short getShort(String colName) {
        return getShort(m_parent.getColumnDef(colName));
    }

/**
   Converts and sets the given Java short to the column in the buffer.
   NOTE: the current implementation supports Java long type for the column of type integer.

   @param colIndex  column position for which value needs to be set.
   @param value     the value to set for column.
 */
    public void setShort(int colIndex, short value) {
        setShort(value, m_parent.getColumnDef(colIndex));
    }

/**
   Converts and sets the given Java short to the given column name in the buffer.
   NOTE: the current implementation supports Java long type for the column of type
   integer. 

   @param colName    name of the column for which value needs to be set.
   @param value      the Java short value to set for the column.
 */
    public void setShort(String colName, short value) {
        setShort(value, m_parent.getColumnDef(colName));
    }

/**
   Converts and gets the given column in the buffer to the Java int type.
   NOTE: the current implementation supports Java long type for the column of type
   integer.

   @param colIndex  the zero based column index for which the int value to be returned.
 */
    public int getInt(int colIndex) {
        return getInt(m_parent.getColumnDef(colIndex));
    }

/**
   Converts and gets the given column in the buffer to the Java int type.
   NOTE: Current implementation supports mapping of Java long type of values
   to the column of type integer.

   @param colName  name of the column to get Java int type value from Java long type.
 */
    public int getInt(String colName) {
        return getInt(m_parent.getColumnDef(colName));
    }

/**
   Converts and sets the given Java int to the column in the buffer.
   NOTE: Current implementation supports setting of Java int values for columns of
   type integer.

   @param colIndex  column position for which value needs to be set.
   @param value     the value to set for column.
 */
    public void setInt(int colIndex, int value) {
        setInt(value, m_parent.getColumnDef(colIndex));
    }

/**
   Converts and sets the given Java int to the given column in the buffer.
   NOTE: the current implementation supports Java long type of values for
   columns of type integer.

   @param colName    name of the column for which value needs to be set.
   @param value      the Java int value to set for the column.
 */
    public void setInt(String colName, int value) {
        setInt(value, m_parent.getColumnDef(colName));
    }

/**
   Converts and gets the given column in the buffer to the Java long type.

   @param colIndex  the zero based column position for which the long value to be returned.
 */
    public long getLong(int colIndex) {
        return getLong(m_parent.getColumnDef(colIndex));
    }

/**
   Converts and gets the given column in the buffer to the Java long type.

   @param colName  name of the column that contains the long value to be returned.
 */
    public long getLong(String colName) {
        return getLong(m_parent.getColumnDef(colName));
    }

/**
   Converts and sets the given Java long to the given column position in the buffer.

   @param colIndex  zero based column position where the long value is needed to be set.
   @param value     the value to set for column.
 */
    public void setLong(int colIndex, long value) {
        setLong(value, m_parent.getColumnDef(colIndex));
    }

/**
   Converts and sets the given Java long to the column in the buffer.

   @param colName  name of the column in which the long value is needed to be set.
   @param value    the Java long value to set for the column.
 */
    public void setLong(String colName, long value) {
        setLong(value, m_parent.getColumnDef(colName));
    }

/**
   gets the given column in the buffer to the Java BigInteger type.

   @param colIndex  the zero based column index for which the BigInteger value to be returned.
 */
    public BigInteger getBigInteger(int colIndex) {
        return getBigInteger(m_parent.getColumnDef(colIndex));
    }

/**
   gets the given column in the buffer to the Java BigInteger type.

   @param colName  the name of the column to get Java BigInteger type value
   from Java BigInteger type.
 */
    public BigInteger getBigInteger(String colName) {
        return getBigInteger(m_parent.getColumnDef(colName));
    }

/**
   Converts and sets the given Java BigInteger to the column in the buffer.
   NOTE: the current implementation supports Java BigInteger type for column of type
   integer

   @param colIndex  column position for which value needs to be set.
   @param value     the value to set for column.
 */
    public void setBigInteger(int colIndex, BigInteger value) {
        setBigInteger(value, m_parent.getColumnDef(colIndex));
    }

/**
   Converts and sets the given Java BigInteger to the given column name in the buffer.
   NOTE: the current implementation supports Java BigInteger type for the column of type
   integer. 

   @param colName  the name of the column for which value needs to be set.
   @param value    the Java BigInteger value to set for the column.
 */
    public void setBigInteger(String colName, BigInteger value) {
        setBigInteger(value, m_parent.getColumnDef(colName));
    } 

/**
   converts and gets the given column in the buffer to the Java float type.
   NOTE: the current implementation supports Java double type for the column
   numeric.

   @param colIndex  the zero based column index for which the float value to be returned.
 */
    public float getFloat(int colIndex) {
        return getFloat(m_parent.getColumnDef(colIndex));
    }

/**
   Converts and gets the given column in the buffer to the Java float type.
   NOTE: the current implementation supports Java double type for the column
   numeric.

   @param colName  the name of the column to get Java float type value from Java double type.
 */
    public float getFloat(String colName) {
        return getFloat(m_parent.getColumnDef(colName));
    }

/**
   Converts and sets the given Java float to the column in the buffer.
   NOTE: the current implementation supports Java double type for the
   column of type numeric.

   @param colIndex  column position for which value needs to be set.
   @param value     the value to set for column.
 */
    public void setFloat(int colIndex, float value) {
        setFloat(value, m_parent.getColumnDef(colIndex));
    }

/**
   Converts and sets the given Java float to the column in the buffer.
   NOTE: the current implementation supports Java double type for the
   column of type numeric

   @param colName  the name of the column for which value needs to be set.
   @param value   the Java float value to set for the column.
 */
    public void setFloat(String colName, float value) {
        setFloat(value, m_parent.getColumnDef(colName));
    }

/**
   Converts and gets the given column in the buffer to the Java double type.
   NOTE: the current implementation supports Java double type for the column
   numeric.

   @param colIndex  the zero based column index for which the double value to be returned.
 */
    public double getDouble(int colIndex) {
        return getDouble(m_parent.getColumnDef(colIndex));
    }

/**
   Converts and gets the given column in the buffer to the Java double type.
   NOTE: the current implementation supports Java double type for the column
   numeric.

   @param colName  the name of the column to get Java double type value from Java double type.
 */
    public double getDouble(String colName) {
        return getDouble(m_parent.getColumnDef(colName));
    }

/**
   Converts and sets the given Java double to the column in the buffer.
   NOTE: the current implementation supports Java double type for the 
   column of type numeric.

   @param colIndex  column position for which value needs to be set.
   @param value     the value to set for column.
 */
    public void setDouble(int colIndex, double value) {
        setDouble(value, m_parent.getColumnDef(colIndex));
    }

/**
   Converts and sets the given Java double to the column in the buffer.
   NOTE: the current implementation supports Java double type for the
   column of type numeric

   @param colName  the name of the column for which value needs to be set.
   @param value    the Java double value to set for the column.
 */
    public void setDouble(String colName, double value) {
        setDouble(value, m_parent.getColumnDef(colName));
    }

/**
   gets the given column in the buffer to the Java BigDecimal type.
   NOTE: the current implementation supports Java BigDecimal type for the
   column of type numeric

   @param colIndex  the zero based column index for which the BigDecimal value to be returned.
 */
    public BigDecimal getBigDecimal(int colIndex) {
        return getBigDecimal(m_parent.getColumnDef(colIndex));
    }

/**
   gets the given column in the buffer to the Java BigDecimal type.
   NOTE: the current implementation supports Java BigDecimal type for the
   column of type numeric

   @param colName  the name of the column to get Java BigDecimal
   value from Java BigDecimal type.
 */
    public BigDecimal getBigDecimal(String colName) {
        return getBigDecimal(m_parent.getColumnDef(colName));
    }

/**
   Converts and sets the given Java BigDecimal to the column in the buffer.
   NOTE: the current implementation supports Java BigDecimal type for the
   column of type numeric

   @param colIndex  column position for which value needs to be set.
   @param value     the value to set for column.
 */
    public void setBigDecimal(int colIndex, BigDecimal value) {
        setBigDecimal(value, m_parent.getColumnDef(colIndex));
    }

/**
   Converts and sets the given Java BigDecimal to the given column name in the buffer.
   NOTE: the current implementation supports Java BigDecimal type for the
   column of type numeric 

   @param colName  the name of the column for which value needs to be set.
   @param value    the Java BigDecimal value to set for the column.
 */
    public void setBigDecimal(String colName, BigDecimal value) {
        setBigDecimal(value, m_parent.getColumnDef(colName));
    }

/**
    Gets the given column in the buffer to the Java boolean type.
    
    @param colIndex the column index for which the boolean value to be returned.
 */
    public boolean getBoolean(int colIndex) {
        return getBoolean(m_parent.getColumnDef(colIndex));
    } 

/**
    Gets the given column in the buffer to the Java boolean type.
    
    @param colName Name of the column to retrieve the boolean value.
 */
    public boolean getBoolean(String colName) {
        return getBoolean(m_parent.getColumnDef(colName));
    } 

/**
    Sets the given boolean to the column in the buffer for specified index.
    
    @param colIndex    column position where value needs to be set.
    @param value       boolean value to set against the column
 */
    public void setBoolean(int colIndex, boolean value) {
        setBoolean(value, m_parent.getColumnDef(colIndex));
    } 

/**
    Sets the given boolean to the column in the buffer with specified name.
    
    @param colName     name of column to set the boolean value
    @param value       boolean value to set against the column
 */
    public void setBoolean(String colName, boolean value) {
        setBoolean(value, m_parent.getColumnDef(colName));
    } 

/**
   Gets the given column in the buffer as a byte array.
   
   @param colIndex  column position to get the binary value from.
 */
    public byte[] getBytes(int colIndex) {
        return getBytes(m_parent.getColumnDef(colIndex));
    }

/**
   Gets the given column in the buffer as a byte array. 
   
   @param colName  the name of the column to get byte array from the column name.
 */
    public byte[] getBytes(String colName) {
        return getBytes(m_parent.getColumnDef(colName));
    }

/**
   Gets the given column in the buffer as a byte array. 
   
   @param colIndex  column position to get the binary value from.
   @param colOffset the column offset in the buffer record from where the value
   needs to be fetched.
 */
    public byte[] getBytes(int colIndex, int colOffset) {
        return getBytes(m_parent.getColumnDef(colIndex), colOffset);
    }

/**
   Gets the given column in the buffer as a byte array.
   
   @param colName  the name of the column
   @param colOffset  column offset in the bufffer from where the retrieved
   byte array needs to begin.
 */
    public byte[] getBytes(String colName, int colOffset) {
        return getBytes(m_parent.getColumnDef(colName), colOffset);
    }

/**
   Gets at most colLength bytes of the given column in the buffer.
   
   @param colIndex  column position to get the binary value from.
   @param colOffset the column offset from where the value needs to be fetched.
   @param colLength the maximum number of bytes to return.
 */
    public byte[] getBytes(int colIndex, int colOffset, int colLength) {
        return getBytes(m_parent.getColumnDef(colIndex), colOffset, colLength);
    }

/**
   Gets at most colLength bytes of the given column in the buffer.
   
   @param colName  the name of the column
   @param colOffset the column offset from where the value needs to be fetched.
   @param colLength the maximum number of bytes to return.
 */
    public byte[] getBytes(String colName, int colOffset, int colLength) {
        return getBytes(m_parent.getColumnDef(colName), colOffset, colLength);
    }

/**
   Sets the given byte array for the column specified by colIndex in the buffer. 
   
   @param colIndex  column position for which the value needs to be set.
   @param bdata      byte array value containing the value to set
 */
    public void setBytes(int colIndex, byte[] bdata) {
        setBytes(bdata, m_parent.getColumnDef(colIndex));
    }

/**
   Sets the given byte array for the column specified by colName in the buffer.
   
   @param colName  column name for which the value needs to be set.
   @param bdata      byte array value containing the value to set
 */
    public void setBytes(String colName, byte[] bdata) {
        setBytes(bdata, m_parent.getColumnDef(colName));
    }

/**
   Sets the given byte array at the given column offset in the buffer.

   @param colIndex  column position for which value needs to be set.
   @param colOffset the column offset in the buffer where the value needs to be inserted.
   @param bdata byte array value to be added at offset colOffset.
 */
    public void setBytes(int colIndex, int colOffset, byte[] bdata) {
        setBytes(bdata, colOffset, m_parent.getColumnDef(colIndex));
    }

/**
   Sets the given byte array at the given column offset in the buffer.
   
   @param colName  column name for which value needs to be set.
   @param colOffset the column offset in the buffer where the value needs to be inserted.
   @param bdata byte array value to be added at offset colOffset.
 */
    public void setBytes(String colName, int colOffset, byte[] bdata) {
        setBytes(bdata, colOffset, m_parent.getColumnDef(colName));
    }

/**
   get a java.util.Date object representing a date/time in the buffer.
   
   @param colIndex column position to get the date
 */      
    public Date getDate(int colIndex) {
        return getDate(m_parent.getColumnDef(colIndex));
    }
    
/**
   get a java.util.Date object representing a date/time in the buffer.
   
   @param colName column name to get the date
 */      
    public Date getDate(String colName) {
        return getDate(m_parent.getColumnDef(colName));
    }

/**
   Sets the date on the given column in the buffer
   
   @param colIndex column position in the buffer.
   @param value   value to be set
 */    
    public void setDate(int colIndex, Date value) {
        setDate(value, m_parent.getColumnDef(colIndex));
    }
    
/**
   Sets the date on the given column in the buffer
   
   @param colName  name of the column in the buffer.
   @param value   value to be set
 */    
    public void setDate(String colName, Date value) {
        setDate(value, m_parent.getColumnDef(colName));
    }

/**
    Returns the time stamp value of the message buffer for given column index.
    
    @param colIndex column index in the buffer
 */
    public Timestamp getTimestamp(int colIndex) {
        return getTimestamp(m_parent.getColumnDef(colIndex));
    }

/**
    Returns the time stamp value of the message buffer for given column name.
    
    @param colName column name in the buffer
 */
    public Timestamp getTimestamp(String colName) {
        return getTimestamp(m_parent.getColumnDef(colName));
    }

/**
    Sets the time stamp value in the message buffer for given column index.
    
    @param colIndex column index in the buffer
    @param ts       timestamp
 */
    public void setTimestamp(int colIndex, Timestamp ts) {
        setTimestamp(ts, m_parent.getColumnDef(colIndex));
    }
    
/**
    Sets the time stamp value in the message buffer for given column name.
    
    @param colName column name in the buffer
    @param ts       timestamp
 */
    public void setTimestamp(String colName, Timestamp ts) {
        setTimestamp(ts, m_parent.getColumnDef(colName));
    }

/**
     Get the physical size of the buffer.
*/
    int getSize() {
        return m_buf.getSize();
    }

    /**
     Set the given column to 'null'
     
     @param col the column name whose value to be set to 'null'
     */
    public void setNull(String col) {
        setNull(m_parent.getColumnDef(col));
    }

     /**
     Set the given column to 'null'
     
     @param col the column index whose value to be set to 'null'
     */
    public void setNull(int col) {
        setNull(m_parent.getColumnDef(col));
    }

    /**
     checks whether the given column has 'null' value
     
     @param col The column name to be verified for 'null' value
     */
    public boolean isNull(String col) {
        return isNull(m_parent.getColumnDef(col));
    }

    /**
     checks whether the given column has 'null' value
     
     @param col The column index to be verified for 'null' value
     */
    public boolean isNull(int col) {
        return isNull(m_parent.getColumnDef(col));
    }

// private helper methods

	private Object getObject(ColumnDef col) {
	
        // determine if the column has a null value
        if (col.isNullable()) {
            // For a nullable column, the byte just before the column's data is its null indicator,
            // and any nonzero value means null. This check runs before the type switch, so no
            // typed getter ever decodes the placeholder bytes that setNull writes.
            if (m_buf.readByte(col.m_rowsetOffset - 1) != 0)
                // the value in the column is meaningless
                throw new PsqlNullValueException(
                    MessageCatalog.getNullValueErrorMsg(col.getColumnName()));
        }
        
		// The switch below maps each column type code to the Java object it is read as. The typed
		// getters and getString then cast this result, so the object class chosen here for each
		// type code must match the casts they use.
		Object retObj;
		
        // col.m_type holds the column's data type code
        switch(col.m_type) {
		case 0:
			// Fixed-length strings are padded with spaces, so trailing spaces are removed on read.
			// A stored "ab" followed by padding in a 5-byte column comes back as "ab".
			retObj = rTrim(m_buf.readString(col.m_rowsetOffset, col.m_length));
			break;
		case 1: {
			// Signed integers are widened to a Long according to their stored width of 1, 2 or 4
			// bytes. Any other length is read as 8 bytes.
			if (col.m_length == 1)
				retObj = new Long(m_buf.readByte(col.m_rowsetOffset));
			else if (col.m_length == 2)
				retObj = new Long(m_buf.readShort(col.m_rowsetOffset));
			else if (col.m_length == 4)
				retObj = new Long(m_buf.readInteger(col.m_rowsetOffset));
			else
				retObj = new Long(m_buf.readLong(col.m_rowsetOffset));
			break;
		}
		case 2: {
			// A 4-byte float is widened to a Double, so callers always receive a Double for this
			// type whatever its stored width.
			if (col.m_length == 4)
				retObj = new Double(
                    m_buf.readFloat(col.m_rowsetOffset));
			else 
				retObj = new Double(
                    m_buf.readDouble(col.m_rowsetOffset));
            break;
		}
		case 3:
			retObj = m_buf.readDate(col.m_rowsetOffset);
			break;
            
		case 4:
            retObj = m_buf.readTime(col.m_rowsetOffset);
			break;

        case 5:
			retObj = 
                m_buf.readDecimalBigDecimal(col.m_rowsetOffset, col.m_length, col.m_dec);
			break;

        case 6:
			retObj = m_buf.readMoneyBigDecimal(col.m_rowsetOffset, col.m_length);
            break;

        case 7:
			retObj = 
				new Boolean(m_buf.readLogical(col.m_rowsetOffset, col.m_length, 1));
			break;
            
        case 8:
			retObj = m_buf.readNumericBigDecimal(col.m_rowsetOffset, col.m_length, col.m_dec);
			break;

        case 9: {
			if (col.m_length == 4)
				retObj = new Double(
                    m_buf.readBfloat(col.m_rowsetOffset, 4));
			else 
				retObj = new Double(
                    m_buf.readBfloat(col.m_rowsetOffset, 8));
            break;
		}
        case 10:
			// The first byte holds the string's length, so only that many characters are returned
			// rather than the full column width.
			retObj = 
                m_buf.readLString(col.m_rowsetOffset, m_buf.readUnsignedByte(col.m_rowsetOffset));
            break;

        case 11:
			retObj = m_buf.readZString(col.m_rowsetOffset, col.m_length);
            break;

        case 12: {
            // binary data is null terminated
            if (m_buf.getSize() <= col.m_rowsetOffset) {
                // no binary data
                retObj = new byte[0];
                break;
            }
            // The value runs from the column start up to, but not including, the first zero byte.
            // If the first byte is zero, the result is empty.
            int endPos = m_buf.findNullByte(col.m_rowsetOffset);
   			retObj = m_buf.readBytes(col.m_rowsetOffset, endPos - (col.m_rowsetOffset));
	        break;
        }
        case 13: {
            // variable-length binary data is prefixed by its length
            if (m_buf.getSize() <= col.m_rowsetOffset) {
                // no binary data
                retObj = new byte[0];
                break;
            }
            // The first two bytes hold the data length as an unsigned short, and the data starts
            // right after them.
            retObj = m_buf.readBytes(col.m_rowsetOffset + 2, 
                                             m_buf.readUnsignedShort(col.m_rowsetOffset));
    		break;
        }
        case 14:
			// Unsigned integers of 1, 2 or 4 bytes all fit in a Long. For example, a 4-byte
			// 0xFFFFFFFF reads as 4294967295.
			if (col.m_length == 1)
				retObj = new Long(m_buf.readUnsignedByte(col.m_rowsetOffset));
            else if (col.m_length == 2)
				retObj = new Long(m_buf.readUnsignedShort(col.m_rowsetOffset));
            else if (col.m_length == 4)
				retObj = new Long(m_buf.readUnsignedInt(col.m_rowsetOffset));
            else
				retObj = 
                    m_buf.readUnsignedLong(col.m_rowsetOffset);
			break;
        case 15:
			// Only a 2-byte width is handled specially. Every other width is read as a 4-byte
			// integer.
			if (col.m_length == 2)
				retObj = new Long(m_buf.readShort(col.m_rowsetOffset));
            else
				retObj = new Long(m_buf.readInteger(col.m_rowsetOffset));
			break;

        case 16:
			// col.m_dec serves as the bit mask for this flag within the shared byte. Any set bit
			// under the mask reads as true.
			if ((m_buf.readByte(col.m_rowsetOffset) & col.m_dec) > 0)
				retObj = new Boolean(true);
			else
				retObj = new Boolean(false);
			break;
            
		case 17:
            retObj = 	
				m_buf.readSTSBigDecimal(col.m_rowsetOffset, col.m_length, col.m_dec);
			break;

		case 18:
			retObj = 	
				m_buf.readSABigDecimal(col.m_rowsetOffset, col.m_length, col.m_dec);
			break;

        case 19:
			retObj = 
				new Double(m_buf.readCurrency(col.m_rowsetOffset));
			break;
            
        case 20:
            // Type 20 is stored as a single long and converted by Timestamp.valueOf.
            retObj = Timestamp.valueOf(
                m_buf.readLong(col.m_rowsetOffset));
            break;

        case 21:
			retObj = new Long(m_buf.readLong(col.m_rowsetOffset));
			break;

        default: 
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "getObject", col.m_type, ""));
		}		
		return retObj;

	} // getObject

	/**
	 * Writes one column value. The object's class must match the cast for the column type, since
	 * each case casts without checking. The typed setters build the right kind of object for this.
	 */
	private void putObject(Object value, ColumnDef col) {
		
		// set the column's null indicator
        if (m_setToNull) {
            byte[] nullIndicator = new byte[1];
            nullIndicator[0] = 1;
            m_buf.writeBytes(nullIndicator, col.m_rowsetOffset - 1);
        }
        else if (col.isNullable()) {
            byte[] nullIndicator = new byte[1];
            nullIndicator[0] = 0;
            m_buf.writeBytes(nullIndicator, col.m_rowsetOffset - 1);
        }

        switch(col.m_type) {
		case 0: {
            // The check counts Java chars, not the encoded bytes, against the column length.
            if (((String)value).length() > col.m_length)
				throw new IllegalArgumentException(
					MessageCatalog.getArgumentToLongMsg(this, "putObject", new Integer(col.m_length)));

			m_buf.writeString((String)value, col.m_rowsetOffset, col.m_length);
			break;
		}
		case 1: {

			// The Long is narrowed to the stored width. For example, 300 written to a 1-byte
			// column keeps only its low byte, 44.
			if (col.m_length == 1)
				m_buf.writeByte(((Long)value).byteValue(), col.m_rowsetOffset);
			else if (col.m_length == 2)	
				m_buf.writeShort(((Long)value).shortValue(), col.m_rowsetOffset);
			else if (col.m_length == 4)
				m_buf.writeInteger(((Long)value).intValue(), col.m_rowsetOffset);
			else
				m_buf.writeLong(((Long)value).longValue(), col.m_rowsetOffset);
			break;
		}
		case 2: {
			
			if (col.m_length == 4)
				m_buf.writeFloat(((Double)value).floatValue(), col.m_rowsetOffset);
			else
				m_buf.writeDouble(((Double)value).doubleValue(), col.m_rowsetOffset);
			break;
		}
		case 3:
            // A null date column gets a zero integer in its data bytes instead of an encoded date.
            if (m_setToNull) {
                // a null date is written as zero
                m_buf.writeInteger(0, col.m_rowsetOffset);
            }
			else
                m_buf.writeDate((Date)value, col.m_rowsetOffset);
			break;
            
		case 4:

			m_buf.writeTime(((Date)value), col.m_rowsetOffset);
			break;

		case 5:
			m_buf.writeDecimal((String)value, col.m_rowsetOffset, col.m_length, col.m_dec);
			break;

        case 6:
			m_buf.writeMoney((String)value, col.m_rowsetOffset, col.m_length);
			break;

        case 7:
			m_buf.writeLogical(((Boolean)value).booleanValue(), col.m_rowsetOffset, col.m_length, 1);
			break;

        case 8:
			m_buf.writeNumeric((String)value, col.m_rowsetOffset, col.m_length, col.m_dec);
			break;

        case 9: {
			if (col.m_length == 4)
				m_buf.writeBfloat(((Double)value).floatValue(), col.m_rowsetOffset, 4);
			else
				m_buf.writeBfloat(((Double)value).doubleValue(), col.m_rowsetOffset, 8);
            break;
		}

        case 10:
            // One byte of the column is the length prefix, so at most m_length - 1 characters fit.
            // A 10-byte column holds up to 9 characters.
            if (((String)value).length() > col.m_length - 1)
				throw new IllegalArgumentException(
					MessageCatalog.getArgumentToLongMsg(this, "putObject", new Integer(col.m_length - 1)));

			m_buf.writeLString((String)value, col.m_rowsetOffset, col.m_length);
			break;

        case 11: 
            // One byte is reserved for the terminating zero, so at most m_length - 1 characters
            // fit.
            if (((String)value).length() > col.m_length - 1)
				throw new IllegalArgumentException(
					MessageCatalog.getArgumentToLongMsg(this, "putObject", new Integer(col.m_length - 1)));
            
			m_buf.writeZString((String)value, col.m_rowsetOffset, col.m_length);
            break;

        case 12: {
			byte bvalue[] = (byte[])value;
            // One byte is reserved for the zero terminator that getObject searches for, so at most
            // m_length - 1 bytes of data fit.
            if (bvalue.length > col.m_length - 1)
				throw new IllegalArgumentException(
					MessageCatalog.getArgumentToLongMsg(this, "putObject", new Integer(col.m_length - 1)));
            
            m_buf.writeBytes(bvalue, col.m_rowsetOffset, bvalue.length);
            m_buf.writeByte((byte)0, col.m_rowsetOffset + bvalue.length);
            break;
        }
        case 13: {
			byte bvalue[] = (byte[])value;
            // Four bytes are reserved: two for the length prefix and two for the trailing zero
            // bytes. A 10-byte column holds at most 6 data bytes.
            if (bvalue.length > col.m_length - 4)
				throw new IllegalArgumentException(
					MessageCatalog.getArgumentToLongMsg(this, "putObject", new Integer(col.m_length - 4)));

            // The prefix records the exact data length. getObject and getBytes read this many
            // bytes, whatever data lies beyond it.
            m_buf.writeUnsignedShort(bvalue.length, col.m_rowsetOffset);
            m_buf.writeBytes(bvalue, col.m_rowsetOffset + 2, bvalue.length);
            m_buf.writeByte((byte)0, col.m_rowsetOffset + 2 + bvalue.length);
            m_buf.writeByte((byte)0, col.m_rowsetOffset + 2 + bvalue.length + 1);
    		break;
        }
        case 14:
			// Each value is passed to the writer one Java type wider than its stored width,
			// because the unsigned range does not fit the narrower signed type. For example, 255
			// fits a short but not a byte.
			if (col.m_length == 1)
				m_buf.writeUnsignedByte(((Long)value).shortValue(), col.m_rowsetOffset);
            else if (col.m_length == 2)
				m_buf.writeUnsignedShort(((Long)value).intValue(), col.m_rowsetOffset);
            else if (col.m_length == 4)
				m_buf.writeUnsignedInt(((Long)value).longValue(), col.m_rowsetOffset);
            else
				m_buf.writeLong(((Long)value).longValue(), col.m_rowsetOffset);
			break;

        case 15:
			if (col.m_length == 2)
				m_buf.writeShort(((Long)value).shortValue(), col.m_rowsetOffset);
            else
				m_buf.writeInteger(((Long)value).intValue(), col.m_rowsetOffset);
			break;

        case 16: {
			byte lbyte[] = new byte[1];

            // get any other bit fields from the same byte that were set.
            boolean bvalue = ((Boolean)value).booleanValue();
            // Several bit columns can share one byte. The byte is read first, and only the bits
            // under the mask are changed, so that the other flags are kept.
            m_buf.readBytes(lbyte, col.m_rowsetOffset, Math.min(lbyte.length, col.m_length));
            byte b = (byte)col.m_dec;
            if (bvalue == true)
                lbyte[0] |= b;
            else
                lbyte[0] &= ~b;
            m_buf.writeBytes(lbyte, col.m_rowsetOffset, Math.min(lbyte.length, col.m_length));

			break;
        }    
		case 17:
            m_buf.writeSTS((String)value, col.m_rowsetOffset,
                           col.m_length, col.m_dec);
			break;

		case 18:
			m_buf.writeSA((String)value, col.m_rowsetOffset, col.m_length, col.m_dec);
			break;

        case 19:
			m_buf.writeCurrency(((Double)value).doubleValue(), col.m_rowsetOffset);
			break;
            
        case 20:
            // septaValue turns the Timestamp into the stored long, using col.m_dec as its
            // argument.
            m_buf.writeLong(((Timestamp)value).septaValue(col.m_dec),
                col.m_rowsetOffset);
            break;

        case 21:
			m_buf.writeLong(((Long)value).longValue(), col.m_rowsetOffset);
			break;

        default:
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "putObject", col.m_type, ""));
		}	

	}


    /**
     * Reads the column through getObject and turns it into text. Dates and times use the
     * default-locale DateFormat, and binary columns are decoded with the buffer's character set.
     */
    private String getString(ColumnDef col) {
		String sret;
        switch (col.m_type) {
		case 0:
		case 1:
		case 2:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 14:
        case 15:
		case 17:
		case 18:
        case 19: {
			Object sobj = getObject(col);
			// For numeric types this is the wrapper's toString. For example, a Double column
			// holding 2 returns "2.0".
			sret = (sobj == null ? null : sobj.toString());
			break;
		}
		case 3: {
            Object dobj = getObject(col);
			sret = (dobj == null ? null :
					DateFormat.getDateInstance()
					.format((Date)dobj));
			break;
		}

		case 4: {
			Object tobj = getObject(col);
			sret = (tobj == null ? null :
					DateFormat.getTimeInstance()
					.format((Date)tobj));
			break;
		}

        case 12: {
			Object bobj = getObject(col);
			sret = (bobj == null ? null :
					CharsetUtils.createStringFromBytes(
						(byte[])bobj, m_charsetName));
			break;
		}
                    
        case 20: {
            Object tstamp = getObject(col);
            sret = (tstamp == null ? null : 
                    ((Timestamp)tstamp).toString());
            break;
        }

        default: 
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "getString", col.m_type, "String"));
		}

		return sret;

	} // getString
								
    /**
     * Turns text into the object that putObject expects for the column type. Parse failures are
     * rethrown as IllegalArgumentException.
     */
    private void setString(String value, ColumnDef col) {

        switch (col.m_type) {
		case 0:
        case 5:
        case 6:
        case 8:
        case 10:
        case 11:
		case 17:
		case 18:
            // These types are stored from text, so the string is passed through unchanged. The
            // length and format checks happen in putObject and IOBuffer.
            putObject(value, col);
            break;
            
		case 1:
        case 14:
        case 15: {
            Long longval;
            try {
                // The string must be a plain decimal integer. For example, "12" is accepted, but
                // "12.0" throws NumberFormatException, which is turned into
                // IllegalArgumentException.
                longval = new Long(value);
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                    MessageCatalog.getConversionExMsg(this, e, "setString", col.m_type, "String"));
            }
            putObject(longval, col);
			break;
        }

		case 2:
        case 9:
        case 19: {
            Double doubleval;
            try {
                doubleval = new Double(value);
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                    MessageCatalog.getConversionExMsg(this, e, "setString", col.m_type, "String"));
            }
            putObject(doubleval, col);
            break;
        }

		case 3:
        case 4: {
			Date date = null;
            
            try {
                // This uses the default-locale combined date and time format. A string that
                // matches only the date or only the time format fails to parse.
                date = DateFormat.getInstance().parse(value);
            }
            catch (Exception e) {
                throw new IllegalArgumentException(
                    MessageCatalog.getConversionExMsg(this, e, "setString", col.m_type, "String"));
            }
            putObject(date, col);
			break;
        }

        case 7: {
            // This yields true only for "true" in any case. Every other string, including null,
            // gives false and does not throw.
            Boolean lval = new Boolean(value);
            putObject(lval, col);
            break;
        }

        case 12: {
        	// The bytes come from the platform default charset, not m_charsetName, which getString
        	// uses for decoding.
        	putObject(value.getBytes(), col);
            break;
        }

        case 20: {
            Timestamp ts = Timestamp.valueOf(value);
            putObject(ts, col);
            break;
        }

        default:
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "setString", col.m_type, "String"));
        }

    }

    /**
     * The value is read before the type is checked, so a null column throws the null-value
     * exception even when its type could not be converted anyway.
     */
    private byte getByte(ColumnDef col) {
		Object obj = getObject(col);

        switch (col.m_type) { 
		case 1:
        case 14:
			// Narrowing keeps the low 8 bits. For example, a stored 300 returns 44.
			return ((Number)obj).byteValue();
		} 

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "getByte", col.m_type, "byte"));

	} // getByte

    private void setByte(byte value, ColumnDef col) {
		Long lvalue = new Long(value);

        switch (col.m_type) {
		case 1:
		case 14:
			putObject(lvalue, col);
			return;
		}

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "setByte", col.m_type, "byte"));

	} // setByte

    private short getShort(ColumnDef col) {
		Object obj = getObject(col);

        switch (col.m_type) { 
        case 1:
        case 14:
        case 15:
			// Narrowing keeps the low 16 bits. For example, a stored 70000 returns 4464.
			return ((Number)obj).shortValue();
		} 

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "getShort", col.m_type, "short"));

	} // getShort

    private void setShort(short value, ColumnDef col) {
		Long lvalue = new Long(value);

        switch (col.m_type) {
		case 1:
		case 14:
        case 15:
			putObject(lvalue, col);
			return;
		}

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "setShort", col.m_type, "short"));

	} // setShort

    private int getInt(ColumnDef col) {
		Object obj = getObject(col);

        switch (col.m_type) {
		case 1:
        case 14:
        case 15:
			return ((Number)obj).intValue();
		}

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "getInt", col.m_type, "int"));

	} // getInt

    private void setInt(int value, ColumnDef col) {
		Long lvalue = new Long(value);

        switch (col.m_type) {
		case 1:
        case 14:
        case 15:
			putObject(lvalue, col);
			return;
		}

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "setInt", col.m_type, "int"));

	} // setInt

    private long getLong(ColumnDef col) {
		Object obj = getObject(col);

        switch (col.m_type) {
		case 1:
        case 14:
        case 15:
        case 21:
			return ((Number)obj).longValue();
		} 

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "getLong", col.m_type, "long"));

	} // getLong

    private void setLong(long value, ColumnDef col) {
		Long lvalue = new Long(value);

        switch (col.m_type) {
		case 1:
        case 14:
        // Type 15 can be read as a long but is not accepted here.
        case 21:
			putObject(lvalue, col);
			return;
		}

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "setLong", col.m_type, "long"));

	} // setLong

    /**
     * Types 1, 15 and 21 go through the decimal text of the Long. An 8-byte type 14 is already a
     * BigInteger, because getObject returns readUnsignedLong's result unchanged.
     */
    private BigInteger getBigInteger(ColumnDef col) {
		BigInteger bigint = null;

		Object obj = getObject(col);

        switch (col.m_type) { 
		case 1:  
        case 15:
        case 21:
			bigint = new BigInteger(obj.toString()); 
			break;
        case 14: 
            if (col.m_length == 8) {
                bigint = (BigInteger)obj;
                break;
            }
            bigint = new BigInteger(obj.toString());
            break;
        default:
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "getBigInteger", col.m_type, "BigInteger"));
		}

		return bigint;

	} // getBigInteger

    private void setBigInteger(BigInteger bigint, ColumnDef col) {

        switch (col.m_type) {
		case 1:  
        case 14:
        case 21: 
            // longValue keeps only the low 64 bits, so a value outside the long range changes. For
            // example, 2^64 + 5 becomes 5.
            putObject(new Long(bigint.longValue()), col);
            return;
		}

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "setBigInteger", col.m_type, "BigInteger"));

	} // setBigInteger

    private float getFloat(ColumnDef col) {
		Number num = (Number)getObject(col);

        switch (col.m_type) { 
        case 2:
        case 5:
        case 6:
        case 8:
        case 9:
        case 17:
		case 18:
        case 19:
			return num.floatValue();
		} 

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "getFloat", col.m_type, "float"));

	} // getFloat

    private void setFloat(float value, ColumnDef col) {

        // The float is widened to a double, so every setDouble conversion and rule applies here as
        // well.
        setDouble(value, col);

	} // setFloat

    private double getDouble(ColumnDef col) {
		Number num = (Number)getObject(col);

        switch (col.m_type) { 
        case 2:
        case 5:
        case 6:
        case 8:
        case 9:
        case 17:
        case 18:
        case 19:
			return num.doubleValue();
		} 

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "getDouble", col.m_type, "double"));

	} // getDouble

    private void setDouble(double value, ColumnDef col) {
		// Floating types take the Double itself. Decimal-style types take its text, because their
		// writers accept only String values.
		Double dvalue = new Double(value);

        switch (col.m_type) {

        case 2:
        case 9:
        case 19: 
			putObject(dvalue, col);
            break;
        
        case 5:
        case 6:
        case 8:
        case 17:
		case 18:
			// Double.toString can produce exponent notation. For example, 1.0E10 is passed as
			// "1.0E10" to the decimal writer.
			putObject(dvalue.toString(), col);
            break;
        
        default: 
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "setDouble", col.m_type, "double"));
        
        }

	} // setDouble

    private BigDecimal getBigDecimal(ColumnDef col) {

		Number num = (Number)getObject(col);

		BigDecimal dec = null;

        switch (col.m_type) {
                        
        case 2:
        case 9:
        case 19: 
			// new BigDecimal(double) keeps the exact binary value. A stored 0.1 comes back as
			// 0.1000000000000000055511151231257827021181583404541015625.
			dec = new BigDecimal(num.doubleValue());
            break;
            
        case 5:
        case 6:
        case 8:
        case 17:
		case 18:
			// These types are already read as BigDecimal by getObject, so the cast returns that
			// object as is.
			dec = (BigDecimal)num;
            break;
            
        default: 
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "getDouble", col.m_type, "double"));
		} 

        return dec;

	} // getBigDecimal

    private void setBigDecimal(BigDecimal value, ColumnDef col) {

        switch (col.m_type) {

        case 2:
        case 9:
        case 19: 
            putObject(new Double(value.doubleValue()), col);
            break;
        
        case 5:
        case 6:
        case 8:
        case 17:
		case 18:
			// toString may use exponent notation. For example, new BigDecimal("1E+3") gives
			// "1E+3".
			putObject(value.toString(), col);
            break;
            
        default: 
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "setDouble", col.m_type, "double"));
        
        }

	} // setBigDecimal

    private boolean getBoolean(ColumnDef col) {

		boolean retval;

        switch (col.m_type) {
		case 7:
			retval = ((Boolean)getObject(col)).booleanValue();
			break;

        case 16: {
			// The bit is read directly, without the null-indicator check that getObject makes.
			if ((m_buf.readByte(col.m_rowsetOffset) & col.m_dec) > 0)
				retval = true;
			else
				retval = false;
			break;
        }

        default:
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "getBoolean", col.m_type, "boolean"));
		}

		return retval;

	} // getBoolean
    
    private void setBoolean(boolean value, ColumnDef col) {

        switch (col.m_type) {
    	case 7:
        case 16:
            putObject(new Boolean(value), col);
            return;
		}

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "setBoolean", col.m_type, "boolean"));

	} // setBoolean


    /**
     * Types 12, 13, 21 and 22 are treated as variable length, so setBytes(byte[], ColumnDef) skips
     * its whole-column length check for them.
     */
    private boolean isFixedLengthColumn(ColumnDef col) {
        switch (col.m_type) {
        case 12:   // we write out binary data with null term
        case 13:
        case 21:
        case 22:
            return false;
        default:
            return true;
        }
    }


    private byte[] getBytes(ColumnDef col) {
        // Integer.MAX_VALUE means no limit from the caller, so the result size comes from the
        // column type alone.
        return getBytes(col, 0, Integer.MAX_VALUE);
    }

    private void setBytes(byte[] bytes, ColumnDef col) {

        // Only fixed-length types and the 8-byte BLOB header are checked against the full column
        // length here. Variable-length types are checked in the offset-based setBytes.
        if ((isFixedLengthColumn(col) || col.m_type == 21) && (bytes.length > col.getLength()))
            throw new IllegalArgumentException("length of value is greater than the length of column \'"+ col.getColumnName() +"\'");

        setBytes(bytes, 0, col);
    }

    private byte[] getBytes(ColumnDef col, int colOffset) {
        // The column length caps the read. For binary types, the stored length or terminator can
        // make it shorter.
        return getBytes(col, colOffset, col.m_length);
    }

    /**
     * Returns raw bytes starting colOffset bytes into the column's data, never more than length
     * and the type's maximum. For prefixed types, colOffset counts from after the prefix.
     */
    private byte[] getBytes(ColumnDef col, int colOffset, int length) {

        int maxLen;
        switch(col.m_type) {
        case 0:
            maxLen = col.m_length;
            break;
            
		case 1:
		case 2:
		case 3:
		case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 14:
        case 15:
        case 16:
		case 17:
		case 18:
        case 19:
        case 20:
        case 21:
        case 25:
        case 26:
            maxLen = col.m_length;
            break;

        case 10:
            // Only the used characters count. colOffset is moved past the 1-byte prefix, so offset
            // 0 is the first character.
            maxLen = m_buf.readUnsignedByte(col.m_rowsetOffset);
            colOffset = colOffset + 1;
            break;

        case 12: {
            if (m_buf.getSize() <= col.m_rowsetOffset) {
                // no binary data
                byte[] myBytes = new byte[0];
                return(myBytes);
                
            }
            // binary data is null terminated
            if (colOffset >= col.m_length - 1)
                throw new IllegalArgumentException(
                    MessageCatalog.getIllegalArgumentMsg(this, "getBytes", "colOffset",
                                             Integer.toString(colOffset)));
            // This is the distance from the requested offset to the terminator. For example, with
            // data "abc" followed by a zero byte and colOffset 1, it gives 2.
            maxLen = (m_buf.findNullByte(col.m_rowsetOffset) - 
                                             (col.m_rowsetOffset + colOffset));
           	break;
        }
        case 13: {
            // variable-length binary data is prefixed by its length
            if (m_buf.getSize() <= col.m_rowsetOffset) {
                // no binary data
                byte[] myBytes = new byte[0];
                return(myBytes);
            }
            // The offset must fall inside the m_length - 4 data bytes left after the 2-byte prefix
            // and 2 trailing zeros.
            if (colOffset >= col.m_length - 4)
                throw new IllegalArgumentException(
                    MessageCatalog.getIllegalArgumentMsg(this, "getBytes", "colOffset",
                                             Integer.toString(colOffset)));
            // This is the bytes stored past colOffset. For example, a prefix of 10 and colOffset 3
            // gives 7, read from 2 + 3 bytes into the column.
            maxLen = m_buf.readUnsignedShort(col.m_rowsetOffset) - colOffset;
            colOffset = colOffset + 2;
    		break;
        }
        default: 
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "getBytes", col.m_type, "byte[]"));
        }
        
        // The smaller of the caller's limit and the type's maximum is read.
        return(m_buf.readBytes(col.m_rowsetOffset + colOffset, 
                               length > maxLen ? maxLen : length)); 
    }

    /**
     * Writes raw bytes into the column without type conversion. For most types there is no bounds
     * check against the column length when colOffset is not zero.
     */
    private void setBytes(byte[] value, int colOffset, ColumnDef col) {
        switch(col.m_type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 14:
        case 15:
		case 17:
		case 18:
        case 19:
        case 20:
        case 21:
        case 25:
        case 26:
            m_buf.writeBytes(value, col.m_rowsetOffset + colOffset, value.length);
            break;
            
        case 10:
            // The data always starts right after the 1-byte prefix, whatever colOffset is, and must
            // fit the m_length - 1 bytes after it. The prefix stores value.length cast to a byte.
            if (value.length > col.m_length - 1)
                throw new IllegalArgumentException(
                    MessageCatalog.getArgumentToLongMsg(this, "putObject", new Integer(col.m_length - 1)));
            m_buf.writeBytes(value, col.m_rowsetOffset + 1, value.length);
            // write length prefix
            m_buf.writeByte((byte)value.length, col.m_rowsetOffset);
       		break;

        case 12: {
            // The offset plus data must leave room for the zero terminator.
            if (colOffset + value.length > col.m_length - 1)
				throw new IllegalArgumentException(
					MessageCatalog.getArgumentToLongMsg(this, "putObject", new Integer(col.m_length - 1)));
			m_buf.writeBytes(value, col.m_rowsetOffset + colOffset, value.length);
            m_buf.writeByte((byte)0, col.m_rowsetOffset + colOffset + value.length);
        	break;
        }
        case 13: {
            // The offset plus data must leave 2 bytes for the prefix and 2 for the trailing zeros.
            if (colOffset + value.length > col.m_length - 4)
                    throw new IllegalArgumentException(
					MessageCatalog.getArgumentToLongMsg(this, "putObject", new Integer(col.m_length - 4)));
            // write data to byte buffer
			m_buf.writeBytes(value, col.m_rowsetOffset + 2 + colOffset, value.length);
            // pad with nulls
            m_buf.writeByte((byte)0, 
                            col.m_rowsetOffset + 2 + colOffset + value.length);
            m_buf.writeByte((byte)0, 
                            col.m_rowsetOffset + 2 + colOffset + value.length + 1);
            // write length prefix
            m_buf.writeUnsignedShort(value.length + colOffset, col.m_rowsetOffset);
    		break;
        }
        case 16: {
            byte lbyte[] = new byte[1];

            // get any other bit fields from the same byte that were set.
            m_buf.readBytes(lbyte, col.m_rowsetOffset + colOffset, 1);
            byte b = (byte)col.m_dec;
            // Any positive first byte sets the flag. Zero or a negative byte clears it, and the
            // other bits in the shared byte are kept.
            if (value[0] > 0)
                lbyte[0] |= b;
            else
                lbyte[0] &= ~b;
            m_buf.writeBytes(lbyte, col.m_rowsetOffset + colOffset, 1);
            
            break;
        }
        default: 
            throw new PsqlConversionNotSupportedException(
                MessageCatalog.getUnsupportedConversionMsg(this, "setBytes", col.m_type, "byte[]"));
        
        }

        // These raw writes do not go through putObject, so the null indicator is cleared here as
        // well.
        if (col.isNullable()) {
            byte nullIndicator[] = new byte[1];
            nullIndicator[0] = 0;
            m_buf.writeBytes(nullIndicator, col.m_rowsetOffset - 1);
        }
    }


    private Date getDate(ColumnDef col) {
		Object obj = getObject(col);

        switch (col.m_type) {
		case 3:
        case 4:
			return (Date)obj;
		}

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "getDate", col.m_type, "Date"));

	} // getDate

    private void setDate(Date value, ColumnDef col) {

		switch (col.m_type) {
		case 3:
        case 4:
			putObject(value, col);
			return;
		}

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "setDate", col.m_type, "Date"));

	} // setDate

   /**
    * Only type 20 is accepted. The cast depends on getObject returning a Timestamp for that type.
    */
   private Timestamp getTimestamp(ColumnDef col) {

        switch (col.m_type) {
        case 20:
            return (Timestamp)getObject(col);
        }

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "getTimestamp", col.m_type, "Timestamp"));

	} // getTimestamp

    private void setTimestamp(Timestamp value, ColumnDef col) {

        switch (col.m_type) {
        case 20:
            putObject(value, col);
            return;
        }

        throw new PsqlConversionNotSupportedException(
            MessageCatalog.getUnsupportedConversionMsg(this, "setTimestamp", col.m_type, "Timestamp"));

	} // setTimestamp

	// helper methods

    private void setNull(ColumnDef col) {
		// the input parameter col is assumed to be the correct
		// ColumnDef object for the column with the same name 

        if (!col.isNullable())
            throw new PsqlColumnNotNullableException(
                MessageCatalog.getNonNullableColumnMsg(col.getColumnName()));

		// Each type gets a placeholder that passes putObject's length and format checks. isNull
		// and getObject rely only on the indicator byte.
		Object obj = null;
		
		switch (col.getType()) {
		case 0:
        case 10:
        case 11:
			// This makes getDefLength() - 1 NUL chars, which is the most the types 10 and 11
			// checks allow.
			obj = new String(new char[col.getDefLength() - 1]);
			break; 
		case 1:  
        case 14:
        case 15:
        case 21:
			obj = new Long(0); 
			break;
		case 2:
        case 9:
        case 19:
			obj = new Double(0.0); 
			break; 
		case 12:
			// The array is sized to the m_length - 1 maximum that putObject allows for type 12.
			obj = new byte[col.getDefLength() - 1]; 
			break; 
        case 13:
			// The array is sized to the m_length - 4 maximum left after the prefix and trailing
			// zeros.
			obj = new byte[col.getDefLength() - 4]; 
			break; 
		case 3:
        case 4:
			obj = new Date(0); 
			break;
        case 5:
		case 6:
        case 8:
		case 17:
		case 18:
			obj = "0"; 
			break; 
        case 7:
			obj = Boolean.valueOf(false); 
			break; 
        case 16:
            // putObject() expects a Boolean for bit columns
            obj = Boolean.valueOf(false);
            break;
        case 20:
            obj = new Timestamp(0);
            break;
        default:
           throw new PsqlColumnNotNullableException(
                MessageCatalog.getNonNullableColumnMsg(col.getColumnName()));
		}

        // putObject reads this flag to write 1 into the indicator. It is reset straight after, so
        // later ordinary writes clear the indicator again.
        m_setToNull = true;
        putObject(obj, col);
        m_setToNull = false;
	} // setNull

    private boolean isNull(ColumnDef col) {

        if (col.isNullable()) {
            // Any nonzero indicator byte means null. Non-nullable columns have no indicator and
            // always report false.
            byte[] nullIndicator = m_buf.readBytes(col.m_rowsetOffset - 1, 1);
            return nullIndicator[0] != 0;
        }
        else
            return false;
    }

	// right trims a string of ASCII spaces
	String rTrim(String str) {

		if (str == null || !str.endsWith(" "))
			return str;

		// This scans back over the trailing spaces. For "ab  " it stops at index 1 and returns
		// "ab". A string of only spaces becomes "".
		int find = str.length() - 1;
		while (find >= 0 && str.charAt(find) == ' ')
			find--;

		str = str.substring(0, find + 1);

		return str;
	}

} // class Buffer
