package pervasive.database;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 *    Manages retrieval of Rows. Records can be retrieved by address or key order,
 *    forwards and backwards, with or without locking.  When a compare relation is
 *    given on the <B>get</B> call, <B>RowSet</B> manages the access internally by 
 *    keeping track of the address of the current record in the RowSet and managing 
 *    the index position itself.  <B>Row</B> objects do not have to be synchronized
 *    with the <B>RowSet</B> object.
 */
public class RowSet implements Consts {
    /**  type of current position (before, at, or after)  */
    private int m_current=1;
    /**
     * This is true while records are served from the cursor's prefetch buffer.
     */
    boolean m_exops=false;
    private int m_lockmode;
    private int m_lastStat;
    /**
     * Direction in force when the current prefetch buffer was filled.
     */
    private int m_extdirection;
    private int m_nextExtBuffSize;
    private String m_charsetName;

    int m_curind=-1;  // current position in external cursor's buffer (same as "this" row's index)

    /** RowSetMetaData object associated with this RowSet. */
    private RowSetMetaData m_meta;
    private Index m_cindex;
    /**
     * Index objects cached by index number. Slots may be null.
     */
    private Vector m_indbufs=new Vector();
    private XCursor m_cursor;
    Table m_parent;
    private IBTRV m_btrv;
    private boolean m_objClosed = false;
    int m_curaddr=-1; // serves as current address (so we can reset later)

    RowSet(Table table, IBTRV btrv, String owner,
            int openMode, int lockmode, boolean readOnly, String charset, BufferMetaData meta) throws PsqlException {

        m_parent=table;
        m_btrv=btrv;
        m_lockmode=lockmode;
        m_charsetName = charset;
        m_cursor=m_parent.getDatabase().createXCursor(1, 0xff);

        DBURI dburi = DBURI.createTableURI(m_parent.m_parent.getDatabaseURI().getHost(), m_parent.m_parent.getDatabaseURI().getDBName(), m_parent.m_tname);
        // The open mode byte is openMode plus lockmode. A read-only row set opens in read-only
        // mode (-2) instead.
        try {
            DBUtil.openDBResource(m_cursor, dburi, owner, (byte)(readOnly ? -2 : openMode + lockmode));
        } catch (PsqlException e) {
            // A row set that could not open its file does not keep the cursor.
            m_cursor.close();
            throw e;
        }

        m_meta=new RowSetMetaData(this, readOnly, m_cursor);
        m_meta.m_lockmode = m_lockmode;

        // With index metadata, its Index goes into slot 0 of m_indbufs and sets the key size.
        // Without it, the key size is 255 and the access path is 999.
        if (meta != null) {
            // make a new buffer to use inside the Index object and use
            //  it as the main index.
            IOBuffer buf=m_btrv.createIOBuffer(meta.m_highoffs, m_charsetName);
            m_cindex=new Index(meta, buf, m_charsetName);
            m_indbufs.addElement(m_cindex);
            m_cursor.setKeySize(meta.m_highoffs);
        } else {
            // table has no indexes defined
            m_cursor.setKeySize(255);
            m_meta.setAccessPath(999);
        }
        m_cursor.setDataSize(m_meta.m_highoffs);
    }

    /**
     * Returns the Table that created this RowSet.
     *
     * @return the Table that created this RowSet.
     */
    public Table getTable() {
        return m_parent;
    }

    /**
     * Returns the Database that the RowSet belongs to.
     *
     * @return the Database that the RowSet belongs to.
     */
    public Database getDatabase() {
        return getTable().getDatabase();
    }

    /**
     * Returns the Session that the RowSet belongs to.
     *
     * @return the Session that the RowSet belongs to.
     */
    public Session getSession() {
        return getDatabase().getSession();
    }

    /**
     *    Returns a RowSetMetaData object containing information about
     *    the RowSet object.
     *
     * @return a RowSetMetaData object containing information about the RowSet object
     */
    public RowSetMetaData getRowSetMetaData() {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        return m_meta;
    }

    /**
     * Returns the address of the record most recently accessed by the
     *  RowSet object.  If current position is set, then the address
     *  returned will be the address of the record at that position.
     *  (the address is equivalent to the record's position in the file).
     *  If no record is current, then -1 is returned.
     *
     * @return the address of the record most recently accessed by the
     *  RowSet object.
     */
    public int getAddress() {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        return m_curaddr;
    }

    public Row getByAddress(int addr) throws PsqlException {
        return getByAddress(addr, AUTO_LOCK);
    }

    public Row getByAddress(int addr, int lockopt) throws PsqlException {
        // The address is placed in the cursor first, so fetchRows is given -1 and does not
        // reposition a second time.
        m_cursor.setDInt4(0, addr);
        return fetchRows(23, XCursor.BT_GETNEXTEXT, lockopt, -1, 1, 1, true);
    }

    /**
     * Returns the current row's place in the access path (physical order for 999), in hundredths
     * of a percent: 0 for the first row, 10000 for the last.
     */
    public int getPercent() throws PsqlException {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        int saved = m_cursor.getDInt4(0); // first bytes of prefetched rows
        m_cursor.setDInt4(0, m_curaddr);
        int status = makeBTRVCall(45, (m_meta.m_access == 999) ? -1 : m_meta.m_access);
        int percent = m_cursor.getDInt4(0);
        m_cursor.setDInt4(0, saved);
        if (status != 0)
            throw new PsqlOperationException(45, status);
        return percent;
    }

