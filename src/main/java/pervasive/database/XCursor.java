package pervasive.database;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * The Cursor Management class that implements all Extended Operation based BTRV functions.
 * Contains methods for traversing the B-tree sequentially.
 * <br>Use the BTRV function to send any Extended Operations(EXOPs)
 */
 public class XCursor extends SCursor 
{

    /**
     * Opcodes below 100. BTRV splits a larger opcode into one of these plus a multiple of 100
     * carried as iOffSet.
     */
    static final int BT_GETNEXTEXT = 36;    // get location,extract,step next extended
    static final int BT_GETPREVEXT = 37;    // get loc, extract, step prev extended
    static final int BT_STEPNEXTEXT = 38;   // step next extended
    static final int BT_STEPPREVEXT = 39;   // step prev extended

    /**
     * The term and field arrays grow by this many slots at a time.
     */
    private static final int ADD_ARRAY = 5;		    //array size increase constant

    /**
     * Written as a short at buffer offset 2 to tell the engine whether the record at the cursor
     * takes part in the selection.
     */
    private static final short IC_EG = (short)0x4745; // "EG" - current record excluded
    private static final short IC_UC = (short)0x4355; // "UC" - current record included

    // BUFFER VARS
    private byte m_hdrData[] = new byte[8];
    private int m_currLen = 0;
    /**
     * Upper limit also enforced by setCacheSize; it bounds the record count computed in
     * postToDataBuffer.
     */
    private int m_maxCacheSize = 63105;    // max returned records BUFFER size sent by the user
    private int m_maxRejectCount = 0;      // Reject + Skip count for BTRV. Default is 0
    /**
     * The data size before an extended call, restored after the call, because postToDataBuffer
     * replaces it with the cache size.
     */
    private int m_prevRecSize = 0;         // previous record size
    private int m_currTerms = 0;           // current term count
    private int m_newRecSize = 0;          // the new record size expected back
    private int m_totalRecs = 0;           // total recs returned by last extended getnext call
    private boolean m_includeCurrent = true; // whether to include current record pointed
                                           //    to by the cursor position in the selection
    private boolean m_lastCallWasExops = false;
    int m_currFields = 0;                  // current extract field count

    // Term type array
    Term[] m_terms;

    // Fields array we only want to return these fields, ALL returns all
    FieldDef[] m_fields;

    /**
     * XCursor constructor.
     * @param parent the database
     * @param btrvObj the connection to the database
     * @param dataSize the data buffer size
     * @param charSet the character set
     */
    XCursor(Database parent, IBTRV btrvObj, int dataSize, String charSet)
    {
	super(parent,btrvObj,dataSize,charSet);
    }

    /**
     * XCursor constructor with a key buffer size.
     * @param parent the database
     * @param btrvObj the connection to the database
     * @param dataSize the data buffer size
     * @param keySize the key buffer size
     * @param charSet the character set
     */
    XCursor(Database parent, IBTRV btrvObj, int dataSize, int keySize, String charSet)
    {
	super(parent,btrvObj,dataSize,keySize,charSet);
    }
    // ------------------- DATA ACCESSORS --------------------------//
    /**
     * Sets the Cache size, the buffer in which <b>returned</b> records are cached
     *
     * @param size new cache size for extended operations
     */
    public final void setCacheSize(int size)
    {
    	// larger sizes are ignored
	if (size <= 63105) 
	    m_maxCacheSize = size;
    }
    /**
     * Get Cache size, the buffer in which <b>returned</b> records are cached
     *
     * @return current cache size
     */
    public final int getCacheSize()
    {
	return m_maxCacheSize;
    }

