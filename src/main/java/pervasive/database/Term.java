package pervasive.database;

class Term {

/**
* A constant indicating an equal condition (=).
*/
  public static final byte COMP_EQUAL = (byte) 1;

/**
* A constant indicating a greater than condition (>).
*/

  public static final byte COMP_GREATER = (byte) 2;
/**
* A constant indicating a less than condition (<).
*/

  public static final byte COMP_LESS = (byte) 3;
/**
* A constant indicating a not equal condition (!=).
*/

  public static final byte COMP_NOTEQUAL = (byte) 4;

/**
* A constant indicating a greater than or equal condition (>=).
*/

  public static final byte COMP_GREATEREQ = (byte) 5;

/**
* A constant indicating a less than or equal condition (<=).
*/

  public static final byte COMP_LESSEQ = (byte) 6;

/**
* Bias added to a comparison code for alternate collating sequence comparison.
*/

  public static final byte COMP_ACS_BIAS = (byte) 32;

/**
* Bias added to a comparison code for case comparison.
*/

  public static final byte COMP_CASE_BIAS = (byte) 128;

////////////////////////////////////////////////////////////////////////////////
//
//  Types
//
////////////////////////////////////////////////////////////////////////////////
  protected static final byte COMP_FIELD_BIAS = (byte) 64;
  protected static final byte COMP_LOGIC_LAST= 0;
  protected static final byte COMP_LOGIC_AND= 1;
  protected static final byte COMP_LOGIC_OR = 2;

////////////////////////////////////////////////////////////////////////////////
//
//  Local Data
//
////////////////////////////////////////////////////////////////////////////////

  private FieldDef m_field;
  private byte m_compCode;
  private byte m_logical;

// Comparison offset or CONSTANT - not both...
  private short m_compOffset = (short) -1;
  private String m_compConstant;

  boolean m_logicalReady = false;
  boolean m_termReady = false;
  boolean m_isReady = false;

////////////////////////////////////////////////////////////////////////////////
//
//  Protected methods
//
////////////////////////////////////////////////////////////////////////////////
  protected void deleteTerm() {
    m_termReady = false;
    m_logicalReady = false;
    m_isReady = false;
  }
  protected boolean isGoodTerm() {
    return m_isReady;     // Both the term and its logical operator are set
  }

/*----------------------------------------------------------------------------
  Field to field comparison
----------------------------------------------------------------------------*/

  /**
   * Adds a comparison of the indicated field against another field.
   *
   * @param field A FieldDef object
   */
  public void addTerm(FieldDef field, byte compCode, FieldDef comp)
  {
    m_field = field;
    m_compCode = compCode;
    m_compOffset = (short) comp.m_recordOffset;
    m_compConstant = null;
    setReadyFlags(true);
  }

  // Adds a term comparing the field against a constant
  public void addTerm(FieldDef field, byte compCode, String constant)
  {
    m_field = field;
    m_compCode = compCode;
    m_compOffset = (short) -1;
    m_compConstant = constant;
    setReadyFlags(true);
  }

  // Signals that this condition specifies an AND operation
  public void makeAnd()
  {
    m_logical = COMP_LOGIC_AND;
    setReadyFlags(false);
  }

/**
 * Signals that this condition specifies an OR operation
 *
 */

  public void makeOr()
  {
    m_logical = COMP_LOGIC_OR;
    setReadyFlags(false);
  }

/**
 * Signals that this condition is the end of a condition list
 *
 */

  public void makeLast()
  {
    m_logical = COMP_LOGIC_LAST;
    setReadyFlags(false);
  }

  private void setReadyFlags(boolean f)
  {
    if (f)
      m_termReady = true;
    else
      m_logicalReady = true;
    // A term is ready only after both addTerm and one of the make calls, in either order.
    // deleteTerm clears all of this.
    if (m_termReady & m_logicalReady)
      m_isReady = true;
  }

////////////////////////////////////////////////////////////////////////////////
//
//  getInfo
//
////////////////////////////////////////////////////////////////////////////////

  protected int getInfo(IOBuffer destBuffer)
  {
    if (m_isReady == false)
      return -1;
    // The entry layout is type(1), length(2), offset(2), comparison code(1), logical operator(1).
    // A field-to-field term adds a 2-byte offset, giving 9.
    int compSize = 7;
    // The buffer must have room for the whole entry: 7 bytes, or 9 for a field-to-field term.
    if (destBuffer.getSize() < ((m_compOffset > -1) ? 9 : compSize))
      return -2;
    destBuffer.writeByte( (byte) m_field.m_type, 0);
    destBuffer.writeShort( (short) m_field.m_length, 1);
	  destBuffer.writeShort( (short) m_field.m_recordOffset, 3);
    destBuffer.writeByte(m_compCode,  5);
    destBuffer.writeByte(m_logical, 6);
    // An offset of -1 marks a constant comparison. For a constant, the caller appends the value
    // separately through getConstant.
    if (m_compOffset > -1)
    {
	    compSize = 9;
	    destBuffer.writeShort(m_compOffset, 7);
	    // COMP_FIELD_BIAS is added to the comparison code when two fields are compared; for example,
	    // an equal comparison (1) becomes 65.
	    destBuffer.writeByte( (byte) (m_compCode + COMP_FIELD_BIAS), 5);
    }
    return compSize;
  }

  protected String getConstant()
  {
    return m_compConstant;
  }

  public int getFieldType()
  {
    return m_field.m_type;
  }

  public int getFieldLength()
  {
    return m_field.m_length;
  }

  public FieldDef getFieldDef()
  {
    return m_field;
  }

  public int getFieldOffset()
  {
    return m_field.m_recordOffset;
  }
}