    public Row getByPercent(int percent) throws PsqlException {
        return getByPercent(percent, AUTO_LOCK);
    }

    /**
     * Returns the Row at a place in the access path given in hundredths of a percent (0 to
     * 10000); it becomes the current position.
     */
    public Row getByPercent(int percent, int lockopt) throws PsqlException {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        m_cursor.setDInt4(0, percent);
        if (m_meta.m_access == 999)
            m_cursor.setKeyNumber(-1); // physical order
        return fetchRows(44, (m_meta.m_access == 999) ? XCursor.BT_STEPNEXTEXT : XCursor.BT_GETNEXTEXT, lockopt, -1, 1, 0, true);
    }

    /**
     * Returns the Row representing the record at the RowSet's current position.  This method is
     *  useful if BTrieve operations were performed on the Row either by Row class methods or by
     *  RawBTRV class methods, and the contents of the window need to be re-read.  If
     *  there is no current position, then EOF is thrown.
     *
     * @return a Row containing the data of the record at RowSet's current position
     * @throws PsqlEOFException if there is no current position.
     * @throws PsqlOperationException if SQL error occurs, e.g., all records are locked, etc.
     */
    public Row getCurrent() throws PsqlException {
        return getCurrent(AUTO_LOCK);
    }

    /**
     * Returns the Row representing the record at the RowSet's current position.  This method is
     *  useful if BTrieve operations were performed on the Row either by Row class methods or by
     *  RawBTRV class methods, and the contents of the window need to be re-read.  If
     *  there is no current position, then EOF is thrown.
     *
     * @param lockopt    Optional lock to apply to this get operation.
     *      <B>AUTO_LOCK</B> - default (specified on constructor)
     *      <B>SINGLE_LOCK_WAIT</B> - single record lock; wait on conflict
     *      <B>MULTI_LOCK_WAIT</B> - multiple record lock; wait on conflict
     *      <B>SINGLE_LOCK_NOWAIT</B> - single record lock; no wait
     *      <B>MULTI_LOCK_NOWAIT</B> - multiple record lock; no wait
     *      <B>NOLOCK</B> - unlock record currently locked
     *      <B>SINGLE_LOCK_BIAS</B> - single record lock; wait on conflict; if already locked, return success
     *      <B>MULTI_LOCK_BIAS</B> - multiple record lock; wait on conflict; if already locked, return success
     *
     * @return a Row containing the data of the record at RowSet's current position
     * @throws PsqlEOFException if there is no current position.
     * @throws PsqlOperationException if SQL error occurs, e.g., all records are locked, etc.
     */
    public Row getCurrent(int lockopt) throws PsqlException {
        // After reset or delete m_curaddr is -1: there is no current position.
        if (m_curaddr == -1)
            throwEOF();
        return getByAddress(m_curaddr, lockopt);
    }

    /**
     * Returns the Row representing the next record in the RowSet, with no lock.  If there
     *  is no next record, then EOF is thrown.
     *
     * @return a Row containing the data of the next record in the RowSet.
     *
     * @throws PsqlInvalidObjectException if the RowSet object has been closed
     * @throws PsqlEOFException if there is no next record in the RowSet
     */
    public Row getNext() throws PsqlException {
        return getNext(AUTO_LOCK);
    }