    /**
     * Adds the 1st filter term with a constant
     * <br>Filter terms are used for record selection
     * @param fd1 FieldDef object for the left-side operand of the operator
     * @param opr constant specifying the comparison operator
     * @param constant - right-side constant for the operator
     */
    public final void addFirstTerm(FieldDef fd1, byte opr, String constant)
    {
	addFirstTerm(fd1, opr, constant, true);
    }
    /**
     * Adds the 1st filter term with a field
     * <br>Filter terms are used for record selection
     * @param fd1 FieldDef object for the left-side operand of the operator
     * @param opr constant specifying the comparison operator
     * @param fd2 FieldDef object for the right-side operand of the operator
     */
    public final void addFirstTerm(FieldDef fd1, byte opr, FieldDef fd2)
    {
	addFirstTerm(fd1, opr, fd2, false);
    }
    /**
     * Adds the next filter term with a constant - the operation is "AND" 
     * <br> Filter terms are used for record selection
     * @param fd1 FieldDef object for the left-side operand of the operator
     * @param opr constant specifying the comparison operator
     * @param constant - right-side constant for the operator
     */
    public final void addAndTerm(FieldDef fd1, byte opr, String constant)
    {
	addTerm(fd1, opr, Term.COMP_LOGIC_AND, constant, true);
    }
    /**
     * Adds a filter term with a field - the operation is "AND" 
     * <br> Filter terms are used for record selection
     * @param fd1 FieldDef object for the left-side operand of the operator
     * @param opr constant specifying the comparison operator
     * @param fd2 FieldDef object for the right-side operand of the operator
     */
    public final void addAndTerm(FieldDef fd1, byte opr, FieldDef fd2)
    {
	addTerm(fd1, opr, Term.COMP_LOGIC_AND, fd2, false);
    }

    /**
     * Adds a filter term with a constant - the operation is "OR" 
     * <br> Filter terms are used for record selection
     * @param fd1 FieldDef object for the left-side operand of the operator
     * @param opr constant specifying the comparison operator
     * @param constant - right-side constant for the operator
     */
    public final void addOrTerm(FieldDef fd1, byte opr, String constant)
    {
	addTerm(fd1, opr, Term.COMP_LOGIC_OR, constant, true);
    }
    /**
     * Adds a filter term with a field - the operation is "OR" 
     * <br> Filter terms are used for record selection
     * @param fd1 FieldDef object for the left-side operand of the operator
     * @param opr constant specifying the comparison operator
     * @param fd2 FieldDef object for the right-side operand of the operator
     */
    public final void addOrTerm(FieldDef fd1, byte opr, FieldDef fd2)
    {
	addTerm(fd1, opr, Term.COMP_LOGIC_OR, fd2, false);
    }
    /**
     * Clears the current selection terms, if any
     */
    public final void dropAllTerms()
    {
	m_terms = null;
	m_currTerms = 0;
    }
    /**
     * Clears the current field array, if any
     */
    public void dropAllFields()
    {
	m_fields = null;
	m_currFields = 0;
    }
    /**
     * Clears the current selection terms and field array, if any
     */
    void dropAll()
    {
	this.dropAllTerms();
	this.dropAllFields();
	m_currLen = 0;
	m_totalRecs = 0;
    }

    /**
     * Adds the extract field
     * @param fd FieldDef object for the field to be extracted in the result buffer
     */
    public final void addField(FieldDef fd)
    {

	// check if the field array is being initialized
	if (m_currFields == 0)
	{
	    // A count of zero means the array is started fresh, so fields from before dropAllFields
	    // are not kept.
	    m_fields = new FieldDef[ADD_ARRAY];
	}
	// Grows by ADD_ARRAY slots, keeping the existing entries in order.
	if (m_fields.length <= m_currFields)
	{
	    FieldDef[] temp = m_fields;
	    m_fields = new FieldDef[m_fields.length+ADD_ARRAY];
	    for (int i = 0; i < temp.length; i++)
	    {
		m_fields[i] = temp[i];
	    }
	}

	m_fields[m_currFields] = fd;
	++m_currFields;

    }
    /**
     * Sets the reject count the BTRV system accepts before returning an error to the client. Reject Count includes the
     * number of records <b>rejected</b> <b> and </b> <b>skipped</b> by the b-tree manager to get the number of records requested
     * @param rejectCount rejectCount
     */
    public final void setRejectCount(int rejectCount)
    {
	m_maxRejectCount = rejectCount;
    }
    /**
     * Includes the current record pointed to by the cursor position in the selection
     * @param includeCurrent includeCurrent = true includes the current record; false discards
     */
    public final void setIncludeCurrent(boolean includeCurrent)
    {
	m_includeCurrent = includeCurrent;
    }
    /**
     * Gets the next set of records after the seek position.
     * @return the status of the call
     * @exception PsqlIOException for any communication error
     */
    public final int getNextExtended() throws PsqlIOException
    {
	return getNextExtended(0);
    }
    /**
     * <b>For internal use only. Direct invocation may cause adverse effects</b>
     * @exclude
     */
    public final int getNextExtended(int iOffSet) throws PsqlIOException
    {
	postToDataBuffer();
	// The offset is added back so a lock bias from BTRV still reaches the engine.
	int ret = super.BTRV(BT_GETNEXTEXT + iOffSet);
	m_lastCallWasExops = true;
	// Puts back the data size saved by postToDataBuffer.
	setDataSize(m_prevRecSize);
	// With nothing received the buffer holds no count, so it is not read.
	if (m_bytesRcvd == 0) {
            m_totalRecs = 0;
	}
	else {
            // The returned buffer starts with a 2-byte record count.
            m_totalRecs = m_dBuffer.readShort(0);
        }
	// Must come after the count is read, since it clears the count on a fatal status.
	checkFatalStatus(ret);
	return ret;
    }

    /**
     * Gets the previous set of records before the seek position.
     * @return the status of the call
     * @exception PsqlIOException for any communication error
     */
    public final int getPreviousExtended() throws PsqlIOException
    {
	return getPreviousExtended(0);
    }
    /**
     * <b>For internal use only. Direct invocation may cause adverse effects</b>
     * @exclude
     */
    public final int getPreviousExtended(int iOffSet) throws PsqlIOException
    {
	postToDataBuffer();
	int sysStatus = super.BTRV(BT_GETPREVEXT + iOffSet);
	m_lastCallWasExops = true;
	setDataSize(m_prevRecSize);
	if (m_bytesRcvd == 0) {
            m_totalRecs = 0;
	}
	else {
            m_totalRecs = m_dBuffer.readShort(0);
        }
	checkFatalStatus(sysStatus);
	return sysStatus;
    }
    /**
     * This function is used to step to the next record in the selection process and return the set of records after this position.
     * @return the status of the call
     * @exception PsqlIOException for any communication error
     */
    public final int stepNextExtended() throws PsqlIOException
    {
	return stepNextExtended(0);
    }
    /**
     * <b>For internal use only. Direct invocation may cause adverse effects</b>
     * @exclude
     */
    public final int stepNextExtended(int iOffSet) throws PsqlIOException
    {
	postToDataBuffer();
	int ret  =  super.BTRV(BT_STEPNEXTEXT + iOffSet);
	m_lastCallWasExops = true;
	setDataSize(m_prevRecSize);
	// As in the get variants, the count is read only when bytes came back.
	m_totalRecs = (m_bytesRcvd == 0) ? 0 : m_dBuffer.readShort(0);
	checkFatalStatus(ret);
	return ret;
    }
    /**
     * This function is used to step to the previous record in the selection process and return the set of records before this position.
     * @return the status of the call
     * @exception PsqlIOException for any communication error
     */
    public final int stepPreviousExtended() throws PsqlIOException
    {
	return stepPreviousExtended(0);
    }
    /**
     * <b>For internal use only. Direct invocation may cause adverse effects</b>
     * @exclude
     */
    public final int stepPreviousExtended(int iOffSet)
                                            throws PsqlIOException
    {
	postToDataBuffer();
	int sysStatus = super.BTRV(BT_STEPPREVEXT + iOffSet);
	m_lastCallWasExops = true;
	setDataSize(m_prevRecSize);
	m_totalRecs = (m_bytesRcvd == 0) ? 0 : m_dBuffer.readShort(0);
	checkFatalStatus(sysStatus);
	return sysStatus;
    }

    /**
     * Get the total number of records returned by the driver from the extended operation call
     * @return the number of records returned
     */
    public final int getRecordCount()
    {
	if (m_lastCallWasExops) {
            return m_totalRecs;
	}
	else {
            // A plain operation holds one record in the buffer.
            return 1;
        }
    }

    /**
     * Get the position in the result buffer for a field
     */
    public final int convertOffset(int offset, int rec)
    {
	// 0 means the walk went past the buffer limit; -1 means rec is past the returned count.
	int recOff = getRecordOffset(rec);
	if (recOff <= 0)
	    return -1;
	// The field data starts after the 6-byte record header (2-byte length, 4-byte address).
	return recOff + (6 + offset);
    }