    /**
     * Returns the Row representing the next record in the RowSet.  If there
     *  is no next record, then EOF is thrown.
     *
     * @param lockoffs    Optional lock to apply to this get operation.
     *      <B>AUTO_LOCK</B> - default (specified on constructor)
     *      <B>SINGLE_LOCK_WAIT</B> - single record lock; wait on conflict
     *      <B>MULTI_LOCK_WAIT</B> - multiple record lock; wait on conflict
     *      <B>SINGLE_LOCK_NOWAIT</B> - single record lock; no wait
     *      <B>MULTI_LOCK_NOWAIT</B> - multiple record lock; no wait
     *      <B>NOLOCK</B> - unlock record currently locked
     *      <B>SINGLE_LOCK_BIAS</B> - single record lock; wait on conflict; if already locked, return success
     *      <B>MULTI_LOCK_BIAS</B> - multiple record lock; wait on conflict; if already locked, return success
     *
     * @return a Row containing the data of the next record in the RowSet.
     * @throws PsqlInvalidObjectException if the Rowset object has been closed
     * @throws PsqlEOFException if there is no next record in the RowSet
     * @throws PsqlOperationException if SQL error occurs, e.g., all records are locked, etc.
     */
    public Row getNext(int lockoffs) throws PsqlException {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));

        int op = 0;
        int lop = 0;
        // don't call isExopsNeeded if already done it
        if (!m_exops)
            m_exops = isExopsNeeded();

        // States 1 and 2 are before the first record and after the last, and 3 is on a record.
        // Value 999 for m_access means the table has no index.
        if (m_current != 1 && m_current != 2) {
            // positioned on a record: step or move from it
            if (m_meta.m_access == 999) {
                if (m_meta.m_direction == 1) {
                    op = 24;
                    lop = XCursor.BT_STEPNEXTEXT;
                } else {
                    op = 35;
                    lop = XCursor.BT_STEPPREVEXT;
                }
            } else {
                if (m_meta.m_direction == 1) {
                    op = 6;
                    lop = XCursor.BT_GETNEXTEXT;
                } else {
                    op = 7;
                    lop = XCursor.BT_GETPREVEXT;
                }
            }

            if (m_exops) {
                if (m_curind == -1)
                    return fetchRows(-1, lop, lockoffs, -1, m_meta.getCountForRetrieval(), 0, false);

                // m_extdirection holds the direction that was in force when the buffer was filled,
                // so a change of direction since then flips the step.
                int newptr = m_curind + m_meta.m_direction*m_extdirection;

                // Prefetched records are walked with m_curind. Moving against the direction the
                // buffer was filled in runs the index backwards, for example m_extdirection 1,
                // direction -1 and m_curind 3 give newptr 2. Reaching -1 or the record count means
                // the buffer is used up, so it is refilled from m_curaddr. The false includecur
                // argument leaves the current record out of the refill.
                if (newptr == -1 || newptr == m_cursor.getRecordCount()) {
                    // the prefetched buffer is exhausted so fetch again from the current address
                    return fetchRows(-1, lop, lockoffs, m_curaddr, m_meta.getCountForRetrieval(), 0, false);
                } else if (lockoffs != AUTO_LOCK) {
                    // a lock was requested, so reread the record from the file: the locked get
                    // direct takes the address from the data buffer
                    m_cursor.setDInt4(0, m_cursor.getAddress(newptr));
                    return fetchRows(23, lop, lockoffs, -1, m_meta.getCountForRetrieval(), 0, true);
                }
                m_curind = newptr;
            } else {
                // non-full record just get them straight no fetchrows
                if (lockoffs != AUTO_LOCK) {
                    op += lockoffs;
                } else
                    op += m_meta.m_lockmode; // set autolock
                m_cursor.setDataSize(m_meta.m_highoffs);
                // Without prefetching, the op itself carries the lock: the requested one, or else
                // the RowSet's lock mode. Status 9 is EOF.
                if (makeBTRVCall(op) == 9) {
                    throwEOF();
                }
                if (m_lastStat > 0 && m_lastStat != 22)
                    throw new PsqlOperationException(op, m_lastStat);
                // The cursor holds only the record just read, so its index is 0.
                m_curind = 0; // has already advanced due to not prefetching
            }

            // set up the row fetched
            m_current = 3;
            short usage = 0;
            // Only a direct read, or a buffer holding a single record, supplies a usage count.
            // Rows built from a multi-record buffer carry usage 0.
            if (!m_exops || (m_exops && m_cursor.getRecordCount() == 1))
                usage = m_cursor.getUsageCount();

            m_curaddr = m_cursor.getAddress(m_curind);
            IOBuffer newbuf = m_btrv.createIOBuffer(m_meta.m_highoffs, m_charsetName);
            m_cursor.getRecordImage(newbuf.getBufferData(), m_curind);

            // The row gets the usage count taken above, which is 0 for a multi-record buffer.
            return new Row(this, m_meta, newbuf, m_curaddr, m_meta.fullrow, usage, m_charsetName);


        } else {
            if (m_meta.m_access == 999) {
                // first record so run a proper exop
                if (m_current == 1 && m_meta.m_direction == 1) {
                    op = 33; // aka get first record, physically.
                    lop = XCursor.BT_STEPNEXTEXT;
                } else if (m_current == 2 && m_meta.m_direction == -1) {
                    op = 34;
                    lop = XCursor.BT_STEPPREVEXT;
                } else
                    throwEOF();
            } else {
                if (m_current == 1 && m_meta.m_direction == 1) {

                    op = 12;
                    lop = XCursor.BT_GETNEXTEXT;
                } else if (m_current == 2 && m_meta.m_direction == -1) {
                    op = 13;
                    lop = XCursor.BT_GETPREVEXT;
                } else {
                    throwEOF();
                }
            }

            return fetchRows(op, lop, lockoffs, -1, m_meta.getCountForRetrieval(), 0, true);
        }
    }

    // called from rowsetmetadata
    void changeAccessPath(int ind) throws PsqlIOException {
        // The index must exist and be defined, otherwise IllegalArgumentException is thrown.
        if (ind < m_parent.m_indexes.size() && m_parent.m_indexes.elementAt(ind) != null) {
            m_cursor.setKeyNumber(ind);
            m_cindex = createIndex(ind);
            m_cursor.setKeySize(m_cindex.m_buf.getSize());

            // When on a record, it is re-read by address under the new key so that later steps
            // follow the new key order. The buffer position is dropped.
            if (m_current == 3) {
                // reposition on the current record under the new key
                m_cursor.setDInt4(0,m_curaddr);
                m_cursor.setDataSize(m_meta.m_highoffs);
                makeBTRVCall(23);
                m_curind = -1;
            }
        } else
            throw new IllegalArgumentException();
    }

    /**
     * Creates an Index object for the index with the given name, which can be
     *  used for access to this RowSet via getByIndex().
     *
     * @param name the name of the index
     * @return an Index based on the named index
     * @see #getByIndex
     */
    public Index createIndex(String name) {
        return createIndex(m_parent.m_meta.findIndex(name));
    }

    /**
     * Creates an Index object which can be used for access to this RowSet
     *  via getByIndex().
     *
     * @return an Index based on the physical index number specified.
     * @param indNo The physical index to access.
     * @see #getByIndex
     */
    public Index createIndex(int indNo) {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));

        // The list is padded with nulls up to indNo. Slot 0 may already hold the constructor's
        // index.
        for (int ii=m_indbufs.size(); ii<=indNo; ii++) {
            m_indbufs.addElement(null);
        }

        if (m_indbufs.elementAt(indNo) == null) {
            IndexMetaData imeta = (IndexMetaData)m_parent.m_indexes.elementAt(indNo);
            IOBuffer buf = m_btrv.createIOBuffer(imeta.m_highoffs, m_charsetName);
            Index newind = new Index(imeta, buf, m_charsetName);
            m_indbufs.setElementAt(newind, indNo);
            return newind;
        } else {

            // A cached Index is handed back again with its nullable columns reset to null. It is
            // not a new object.
            Index ind = (Index)m_indbufs.elementAt(indNo);
            setColumnsToNull(ind, m_parent.getTableMetaData().getIndexDef(indNo));
            return ind;
        }
    }

    /**
     *    Performs a findkey operation with a relation operator on an
     *    index specified.  If multiple records match the conditions,
     *    the first record in the index order is located.
     *
     * @param stype relation operator to define range of record search
     * @return a Row object on the record matching the request
     * @param idx an <B>Index</B> object specifying key field(s) to be
     *    matched
     * @throws PsqlEOFException if there is no record matching the request.
     */
    public Row getByIndex(int stype, Index idx) throws PsqlException {
        return getByIndex(stype, idx, AUTO_LOCK);
    }

    /**
     * Returns a Row corresponding to the location in the RowSet matching
     *  the index criteria specified by stype.  If multiple records match the stype
     *  criteria then the first record in index order is returned.
     *
     * @param stype relation operator to define range of record search
     * @return a Row object on the record matching the request
     * @param idx an <B>Index</B> object specifying key field(s) to be
     *    matched
     * @param lockopt Optional lock qualifier for the record.  Available locks depend upon
     *  the lock type of the Table object that generated the TableDef object on which this
     *  request is being performed:
     *      <B>AUTO_LOCK</B> - default (specified on constructor)
     *      <B>SINGLE_LOCK_WAIT</B> - single record lock; wait on conflict
     *      <B>MULTI_LOCK_WAIT</B> - multiple record lock; wait on conflict
     *      <B>SINGLE_LOCK_NOWAIT</B> - single record lock; no wait
     *      <B>MULTI_LOCK_NOWAIT</B> - multiple record lock; no wait
     *      <B>NOLOCK</B> - unlock record currently locked
     *      <B>SINGLE_LOCK_BIAS</B> - single record lock; wait on conflict; if already locked, return success
     *      <B>MULTI_LOCK_BIAS</B> - multiple record lock; wait on conflict; if already locked, return success
     * @throws PsqlInvalidObjectException if the Rowset object has been closed
     * @throws PsqlEOFException if there is no record at this position.
     * @throws PsqlOperationException if SQL error occurs, e.g., all records are locked, etc.
     */
    public Row getByIndex(int stype, Index idx, int lockopt) throws PsqlException {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));

        // map the relation to the Btrieve get operation and the extended step direction
        int op=0, lop=XCursor.BT_GETNEXTEXT;
        // Relations 3 and 6 prefetch backwards (37). The others go forwards. Unknown relations
        // keep op 0.
        switch (stype) {
            case EQUAL:
                op = 5;
                break;

            case GREATER:
                op = 8;
                break;

            case LESS:
                op = 10;
                lop = XCursor.BT_GETPREVEXT;
                break;

            case GREATER_OR_EQUAL:
                op = 9;
                break;

            case LESS_OR_EQUAL:
                op = 11;
                lop = XCursor.BT_GETPREVEXT;
                break;

            default:
                break;
        }

        // The key size follows the Index buffer, so one cursor serves Index objects of different
        // sizes.
        m_cursor.setKeySize(idx.m_buf.getSize());
        m_cursor.setKBytes(0, idx.m_buf.getSize(), idx.m_buf.getBufferData());

        return fetchRows(op, lop, lockopt, -1, 1, 0, true);
    }

    Row fetchRows(int firstop, int lop, int lockopt, int address, int num, int rjc, boolean includecur) throws PsqlException {
        boolean needlock = true;
        int op=0;

        // When an address is given, the record there is read first so that the following ops start
        // from it. Status 22 counts as success here, as it does in the other status checks.
        if (address != -1) {
            m_cursor.setDInt4(0, address);
            m_cursor.setDataSize(4);
            makeBTRVCall(23);
            if (m_lastStat != 0 && m_lastStat != 22)
                throw new PsqlOperationException(23, m_lastStat);
            m_cursor.setDataSize(m_meta.m_highoffs); // whole records size the prefetch buffer
        }

        // Any explicit lock limits the fetch to a single record.
        if (lockopt != AUTO_LOCK)
            num = 1;

        // a single full record without filter terms is read with a simple locked call
        if (num > 1 || (m_cursor.m_terms!=null && m_cursor.m_terms.length > 0) || !m_meta.fullrow) {
            needlock = false;
        }

        if (firstop != -1) {
            op = firstop;
            if (needlock) {
                if (lockopt == AUTO_LOCK)
                    op += m_meta.m_lockmode;
                else
                    op += lockopt;
            }

            m_cursor.setDataSize(m_meta.m_highoffs);

            makeBTRVCall(op);
            m_curind = -1; // from direct call
            m_current = 3;
            if (m_lastStat > 0 && m_lastStat != 22) {
                if (m_lastStat == 9 || m_lastStat == 4) // end of file, or no key matches
                    throw new PsqlEOFException();

                throw new PsqlOperationException(op, m_lastStat);
            }
        }

        //*****************
        // Prefetch the rows
        if (lop != -1) {
            int lmeth;
            if (lockopt == AUTO_LOCK) {
                lmeth = lop + m_meta.m_lockmode;
            } else {
                lmeth = lop + lockopt;
            }

            m_cursor.setRejectCount(rjc);
            m_cursor.setIncludeCurrent(includecur);
            setNumberOfRows(num);
            m_cursor.setCacheSize(m_nextExtBuffSize);

            // includeCurrent is cleared after the first call so that retries carry on past what
            // was already scanned. The loop repeats while nothing has come back, the status is 60
            // and no reject count was asked for.
            do {
                m_lastStat = makeBTRVCall(lmeth);
                m_cursor.setIncludeCurrent(false);
            } while (m_cursor.getRecordCount() == 0 && m_lastStat == 60 && rjc == 0);

            // An empty result with status 9 or 64 is reported as EOF. Any other status becomes an
            // operation error naming the extended op.
            if (m_cursor.getRecordCount() == 0) {
                m_curind = -1;
                if (m_lastStat == 9 || m_lastStat == 64)
                    throwEOF();

                throw new PsqlOperationException(lmeth, m_lastStat);
            }
            m_curind = 0;
            m_extdirection = m_meta.m_direction; // wherever we are we have prefetched the previous num records
        }

        m_curaddr = m_cursor.getAddress(0); // the direct get ones should act as identity
        IOBuffer newbuf = m_btrv.createIOBuffer(m_meta.m_highoffs, m_charsetName);
        m_cursor.getRecordImage(newbuf.getBufferData(), m_curind);

        return new Row(this, m_meta, newbuf, m_curaddr, m_meta.fullrow, m_cursor.getUsageCount(), m_charsetName);
    }

    /**
     * Creates an empty Row that can be inserted into the RowSet.
     *
     * @return a Row object with all nullable columns set to null, and buffer for column
     *  data ready to be written into.
     */
    public Row createRow() {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        IOBuffer buf = m_btrv.createIOBuffer(m_meta.m_highoffs, m_charsetName);
        Row newrow = new Row(this, m_meta, buf, 0, m_meta.fullrow, (short)0, m_charsetName);
        // mark all nullable columns as null
        setColumnsToNull(newrow, m_meta);
        return newrow;
    }

    /**
     *  Inserts the row into the Database.
     *
     * @param row The row to insert into the RowSet's current position
     * @throws PsqlInvalidObjectException if the RowSet object has been closed or
     *  if row does not contain data for all columns
     * @throws PsqlOperationException if SQL error occurs, e.g., some index fields are duplicated when
     *  a unique index exists, etc.
     */
    public void insertRow(Row row) throws PsqlException {
        insertRow(row, false);
    }

    /**
     *  Inserts the row into the Database.
     *
     * @param row The row to insert into the RowSet's current position.
     * @param keys Optional flag indicating whether or not to reset keys with the
     *  new autoinc field value, if one exists.  If true, keys will be reset;
     *  the class currently defaults the flag to false if unspecified.
     * @throws PsqlInvalidObjectException if the RowSet object has been closed or
     *  if row does not contain data for all columns
     * @throws PsqlOperationException if SQL error occurs, e.g., some index fields are duplicated when
     *  a unique index exists, etc.
     */

    public void insertRow(Row row, boolean keys) throws PsqlException {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        if (!row.m_fullRow)
            throw new PsqlInvalidObjectException(MessageCatalog.getMissingFieldsMsg(row));

        // an insert may change key order necessitating resetting index
        if (keys || m_meta.m_access == 999) {
            m_cursor.setKeyNumber(-1);
            m_cursor.setKeySize(0);
        } else {
            m_cursor.setKeyNumber(m_meta.m_access);
            m_cursor.setKeySize(m_cindex.m_buf.getSize()); // trim key size
        }

        int actual = getActualDataSize(row);

        m_cursor.setDataSize(actual);
        m_cursor.setDBytes(0, actual, row.m_buf.getBufferData());
        makeBTRVCall(2);

        if (m_meta.getBLOBColumns() != null && (m_lastStat == 0 || m_lastStat == 22)) {
            writeBLOBs(row);
        }

        // always reset keys to user or all
        if (keys || m_meta.m_access == 999) {
            m_cursor.setKeyNumber(m_meta.m_access);
            if (m_cindex != null)
                m_cursor.setKeySize(m_cindex.m_buf.getSize()); // trim key size
        }

        if (m_lastStat != 0 && m_lastStat != 22) {
            // The failed row is detached from any position.
            row.m_position = 0; // user touched row so disassociate position
            throw new PsqlOperationException(2, m_lastStat);
        }

        // The record's address becomes the row's position.
        row.m_position = m_cursor.getAddress(0);
        // With keys set, the RowSet's current position is left where it was and only the row
        // learns its address.
        if (!keys) {
            m_current = 3; // inserted at this position
            m_curaddr = row.m_position;
        }
        m_curind = -1; // in case of reset afterwards
        // The stored record is copied back so that the row matches what was written.
        m_cursor.getDBytes(row.m_buf.getBufferData(), 0, row.m_buf.getSize());
    }

    /**
     *    Removes the current Row from the RowSet.  The Row will be
     *  disassociated.
     *
     * @param row The <b>Row</b> object to delete
     * @throws PsqlInvalidObjectException if the RowSet object has been closed or
     *  if row has no valid position
     * @throws PsqlOperationException if SQL error occurs.
     */


    public void deleteRow(Row row) throws PsqlException {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        if (row.m_position == 0)
            throw new PsqlInvalidObjectException(MessageCatalog.getInvalidPositionMsg(row, row.m_position));

        // The cursor is repositioned only under prefetching, or when the row is not the last
        // record read.
        if (m_exops || m_curaddr != row.m_position) {
            // make sure window is positioned on this record;
            // won't find out until delete if it's not.
            m_cursor.setDInt4(0, row.m_position);
            m_cursor.setDataSize(m_meta.m_highoffs);
            makeBTRVCall(23);
            if (m_lastStat != 0 && m_lastStat != 22)
                throw new PsqlOperationException(23, m_lastStat);
        }

        m_curind = -1; // force it to get record from file
        // A delete accepts only status 0, not 22.
        makeBTRVCall(4);
        if (m_lastStat != 0)
            throw new PsqlOperationException(4, m_lastStat);
        row.m_position = 0;  // set to deleted
        // The address is cleared so that getCurrent does not try to read the deleted record.
        m_curaddr = -1; // or else there will be some weirdness with getCurrent.
    }

    /**
     *    Updates the data in the current record with the data in the row
     *  specified.
     *
     * @param row The <b>Row</b> to update in the RowSet
     * @throws PsqlInvalidObjectException if the RowSet object has been closed or
     *  if row does not contain data for all columns
     * @throws PsqlOperationException if the Row specified does not exist in the Table (deleted?) or if SQL error occurs.
     */
    public void updateRow(Row row) throws PsqlException {
        updateRow(row, false);
    }

    /**
     *    Updates the data in the current record with the data in the row
     *  specified.
     *
     * @param row The <b>Row</b> to update in the RowSet
     * @param keys Optional flag indicating whether or not to reset keys with the
     *  new field values, if they have changed.  If true, keys will be reset;
     *  the class currently defaults the flag to false if unspecified.
     * @throws PsqlInvalidObjectException if the RowSet object has been closed or
     *  if row does not contain data for all columns
     * @throws PsqlOperationException if the Row specified does not exist in the Table (deleted?) or if SQL error occurs.
     */
    public void updateRow(Row row, boolean keys) throws PsqlException {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        if (row.m_position == 0)
            throw new PsqlInvalidObjectException(MessageCatalog.getInvalidPositionMsg(row, row.m_position));
        if (!row.m_fullRow)
            throw new PsqlInvalidObjectException(MessageCatalog.getMissingFieldsMsg(row));

        // With prefetching, the cursor may sit on a different record than the row, so it is always
        // re-read by the row's address.
        if (m_exops || m_cursor.getAddress(0) != row.m_position) {
            // make sure window is positioned on this record;
            // won't find out until update if it's not.
            m_cursor.setDInt4(0, row.m_position);
            m_cursor.setDataSize(m_meta.m_highoffs);

            makeBTRVCall(23);
            if (m_lastStat != 0 && m_lastStat != 22)
                throw new PsqlOperationException(23, m_lastStat);
            // A row with no usage count, or one whose count differs from the stored record's, is
            // rejected before anything is written.
            if (row.m_usage == 0 || m_cursor.getUsageCount() != row.m_usage)
                throw new PsqlOperationException(3, 80);
        }

        // an update may change key order necessitating resetting index
        if (keys || m_meta.m_access == 999) {
            m_cursor.setKeySize(0);
            m_cursor.setKeyNumber(-1);
        } else {
            m_cursor.setKeyNumber(m_meta.m_access);
        }

        int actlen = getActualDataSize(row);

        m_cursor.setDataSize(actlen);
        m_cursor.setDBytes(0, actlen, row.m_buf.getBufferData());

        // This checks the status left by the last call. For tables with BLOB columns the base row
        // is written as a chunk, and the BLOBs go after it.
        if (m_meta.getBLOBColumns() != null &&  (m_lastStat == 0 || m_lastStat == 22)) {
            m_lastStat = m_cursor.updateChunk(0, actlen, row.m_buf.getBufferData());
            if (m_lastStat == 0 || m_lastStat == 22)
                writeBLOBs(row);
        } else
            makeBTRVCall(3);

        // always reset keys to user or all
        if (keys || m_meta.m_access == 999) {
            m_cursor.setKeyNumber(m_meta.m_access);
            if (m_cindex != null)
                m_cursor.setKeySize(m_cindex.m_buf.getSize()); // trim key size
        }

        // Unlike insert, only status 0 is accepted, and the key number and size have already been
        // restored even when this throws.
        if (m_lastStat != 0)
            throw new PsqlOperationException(3, m_lastStat);

        if (!keys)
            m_current = 3;
        m_curind = -1; // in case of reset
        m_cursor.getDBytes(row.m_buf.getBufferData(), 0, row.m_buf.getSize());
    }

    void unlock(int op) throws PsqlException {
        int status = makeBTRVCall(27, op);

        // restore the position on the current record
        if (m_curaddr != -1) {
            m_cursor.setDInt4(0, m_curaddr);
            m_cursor.setDataSize(4);
            makeBTRVCall(23);
        }
        // indicate that current position is lost (forcing direct call)
        m_curind = -1;
        if (status != 0)
            throw new PsqlOperationException(27, status);
    }

    /**
     *    Unlocks the record associated with the specified Row.
     *
     * @param row The <b>Row</b> object that is associated with the record to unlock.
     *    After unlocking the record, the state of the RowSet's internal window is undefined;
     *    do not call any methods that expect data in the RowSet's internal window.  Any
     *    subsequent <B>get</B> operations will incur the overhead of reading the record(s)
     *    from the file.
     * @throws PsqlInvalidObjectException if the Rowset object has been closed
     * @throws PsqlOperationException if SQL error occurs.
     */
    public void unlockRow(Row row) throws PsqlException {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        if (row.m_position == 0)
            throw new PsqlInvalidObjectException(MessageCatalog.getInvalidPositionMsg(row, row.m_position));

        m_cursor.setDInt4(0, row.m_position);
        m_cursor.setDataSize(4);
        // prep to make the unlock call.
        unlock(-1);
    }

    /**
     *  Unlocks the all the records that are associated with the specified
     *  RowSet.  After unlocking the record, the state of the RowSet's internal
     *  window is undefined; do not call any methods that expect data in the
     *  RowSet's internal window.  Any subsequent <B>get</B> operations will
     *  incur the overhead of reading the records from the file.
     *
     * @throws PsqlInvalidObjectException if the Rowset object has been closed
     * @throws PsqlOperationException if SQL error occurs.
     */
    public void unlockAll() throws PsqlException {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        unlock(-2);
    }

    /**
     *  Releases all Btrieve resources used by RowSet object.  Subsequent
     *  operations on the RowSet object will cause a
     *  PsqlInvalidObjectException to be thrown.
     */
    public void close() {
        m_cursor.close();
        m_parent.childClosed(this);
        // close does not check whether it was already closed, and the closed flag is set last.
        m_objClosed = true;
    }

    /**
     *  Resets the RowSet object's position to BOF, if moving forward,
     *  or to EOF, if moving backward.
     */
    public void reset() {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));
        // Forward goes to the start (1), and backward goes to the end (2).
        m_current = (m_meta.m_direction == 1) ? 1 : 2;
        m_curind = -1;
        m_curaddr = -1;
    }

    /**
     *  Returns the RowSet object's state to the state it had when it was
     *  first created; any optimizers or filters defined on the RowSet
     *  are destroyed, direction is set to forward and
     *  position is reset to the start.
     */
    public void reinit() {
        if (m_objClosed)
            throw new PsqlInvalidObjectException(MessageCatalog.getObjectClosedMsg(this));

        // The direction is set before reset, so the position goes to before the first record.
        m_meta.m_direction = 1;
        reset();
        m_exops=false;
        m_cursor.dropAll();
        m_meta.addAllColumns();
        try {
            // A failure to select index 0 is ignored, so reinit never throws from here.
            m_meta.setAccessPath(0);
        } catch (PsqlException e) {}

        m_cursor.setDataSize(m_meta.m_highoffs);
    }

    private int makeBTRVCall(int op) throws PsqlIOException {
        m_lastStat = m_cursor.BTRV(op);
        return m_lastStat;
    }

    private int makeBTRVCall(int op, int lockmode) throws PsqlIOException {
        m_lastStat = m_cursor.BTRV(op, lockmode);
        return m_lastStat;
    }

    void throwEOF() throws PsqlException {
        throw new PsqlEOFException();
    }

    // tries to avoid full-record retrieval
    boolean isExopsNeeded(){
        // Prefetching is used when more than one row is retrieved at a time, when filter terms
        // exist, or when only some columns are selected.
        if (m_meta.getCountForRetrieval() > 1) {
            return true;
        } else if (m_cursor.m_terms!=null && m_cursor.m_terms.length>0) {
            return true;
        } else
            return (!m_meta.fullrow);
    }

    void setNumberOfRows(int nrows) {
        // set buffer size
        int maxbytes = calculateBufferSize(nrows);
        // When too many rows are asked for, the cache falls back to one record's length.
        m_nextExtBuffSize = (maxbytes >= 0) ? maxbytes : m_meta.m_highoffs;
    }

    // returns -1 when the extended buffer would be too large
    private int calculateBufferSize(int num) {
        // Each record takes its extended size plus 6 bytes, and the buffer adds 2 bytes. For
        // example, size 100 and 10 rows give 2 + 106*10 = 1062. 700 rows give 74202, which is
        // above 64129, so the result is -1.
        long len = 2 + ((m_cursor.getExtRecordSize() + 6) * num);
        return  (len > SCursor.MAX_BUFFER) ? -1 : (int)len;
    }

    XCursor getCursor() {
        return m_cursor;
    }

    private int getActualDataSize(Row row) {
        int len;
        ColumnDef lastColumn;

        len = row.m_buf.getSize();

        // if not using a variable-length data file then return now with full size
        if ((m_parent.getTableMetaData().getDataFileFlag() & 1) == 0)
            return len;

        lastColumn = m_meta.getColumnDef(m_meta.getColumnCount() - 1);
        if (lastColumn.getType() == 13) {
            // With a length-prefixed last column at offset 40 holding 10, the length is 10 + 4 +
            // 40 = 54. A stored length of 0 drops the column, giving 40.
            len = row.m_buf.readUnsignedShort(lastColumn.m_rowsetOffset);
            if (len == 0)
                len  = lastColumn.m_rowsetOffset;
            else
                len += 4 + lastColumn.m_rowsetOffset;
        } else if (lastColumn.getType() == 12) {
            // With a terminated last column at offset 40 and its null byte at 45, nl is 5 and the
            // length is 46, including the terminator. An empty value drops the column.
            int nl = row.m_buf.findNullByte(lastColumn.m_rowsetOffset) - lastColumn.m_rowsetOffset;
            if (nl == 0) {
                len = lastColumn.m_rowsetOffset;
            } else {
                len = nl + 1 + lastColumn.m_rowsetOffset;
            }
        }

        return len;
    }

    private int writeBLOB(Row row, int col, int offset) throws PsqlException {
        int chunksize = 1024;
        int len = 0;
        int startoffs = offset;
        Object o =  row.getBLOBInfo(col).getData();

		if (row.getBLOBInfo(col).isSerializable()) {
		    BLOBOutputStream bOut = new BLOBOutputStream(offset, m_cursor);
		    BufferedOutputStream bufOut = new BufferedOutputStream(bOut, chunksize);
		    try {
    		    ObjectOutputStream oOut = new ObjectOutputStream(bufOut);
    		    oOut.writeObject(o);
    		    oOut.close();
            } catch (IOException e) {
                throw new PsqlIOException(e);
            }
		    len = bOut.getBytesWritten();
        }  else {
            InputStream stream = (InputStream)o;
            byte[] chunkBuf = new byte[chunksize];
            try {
                // The stream is written in chunks of up to 1024 bytes, each right after the one
                // before, until the stream ends; a read may return fewer bytes than asked.
                int bytesread;
                while ((bytesread = stream.read(chunkBuf)) > 0) {
                    len += bytesread;
                    // arguments: file offset, buf length to be written, buf,
                    m_cursor.updateChunk(offset, bytesread, chunkBuf);
                    offset += bytesread;
                }
            } catch (IOException e) {
                throw new PsqlIOException(e);
            }
		}
        BLOBInfo binfo = row.getBLOBInfo(col);
        binfo.setNewData(false);
        // Set the new offset and length
        binfo.setOffset(startoffs);
        binfo.setLength(len);
        // Returns the offset just past this BLOB, which is where the next one starts.
        return startoffs + len;
    }

    private int moveBLOB(Row row, BLOBInfo info, int newoffs) throws PsqlException {
        int len = info.getLength();
        int startoffs = newoffs;
        int oldoffs = info.getOffset();
		byte[] data;
        int chunksize = 1024;
        int totalread = 0;

        // Copies len bytes from oldoffs to newoffs chunk by chunk. For example, 2500 bytes copy as
        // two full chunks and then 452 bytes.
        int numchunks = len/chunksize;
        int left = len%chunksize;

        for(int i=numchunks; i>0; i--){
            data = m_cursor.getChunk(row.getRowPosition(), oldoffs);
            m_cursor.updateChunk(newoffs, data.length, data);
            oldoffs += data.length;
            newoffs += data.length;
            totalread += data.length;
        }
        if (left > 0) {
            data = m_cursor.getChunk(row.getRowPosition(), oldoffs, left);
            m_cursor.updateChunk(newoffs, left, data);
            totalread += left;
        }

        info.setOffset(startoffs);  // Set the new offset

        return startoffs + totalread;
    }

    private int[] getWriteOrder(Row row) {
        Hashtable bTable = row.getBLOBTable();

        int temp;
        int end = 0;
        int[] list = m_meta.getBLOBColumns();
        BLOBInfo info1;
        BLOBInfo info2;

        // bubble sort: existing BLOBs by offset first, new data last
        for (int i = list.length - 1; i >= 0; i--) {
            for (int j=0; j<i; j++) {
                info1  = (BLOBInfo)bTable.get(new Integer(list[j]));
                info2 = (BLOBInfo)bTable.get(new Integer(list[j+1]));
                if ((info1.isNewData() && !info2.isNewData()) || (info1.getOffset() > info2.getOffset() && !info2.isNewData())) {
                    temp = list[j];
                    list[j] = list[j+1];
                    list[j+1] = temp;
                }
            }
        }
        return list;
    }

    private void updateBLOBHeader(Row row, int column) throws PsqlException {
        int coffset = m_meta.getColumnDef(column).getOffset();
        BLOBInfo info = row.getBLOBInfo(column);
        row.setBLOBOffsetAndLength(column, info.getOffset(), info.getLength());

        IOBuffer buf = m_btrv.createIOBuffer(8, "US-ASCII");
        // The combined offset and length are written as 8 bytes at the column's offset within the
        // record.
        buf.writeLong(row.getBLOBOffsetAndLength(column), 0);
        m_cursor.updateChunk(coffset, 8, buf.getBufferData());
    }

    // Writes the BLOB data of the row after the base row in write order,
    // moving existing BLOBs where their offset changed.
    private void writeBLOBs(Row row) throws PsqlException {
        // BLOBs are packed one after another from the end of the base row. For example, with base
        // length 200, A at 200 of length 50 stays put, B at 300 of length 20 moves to 250, and new
        // C is written at 270. Null columns take no space.
        int[] writeOrder = getWriteOrder(row);
        int nextoffset = 0;
        int firstoffset = m_parent.getTableMetaData().getBaseRowLength();
        nextoffset = firstoffset;
        BLOBInfo info = null;
        for (int i=0; i<writeOrder.length; i++) {
            info = row.getBLOBInfo(writeOrder[i]);
            if (!row.isNull(writeOrder[i])) {
                if (info.isNewData()) {
                    nextoffset = writeBLOB(row, writeOrder[i], nextoffset);
                    updateBLOBHeader(row, writeOrder[i]);
                } else if (info.getOffset() != nextoffset) {
                    nextoffset = moveBLOB(row, info, nextoffset);
                    updateBLOBHeader(row, writeOrder[i]);
                } else
                    nextoffset = info.getOffset() + info.getLength();
            }
        }
    }

    void setColumnsToNull(Buffer buf, BufferMetaData meta) {
        int cols = meta.getColumnCount();
        for (int ii=0; ii<cols; ii++) {
            if (meta.getColumnDef(ii).isNullable()) {
                // Only nullable columns are marked, and the others keep whatever the buffer holds.
                buf.setNull(ii);
            }
        }
    }
}