    public int getAddress(int rec)
    {
	int addr = -1;
	// -1 is the "no record" value returned by getRecordOffset's callers.
	if (rec == -1) {
            return addr;
        }

	if (!m_lastCallWasExops)
	    addr = getAddress();
	else
	{
	    int recOff = getRecordOffset(rec);
	    if (recOff <= 0)
		return addr;
	    // The record address follows the 2-byte length in each record header.
	    addr = m_dBuffer.readInteger(recOff + 2);
	}
	return addr;
    }

    public int getRecLength(int rec)
    {
	int recLen = -1;
	if (!m_lastCallWasExops)
	    recLen = getRecLength();
	else
	{
	    int recOff = getRecordOffset(rec);
	    if (recOff <= 0)
		return recLen;
	    // Each returned record starts with its data length.
	    recLen = m_dBuffer.readShort(recOff);
	}
	return recLen;
    }
    // -------------------- END DATA ACCESSORS --------------------

    /**
     * <b>For internal use only. Direct invocation may cause adverse effects</b>
     */
    @Override
	public final int BTRV(int opcode) throws PsqlIOException
    {

	// See if we have a valid Connection to use.
	if (this.isClosed()) {
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        }

	// For opcode 236, op is 36 and iOffSet is 200.
	int op = opcode % 100;	// base operation; the rest is the lock offset
	int iOffSet = opcode - op;

	switch (op) {
            case BT_GETNEXTEXT:
	        return getNextExtended(iOffSet);
            case BT_GETPREVEXT:
	        return getPreviousExtended(iOffSet);
            case BT_STEPNEXTEXT:
	        return stepNextExtended(iOffSet);
            case BT_STEPPREVEXT:
	        return stepPreviousExtended(iOffSet);
	}
	// not an extended operation
        m_lastCallWasExops = false;
	// Cleared so that the record accessors read the plain record layout instead of the extended
	// one.
	return super.BTRV(opcode);
    }

    /**
     * Get the record buffer corresponding to the rec input parameter
     */
	final void getRecordImage(byte[] recBuf, int rec)
    {
	if (m_lastCallWasExops) {
            getExOpRecord(recBuf, rec);
	}
	else {
            m_dBuffer.readBytes(recBuf, 0, getRecLength());
        }
    }

    final void getExOpRecord(byte[] recBuf, int rec)
    {
	int recOff = 0;

	recOff = getRecordOffset(rec);
	// No such record (-1) or past the buffer limit (0): recBuf is left as it is.
	if (recOff <= 0)
	    return;
	int len = m_dBuffer.readShort(recOff);
	// Record data follows the 6-byte header.
	m_dBuffer.readBytes(recBuf, recOff+6, len);
    }

    final int getExtRecordSize()
    {
	int len = 0;
	if (m_fields == null) {
            // Without extract fields the whole record is returned, so the record size is the data
            // size.
            len = this.getDataSize();
	}
	else {
             for (int i=0; i<m_currFields; i++) {
            len += m_fields[i].m_length;
               }
        }
	return len;
    }
    final int getNumberOfFields()
    {
	return m_currFields;
    }

    //-------------- INTERNAL PRIVATE FUNCTIONS ----------------------

    private final void addFirstTerm(FieldDef fd1, byte opr,
					    Object cons, boolean cstFlag)
    {
	// A first term starts a new expression, so any earlier terms are discarded.
	this.dropAllTerms();
	this.m_terms = new Term[ADD_ARRAY];
	this.m_terms[0] = new Term();

	// if there is constant as arguement cstFlag is true
	if (cstFlag)
	    this.m_terms[0].addTerm(fd1, opr, (String)cons);
	else
	    this.m_terms[0].addTerm(fd1, opr, (FieldDef)cons);
	// The newest term is always marked last; later terms relink it with AND or OR.
	this.m_terms[0].makeLast();
	++m_currTerms;
    }

    // logic: COMP_LOGIC_AND links the previous term with AND, COMP_LOGIC_OR with OR
    private final void addTerm(FieldDef fd1, byte opr,
			       byte logic, Object cons, boolean cstFlag)
    {
	// addFirstTerm must have run first, as m_terms is created there.
	if (this.m_terms.length <= m_currTerms)
	{
	    Term[] temp = this.m_terms;
	    this.m_terms = new Term[this.m_terms.length+ADD_ARRAY];
	    for (int i = 0; i < temp.length; i++)
	    {
		this.m_terms[i] = temp[i];
	    }
	}

	this.m_terms[m_currTerms] = new Term();

	// if there is constant as arguement cst is true
	if (cstFlag)
	    this.m_terms[m_currTerms].addTerm(fd1, opr, (String)cons);
	else
	    this.m_terms[m_currTerms].addTerm(fd1, opr, (FieldDef) cons);
	// The link to the new term is stored on the term before it.
	if (logic == Term.COMP_LOGIC_AND && m_currTerms > 0)
	    this.m_terms[m_currTerms-1].makeAnd();
	if (logic == Term.COMP_LOGIC_OR && m_currTerms > 0)
	    this.m_terms[m_currTerms-1].makeOr();
	this.m_terms[m_currTerms].makeLast();
	++m_currTerms;
    }

    /**
     * Builds the extended request in the data buffer: bytes 0-1 total length, 2-3 the include
     * flag, 4-5 the reject count, 6-7 the term count, then the terms, the record count and the
     * extract fields.
     */
    private final void postToDataBuffer()
    {
	IOBuffer termBuffer = m_btrvObj.createIOBuffer(9, "US-ASCII");
	m_prevRecSize = this.getDataSize();
	m_currLen = 0;

	// IC value: include or exclude the current record
	if (m_includeCurrent) {
           m_dBuffer.writeShort(IC_UC, 2);
        }
	else {
	    m_dBuffer.writeShort(IC_EG, 2);
        }

	// Reject Count
	m_dBuffer.writeUnsignedShort(m_maxRejectCount,4);

	// Selection Expression Count
	m_dBuffer.writeUnsignedShort(m_currTerms,6);
	for (int i = 0; i < m_currTerms; i++)
	{
	    // A term header of 7 bytes means a constant operand follows it.
	    int len = m_terms[i].getInfo(termBuffer);
	    m_dBuffer.writeBytes(termBuffer.getBufferData(), 8+m_currLen, len);
	    m_currLen += len;
	    // a term with a constant operand is followed by the constant
	    if (len == 7)
	    {
		int clen;
		String constant = m_terms[i].getConstant();
		clen = m_terms[i].getFieldLength();
		switch(m_terms[i].getFieldType()) {
                            case 1:		// integer types
                            case 14:
                            case 15:
		                {
		            switch(clen) {
                                    case 8:
			                  m_dBuffer.writeLong(Long.parseLong(constant), 8+m_currLen);
			                  break;
                                    case 4:
			                  m_dBuffer.writeInteger(Integer.parseInt(constant), 8+m_currLen);
			                  break;
                                    case 2:
			                  m_dBuffer.writeShort((short)Integer.parseInt(constant), 8+m_currLen);
			                  break;
                                    case 1:
			            m_dBuffer.writeByte((byte)Integer.parseInt(constant), 8+m_currLen);
			        break;
                                }
		            break;
		        }
                            case 2:		// float
		                {
		            switch(clen) {
                                    case 8:
		                        m_dBuffer.writeDouble(Double.parseDouble(constant), 8+m_currLen);
		                        break;
                                    case 4:
		                        m_dBuffer.writeFloat(Float.parseFloat(constant), 8+m_currLen);
		                        break;
                                }
		            break;
		        }
                            case 3:		// date
             	                {
	                    try {
		        DateFormat df = DateFormat.getDateInstance();
		        Date dt = df.parse(constant);
			        m_dBuffer.writeDate(dt, 8+m_currLen);
	                    }
		    catch (ParseException e) {
		        throw new IllegalArgumentException(MessageCatalog.getIllegalArgumentMsg(this, "postToDataBuffer", "constant", constant));
		    }
                            // Dates and times are written in 4 bytes whatever the field length.
                            clen = 4;
	                        break;                   
		        }
                            case 4:		// time
		                {
	                    try {
		        DateFormat df = DateFormat.getTimeInstance();
		        Date dt = df.parse(constant);
			        m_dBuffer.writeTime(dt, 8+m_currLen);
	                    }
		    catch (ParseException e) {
		        throw new IllegalArgumentException(MessageCatalog.getIllegalArgumentMsg(this, "postToDataBuffer", "constant", constant));
		    }
                            clen = 4;
	                        break;                   
		        }
                            case 20:		// timestamp
		                {
		            Timestamp ts = Timestamp.valueOf(constant);
		            // The timestamp constant is sent as a septa count at full precision.
		            m_dBuffer.writeLong(ts.septaValue(), 8+m_currLen);
		            break;
		        }
                            case 7:		// logical
	                {
	            byte[] logical = {0,0};
		     if (constant.equalsIgnoreCase("TRUE"))
		         logical[0] = 1;

	            m_dBuffer.writeBytes(logical, 8+m_currLen, clen);
		    break;
	        }
                            case 9:		// bfloat
	                {
		    m_dBuffer.writeBfloat(Double.parseDouble(constant), 8+m_currLen, clen);
	            break;
	        }
                            case 10:		// lstring
	                {
	            clen = constant.length() + 1;
                    // clen counts the length byte and the characters, and is recorded in the term
                    // below.
                    m_dBuffer.writeLString(constant, 8+m_currLen, clen);
		    break;
	        }
                            case 11:		// zstring
	                {
	            clen = constant.length();
		    m_dBuffer.writeZString(constant, 8+m_currLen, clen);
		    break;
	        }
                            case 255:		// single byte value
	                {
		     m_dBuffer.writeByte(constant.getBytes()[0], 8+m_currLen);
		     break;
                 }
                            default:
	                {
	            clen = constant.length();
	            m_dBuffer.writeString(constant, 8+m_currLen, clen);
	            break;
	        }

		}
		// The constant length is written into the term header just written, at its byte 2.
		m_dBuffer.writeShort((short)clen, 2+m_currLen);
		m_currLen += clen;
	    }
	}
	// update the location for constant
	short recordCountOffset = (short) (8 + m_currLen);

	// reserve two bytes
	m_currLen += 2;

	// Field Count for extractions
	m_dBuffer.writeShort((short)m_currFields, 8+m_currLen);
	m_currLen += 2;

	// Without extract fields whole records come back, each of the data size before this call;
	// the data size is still that until the end of this method.
	int recSize = getExtRecordSize();

	for (int i = 0; i< m_currFields; i++)
	{
	    // Field Length
	    m_dBuffer.writeShort((short)m_fields[i].m_length, 8+m_currLen);
	    m_currLen += 2;
	    // Field Offset
	    m_dBuffer.writeShort((short)m_fields[i].m_recordOffset, 8+m_currLen);
	    m_currLen += 2;
	}

	// Fill in the reserved two bytes
	int avRecs = m_maxCacheSize - 2;

	// Each returned record takes its data plus a 6-byte header; 2 bytes are kept for the record
	// count. With a 63105 cache and 100-byte records, 63103 / 106 = 595.
	short recs = (short)(avRecs / (recSize + 6));

	// Fills the two bytes reserved after the terms.
	m_dBuffer.writeShort(recs, recordCountOffset);

	// write the data size in Extended Buffer Mode

	m_dBuffer.writeShort((short)(m_currLen + 8), 0);

	// The data buffer length becomes the cache size so the reply can fill it.
	this.setDataSize(m_maxCacheSize);
	m_currLen = 0;

    }

    private final int getRecordOffset(int rec)
    {
	// Records begin after the 2-byte record count.
	int loc = 2;
	if (rec >= m_totalRecs)
	    return -1;

	for (int i = 0; i < rec; i++)
	{
	    // Walking past this offset returns 0, which callers treat as not found.
	    if (loc > MAX_BUFFER)
                return 0;
	    int len = m_dBuffer.readShort(loc);
	    loc += (6 + len);
	}

	return loc;
    }
    //
    //	if there is a fatal return code from
    //	the operation like invalid file number etc
    //	no need for returning the contents in the buffer
    //
    //
    private final void checkFatalStatus(int ret)
    {
	// For these statuses the returned records are kept; any other status clears the count.
	switch (ret) {
            case 0:
            case 9:
            case 22:
            case 60:
            case 64:
            case 84:
	        return;
            default:
	        this.m_totalRecs = 0;
	        break;
	}
    }

    Term[] getTerms()
    {
	if (m_currTerms == 0) {
            return null;
	}

	// Returns a new array of exactly m_currTerms entries; the Term objects themselves are shared.
	Term[] terms = new Term[m_currTerms];

	for (int i = 0; i < m_currTerms; i++) {
            terms[i] = m_terms[i];
        }
	return terms;
    }

    void setTerms(Term[] terms)
    {
	m_terms = terms;
	// The array length becomes the term count, so every slot of terms must hold a term.
	m_currTerms = (terms == null) ? 0 : terms.length;
    }

}
