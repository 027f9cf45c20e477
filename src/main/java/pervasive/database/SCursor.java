/*
 * Wraps one record-manager handle: a 64129-byte data buffer, a 255-byte key buffer and a 128-byte
 * position block, all created through the IBTRV object, plus typed get and set methods that read
 * and write fields at byte offsets in the data (D) or key (K) buffer. Callers fill the buffers and
 * then call BTRV with an operation code. setLengths picks how many data and key bytes go out and
 * come back for that code, invoke performs the call, and the received length and open state are
 * recorded. updateChunk and getChunk build chunk request records in the data buffer, run operation
 * 53 or 23, and then put back the caller's buffer contents and data size. After close, any further
 * BTRV call throws.
 */
package pervasive.database;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class SCursor
{
  /**
   * Public copy of the largest allowed data size; setDataSize accepts 0 up to DATA_BUFFER_SIZE,
   * which holds the same value.
   */
  public static final int MAX_BUFFER = 64129;

  /**
   * Always allocated at the full 64129 bytes; m_dataBufSize, not the allocation, sets how many of
   * these bytes an operation uses.
   */
  IOBuffer m_dBuffer;
  /**
   * Always allocated at 255 bytes, whatever key size the constructor was given.
   */
  IOBuffer m_kBuffer;
  /**
   * Passed to every invoke as its raw byte array, so its contents persist between calls;
   * getUsageCount reads a short at offset 100 of it.
   */
  IOBuffer m_posBlock;

  /**
   * Key number used by the one-argument BTRV; stays 0 until setKeyNumber changes it.
   */
  short    m_keyNumber = 0;
  /**
   * Record data length from the last invoke, copied from m_opResults whatever the status was.
   */
  int      m_bytesRcvd;

  /**
   * Upper bounds checked by setDataSize and setKeySize, and also the allocation sizes of the three
   * buffers.
   */
  private static final int DATA_BUFFER_SIZE    = 64129;
  private static final int DEFAULT_KEY_SIZE    = 255;
  private static final int POSITION_BLOCK_SIZE = 128;

  //
  // Header sizes of the update/get chunk records; a 64-bit VM adds 4 bytes.
  //
  private static final int UPDATE_CHUNK_RCD_SIZE = 20 + (DBUtil.is64BitVM() ? 4 : 0);
  /**
   * getChunk uses this as the smallest data size, so a 10-byte request still sends a 24-byte
   * record, or a 28-byte one on a 64-bit VM.
   */
  private static final int GET_CHUNK_RCD_SIZE    = 24 + (DBUtil.is64BitVM() ? 4 : 0);

  /**
   * Performs the actual call and creates the buffers; every constructor sets it before any buffer
   * is used.
   */
  protected IBTRV m_btrvObj;

  /**
   * Number of data-buffer bytes that setLengths sends and expects for most operations; range 0 to
   * 64129.
   */
  private int      m_dataBufSize;
  /**
   * Key length for operations that send the whole key buffer; range 0 to 255, stored as a short.
   */
  private short    m_keyBufSize;
  /**
   * True after a successful operation whose code modulo 100 is 0 and false after one whose code
   * modulo 100 is 1; close uses it to decide whether to send operation 1.
   */
  private boolean  m_fileOpened = false;
  /**
   * Set once by close; afterwards BTRV throws PsqlInvalidObjectException.
   */
  private boolean  m_objClosed  = false;
  /**
   * Reused across calls: invoke fills it, BTRV reads recDataLength and getAddress reads position.
   */
  private OpResult m_opResults  = new OpResult();
  /**
   * The send, receive and key lengths are written by setLengths immediately before each invoke and
   * mean nothing between calls.
   */
  private int      m_sendLength;
  private int      m_recvLength;
  private short    m_keyLength;
  /**
   * Client ID taken from the session, or DEFAULT_CLIENT_ID when the parent database is null.
   */
  private byte[]   m_clientID;
  /**
   * Null when the cursor is built through the Session constructor; then getDatabase and getSession
   * return null and close notifies no one.
   */
  private Database m_parent;

  protected String m_charsetName;

  // Client ID used when the cursor has no parent database
  static final byte[] DEFAULT_CLIENT_ID =
  {
     0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
     74, 67,                   // 'J' 'C'
     0, 0
   };    

  /**
   * Delegates with the largest key size, 255.
   */
  SCursor ( Database parent, IBTRV btrvObj, int dataSize, String charsetName )
  {
    this ( parent, btrvObj, dataSize, DEFAULT_KEY_SIZE, charsetName );
  }

  /**
   * Sizes are checked first, so a data size above 64129 or a key size above 255 throws
   * IllegalArgumentException before any buffer exists. The buffers are always created at full
   * capacity regardless of the sizes given.
   */
  SCursor ( Database parent, IBTRV btrvObj, int dataSize, int keySize, String charsetName )
  {
    m_parent = parent;
    setDataSize ( dataSize );
    setKeySize ( keySize );
    m_btrvObj  = btrvObj;

    // The data and key buffers get the caller's charset; the position block is fixed to US-ASCII.
    m_dBuffer  = m_btrvObj.createIOBuffer ( DATA_BUFFER_SIZE, charsetName );
    m_kBuffer  = m_btrvObj.createIOBuffer ( DEFAULT_KEY_SIZE, charsetName );
    m_posBlock = m_btrvObj.createIOBuffer ( POSITION_BLOCK_SIZE, "US-ASCII" );

    // getSession reads m_parent, which is why the parent is stored before this point.
    if ( m_parent != null )
      m_clientID = getSession().getClientID();
    else
      m_clientID = DEFAULT_CLIENT_ID;
  }

  /**
   * Leaves m_parent null, so the cursor has no database and takes its client ID straight from the
   * given session.
   */
  SCursor ( Session session, IBTRV btrvObj, int dataSize, int keySize, String charsetName )
  {
    setDataSize ( dataSize );
    setKeySize ( keySize );
    m_btrvObj  = btrvObj;

    m_dBuffer  = m_btrvObj.createIOBuffer ( DATA_BUFFER_SIZE, charsetName );
    m_kBuffer  = m_btrvObj.createIOBuffer ( DEFAULT_KEY_SIZE, charsetName );
    m_posBlock = m_btrvObj.createIOBuffer ( POSITION_BLOCK_SIZE, "US-ASCII" );

    // A null session throws NullPointerException here, after the buffers are created.
    m_clientID = session.getClientID();
  }

  /**
   * @return The database object associated with this object
   */
  public Database getDatabase ()
  {
    return m_parent;
  }

  /**
   * @return The session object associated with this object
   */
  public Session getSession ()
  {
    // The session is reached through the parent database; a cursor without a parent has no
    // session.
    if ( m_parent != null )
    {
      return getDatabase().getSession();
    }
    else
    {
      return null;
    }
  }

  /**
   * Accepts 0 to 64129 inclusive. The value only limits the lengths passed for each operation; the
   * buffer itself is never resized. The chunk methods change it temporarily and then restore it.
   */
  public void setDataSize ( int dataSize )
  {
    if ( dataSize > DATA_BUFFER_SIZE || dataSize < 0 )
      throw new IllegalArgumentException ( MessageCatalog.getIllegalArgumentMsg( this, "setDataSize", "dataBufSize", Integer.toString( dataSize ) ) );

    m_dataBufSize = dataSize;
  }

  public int getDataSize ()
  {
    return m_dataBufSize;
  }

  /**
   * Accepts 0 to 255 inclusive; for example, both 300 and -1 throw.
   */
  public void setKeySize ( int keySize )
  {
    if ( keySize > DEFAULT_KEY_SIZE || keySize < 0 )
      throw new IllegalArgumentException ( MessageCatalog.getIllegalArgumentMsg( this, "setKeySize", "keyBufSize", Integer.toString( keySize ) ) );

    m_keyBufSize = (short) keySize;
  }

  public int getKeySize ()
  {
    return m_keyBufSize;
  }

  /**
   * Values of 256 and above are ignored and the previous number is kept; negative values are
   * stored, cast to short.
   */
  public void setKeyNumber ( int keyNumber )
  {
    if ( keyNumber < 256 ) m_keyNumber = (short) keyNumber;
  }

  public int getKeyNumber ()
  {
    return m_keyNumber;
  }

  /**
   * Position taken from the result of the last invoke.
   */
  public int getAddress ()
  {
    return m_opResults.position;
  }

  /**
   * Length of the data received by the last BTRV call, set even when the status was non-zero.
   */
  public int getRecLength ()
  {
    return m_bytesRcvd;
  }

  /**
   * Uses the stored key number; the two-argument form lets getChunk pass -2 without changing it.
   */
  public int BTRV ( int operation )
    throws PsqlIOException
  {
    return BTRV ( operation, m_keyNumber );
  }

  /**
   * Throws on a closed cursor before any lengths are computed or any buffer is passed on.
   */
  public int BTRV ( int operation, int keyNumber )
    throws PsqlIOException
  {
    if ( m_objClosed )
    {
      throw new PsqlInvalidObjectException ( MessageCatalog.getObjectClosedMsg( this ) );
    }

    int status = 0;

    // Lengths depend on both the operation and the key number, so they are recomputed on every
    // call.
    int rc = setLengths ( operation, keyNumber );
    if ( rc != 0 )
    {
      status = -1;
    }
    else
    {
      // Passes the lengths just computed and the key number narrowed to short; the position block
      // goes in as its raw byte array.
      status = m_btrvObj.invoke ( (short)operation,
                                  m_posBlock.getBufferData(),
                                  m_dBuffer,
                                  m_sendLength,
                                  m_kBuffer,
                                  (short)keyNumber,
                                  m_recvLength,
                                  m_keyLength,
                                  m_clientID, //client ID
                                  m_opResults );

      // Recorded before the status check, so getRecLength also reflects failed calls.
      m_bytesRcvd = m_opResults.recDataLength;

      if ( status == 0 )
      {
        // Codes above 100 share a base code; for example, 100 counts as an open and 101 as a
        // close.
        int opCode = operation % 100;

        // 0 = open, 1 = close
        if ( opCode == 0 )
          m_fileOpened = true;
        else if ( opCode == 1 )
          m_fileOpened = false;
      }
    }

    // Non-zero statuses are returned, not thrown; each caller decides which of them are errors.
    return status;
  }

  /**
   Close this data set
   */
  public void close ()
  {
    // Sends operation 1 only when the open flag is set; any exception is swallowed, so the cursor
    // still ends up closed.
    if ( m_fileOpened )
    {
      try
      {
        BTRV ( 1 );
        // Cleared here as well, because BTRV clears the flag only when the status is 0.
        m_fileOpened = false;
      }
      catch ( Exception e )
      { /* Nothing to do */ }
    }

    // The parent, if any, is notified before the object is marked closed.
    if ( m_parent != null )
      m_parent.childClosed( this );

    // Set last, so the BTRV close above still passes the closed check.
    m_objClosed = true;
  }

  /**
   * Reads go straight to the buffer, with no closed check and no bound from the current data size.
   */
  public byte[] getDBytes ( int offset, int length )
  {
    return m_dBuffer.readBytes ( offset, length );
  }

  /**
   * Fills the caller's array instead of returning a new one.
   */
  void getDBytes ( byte[] buff, int offset, int length )
  {
    m_dBuffer.readBytes ( buff, offset, length );
  }

  public byte[] getKBytes ( int offset, int length )
  {
    return m_kBuffer.readBytes ( offset, length );
  }

  /**
   * The argument order here is offset, length, bytes, while IOBuffer.writeBytes takes the bytes
   * first.
   */
  public void setDBytes ( int offset, int length, byte[] bytes )
  {
    m_dBuffer.writeBytes ( bytes, offset, length );
  }

  public void setKBytes ( int offset, int length, byte[] bytes )
  {
    m_kBuffer.writeBytes ( bytes, offset, length );
  }

  /**
   * From here on, each typed accessor has a D form on the data buffer and a K form on the key
   * buffer, and each delegates to the matching IOBuffer method at the given byte offset.
   */
  public byte getDInt1 ( int offset )
  {
    return m_dBuffer.readByte ( offset );
  }

  public byte getKInt1 ( int offset )
  {
    return m_kBuffer.readByte ( offset );
  }

  public void setDInt1 ( int offset, byte value )
  {
    m_dBuffer.writeByte ( value, offset );
  }

  public void setKInt1 ( int offset, byte value )
  {
    m_kBuffer.writeByte ( value, offset );
  }

  public short getDInt2 ( int offset )
  {
    return m_dBuffer.readShort ( offset );
  }

  public short getKInt2 ( int offset )
  {
    return m_kBuffer.readShort ( offset );
  }

  public void setDInt2 ( int offset, short value )
  {
    m_dBuffer.writeShort ( value, offset );
  }

  public void setKInt2 ( int offset, short value )
  {
    m_kBuffer.writeShort ( value, offset );
  }

  public int getDInt4 ( int offset )
  {
    return m_dBuffer.readInteger ( offset );
  }

  public int getKInt4 ( int offset )
  {
    return m_kBuffer.readInteger ( offset );
  }

  public void setDInt4 ( int offset, int value )
  {
    m_dBuffer.writeInteger ( value, offset );
  }

  public void setKInt4 ( int offset, int value )
  {
    m_kBuffer.writeInteger ( value, offset );
  }

  public long getDInt8 ( int offset )
  {
    return m_dBuffer.readLong ( offset );
  }

  public long getKInt8 ( int offset )
  {
    return m_kBuffer.readLong ( offset );
  }

  public void setDInt8 ( int offset, long value )
  {
    m_dBuffer.writeLong ( value, offset );
  }

  public void setKInt8 ( int offset, long value )
  {
    m_kBuffer.writeLong ( value, offset );
  }

  /**
   * Unsigned reads widen the return type so the full range fits: one byte comes back as a short,
   * two as an int, four as a long and eight as a BigInteger.
   */
  public short getDUnsigned1 ( int offset )
  {
    return m_dBuffer.readUnsignedByte ( offset );
  }

  public short getKUnsigned1 ( int offset )
  {
    return m_kBuffer.readUnsignedByte ( offset );
  }

  public void setDUnsigned1 ( int offset, short value )
  {
    m_dBuffer.writeUnsignedByte ( value, offset );
  }

  public void setKUnsigned1 ( int offset, short value )
  {
    m_kBuffer.writeUnsignedByte ( value, offset );
  }

  public int getDUnsigned2 ( int offset )
  {
    return m_dBuffer.readUnsignedShort ( offset );
  }

  public int getKUnsigned2 ( int offset )
  {
    return m_kBuffer.readUnsignedShort ( offset );
  }

  public void setDUnsigned2 ( int offset, int value )
  {
    m_dBuffer.writeUnsignedShort ( value, offset );
  }

  public void setKUnsigned2 ( int offset, int value )
  {
    m_kBuffer.writeUnsignedShort ( value,  offset );
  }

  public long getDUnsigned4 ( int offset )
  {
    return m_dBuffer.readUnsignedInt ( offset );
  }

  public long getKUnsigned4 ( int offset )
  {
    return m_kBuffer.readUnsignedInt ( offset );
  }

  public void setDUnsigned4 ( int offset, long value )
  {
    m_dBuffer.writeUnsignedInt ( value, offset );
  }

  public void setKUnsigned4 ( int offset, long value )
  {
    m_kBuffer.writeUnsignedInt ( value, offset );
  }

  public BigInteger getDUnsigned8 ( int offset )
  {
    return m_dBuffer.readUnsignedLong ( offset );
  }

  public BigInteger getKUnsigned8 ( int offset )
  {
    return m_kBuffer.readUnsignedLong ( offset );
  }

  public void setDUnsigned8 ( int offset, BigInteger value )
  {
    m_dBuffer.writeUnsignedLong ( value, offset );
  }

  public void setKUnsigned8 ( int offset, BigInteger value )
  {
    m_kBuffer.writeUnsignedLong ( value, offset );
  }

  public float getDFloat4 ( int offset )
  {
    return m_dBuffer.readFloat ( offset );
  }

  public float getKFloat4 ( int offset )
  {
    return m_kBuffer.readFloat ( offset );
  }

  public void setDFloat4 ( int offset, float value )
  {
    m_dBuffer.writeFloat ( value, offset );
  }

  public void setKFloat4 ( int offset, float value )
  {
    m_kBuffer.writeFloat ( value, offset );
  }

  public double getDFloat8 ( int offset )
  {
    return m_dBuffer.readDouble ( offset );
  }

  public double getKFloat8 ( int offset )
  {
    return m_kBuffer.readDouble ( offset );
  }

  public void setDFloat8 ( int offset, double value )
  {
    m_dBuffer.writeDouble ( value, offset );
  }

  public void setKFloat8 ( int offset, double value )
  {
    m_kBuffer.writeDouble ( value, offset );
  }

  /**
   * Both widths share readBfloat with an explicit width of 4 or 8; the 4-byte form narrows the
   * double result to float.
   */
  public float getDBFloat4 ( int offset )
  {
    return (float) m_dBuffer.readBfloat ( offset, 4 );
  }

  public float getKBFloat4 ( int offset )
  {
    return (float) m_kBuffer.readBfloat ( offset, 4 );
  }

  public void setDBFloat4 ( int offset, float value )
  {
    m_dBuffer.writeBfloat ( value, offset, 4 );
  }

  public void setKBFloat4 ( int offset, float value )
  {
    m_kBuffer.writeBfloat ( value, offset, 4 );
  }

  public double getDBFloat8 ( int offset )
  {
    return m_dBuffer.readBfloat ( offset, 8 );
  }

  public double getKBFloat8 ( int offset )
  {
    return m_kBuffer.readBfloat ( offset, 8 );
  }

  public void setDBFloat8 ( int offset, double value )
  {
    m_dBuffer.writeBfloat ( value, offset, 8 );
  }

  public void setKBFloat8 ( int offset, double value )
  {
    m_kBuffer.writeBfloat ( value, offset, 8 );
  }

  /**
   * Currency values travel as double in both directions.
   */
  public double getDCurrency ( int offset )
  {
    return m_dBuffer.readCurrency ( offset );
  }

  public double getKCurrency ( int offset )
  {
    return m_kBuffer.readCurrency ( offset );
  }

  public void setDCurrency ( int offset, double value )
  {
    m_dBuffer.writeCurrency ( value, offset );
  }

  public void setKCurrency ( int offset, double value )
  {
    m_kBuffer.writeCurrency ( value, offset );
  }

  /**
   * String fields take the field width in the buffer as length; the L, Z, W and WZ variants below
   * call the IOBuffer method of the same letters with the same offset and length.
   */
  public String getDString ( int offset, int length )
  {
    return m_dBuffer.readString ( offset, length );
  }

  public String getKString ( int offset, int length )
  {
    return m_kBuffer.readString ( offset, length );
  }

  public void setDString ( int offset, int length, String value )
  {
    m_dBuffer.writeString ( value, offset, length );
  }

  public void setKString ( int offset, int length, String value )
  {
    m_kBuffer.writeString ( value, offset, length );
  }

  public String getDLString ( int offset, int length )
  {
    return m_dBuffer.readLString ( offset, length );
  }

  public String getKLString ( int offset, int length )
  {
    return m_kBuffer.readLString ( offset, length );
  }

  public void setDLString ( int offset, int length, String value )
  {
    m_dBuffer.writeLString ( value, offset, length );
  }

  public void setKLString ( int offset, int length, String value )
  {
    m_kBuffer.writeLString ( value, offset, length );
  }

  public String getDZString ( int offset, int length )
  {
    return m_dBuffer.readZString ( offset, length );
  }

  public String getKZString ( int offset, int length )
  {
    return m_kBuffer.readZString ( offset, length );
  }

  public void setDZString ( int offset, int length, String value )
  {
    m_dBuffer.writeZString ( value, offset, length );
  }

  public void setKZString ( int offset, int length, String value )
  {
    m_kBuffer.writeZString ( value, offset, length );
  }

  public String getDWString ( int offset, int length )
  {
    return m_dBuffer.readWString ( offset, length );
  }

  public String getKWString ( int offset, int length )
  {
    return m_kBuffer.readWString ( offset, length );
  }

  public void setDWString ( int offset, int length, String value )
  {
    m_dBuffer.writeWString ( value, offset, length );
  }

  public void setKWString ( int offset, int length, String value )
  {
    m_kBuffer.writeWString ( value, offset, length );
  }

  public String getDWZString ( int offset, int length )
  {
    return m_dBuffer.readWZString ( offset, length );
  }

  public String getKWZString ( int offset, int length )
  {
    return m_kBuffer.readWZString ( offset, length );
  }

  public void setDWZString ( int offset, int length, String value )
  {
    m_dBuffer.writeWZString ( value, offset, length );
  }

  public void setKWZString ( int offset, int length, String value )
  {
    m_kBuffer.writeWZString ( value, offset, length );
  }

  /**
   * The size and fieldDesc are passed unchanged to the buffer.
   */
  public boolean getDLogical ( int offset, int size, int fieldDesc )
  {
    return m_dBuffer.readLogical ( offset, size, fieldDesc );
  }

  public boolean getKLogical ( int offset, int size, int fieldDesc )
  {
    return m_kBuffer.readLogical ( offset, size, fieldDesc );
  }

  public void setDLogical ( int offset, int size, int fieldDesc, boolean value )
  {
    m_dBuffer.writeLogical ( value, offset, size, fieldDesc );
  }

  public void setKLogical ( int offset, int size, int fieldDesc, boolean value )
  {
    m_kBuffer.writeLogical ( value, offset, size, fieldDesc );
  }

  public Date getDDate ( int offset )
  {
    return m_dBuffer.readDate ( offset );
  }

  /**
   * This overload fills the given Date rather than allocating one; IOBuffer.readDate takes the
   * Date first.
   */
  public void getDDate ( int offset, Date d )
  {
    m_dBuffer.readDate ( d, offset );
  }

  public Date getKDate ( int offset )
  {
    return m_kBuffer.readDate ( offset );
  }

  public void getKDate (  int offset, Date d  )
  {
    m_kBuffer.readDate ( d, offset );
  }

  public void setDDate ( int offset, Date d )
  {
    m_dBuffer.writeDate ( d, offset );
  }

  public void setKDate ( int offset, Date d )
  {
    m_kBuffer.writeDate ( d, offset );
  }

  public Date getDTime ( int offset )
  {
    return m_dBuffer.readTime ( offset );
  }

  public void getDTime ( int offset, Date d )
  {
    m_dBuffer.readTime ( d, offset );
  }

  public Date getKTime ( int offset )
  {
    return m_kBuffer.readTime ( offset );
  }

  public void getKTime ( int offset, Date d )
  {
    m_kBuffer.readTime ( d, offset );
  }

  public void setDTime ( int offset, Date d )
  {
    m_dBuffer.writeTime ( d, offset );
  }

  public void setKTime ( int offset, Date d )
  {
    m_kBuffer.writeTime ( d, offset );
  }

  /**
   * Timestamps occupy an 8-byte long slot; reading converts it with Timestamp.valueOf, and writing
   * stores septaValue.
   */
  public Timestamp getDTimestamp ( int offset )
  {
    return Timestamp.valueOf( m_dBuffer.readLong( offset ) );
  }

  public Timestamp getKTimestamp ( int offset )
  {
    return Timestamp.valueOf( m_kBuffer.readLong( offset ) );
  }

  /**
   * A null Timestamp throws NullPointerException before the buffer is written.
   */
  public void setDTimestamp ( int offset, Timestamp t )
  {
    m_dBuffer.writeLong ( t.septaValue(), offset );
  }

  public void setKTimestamp ( int offset, Timestamp t )
  {
    m_kBuffer.writeLong ( t.septaValue(), offset );
  }

  /**
   * Date and time parts are read and written one at a time, each as a short.
   */
  public short getDYear ( int offset )
  {
    return m_dBuffer.readYear ( offset );
  }

  public short getKYear ( int offset )
  {
    return m_kBuffer.readYear ( offset );
  }

  public void setDYear ( int offset, short value )
  {
    m_dBuffer.writeYear ( value, offset );
  }

  public void setKYear ( int offset, short value )
  {
    m_kBuffer.writeYear ( value, offset );
  }

  public short getDMonth ( int offset )
  {
    return m_dBuffer.readMonth ( offset );
  }

  public short getKMonth ( int offset )
  {
    return m_kBuffer.readMonth ( offset );
  }

  public void setDMonth ( int offset, short value )
  {
    m_dBuffer.writeMonth ( value, offset );
  }

  public void setKMonth ( int offset, short value )
  {
    m_kBuffer.writeMonth ( value, offset );
  }

  public short getDDay ( int offset )
  {
    return m_dBuffer.readDay ( offset );
  }

  public short getKDay ( int offset )
  {
    return m_kBuffer.readDay ( offset );
  }

  public void setDDay ( int offset, short value )
  {
    m_dBuffer.writeDay ( value, offset );
  }

  public void setKDay ( int offset, short value )
  {
    m_kBuffer.writeDay ( value, offset );
  }

  public short getDHours ( int offset )
  {
    return m_dBuffer.readHour ( offset );
  }

  public short getKHours ( int offset )
  {
    return m_kBuffer.readHour ( offset );
  }

  public void setDHours ( int offset, short value )
  {
    m_dBuffer.writeHour ( value, offset );
  }

  public void setKHours ( int offset, short value )
  {
    m_kBuffer.writeHour ( value, offset );
  }

  public short getDMinutes ( int offset )
  {
    return m_dBuffer.readMinute ( offset );
  }

  public short getKMinutes ( int offset )
  {
    return m_kBuffer.readMinute ( offset );
  }

  public void setDMinutes ( int offset, short value )
  {
    m_dBuffer.writeMinute ( value, offset );
  }

  public void setKMinutes ( int offset, short value )
  {
    m_kBuffer.writeMinute ( value, offset );
  }

  public short getDSeconds ( int offset )
  {
    return m_dBuffer.readSec ( offset );
  }

  public short getKSeconds ( int offset )
  {
    return m_kBuffer.readSec ( offset );
  }

  public void setDSeconds ( int offset, short value )
  {
    m_dBuffer.writeSec ( value, offset );
  }

  public void setKSeconds ( int offset, short value )
  {
    m_kBuffer.writeSec ( value, offset );
  }

  public short getDCSeconds ( int offset )
  {
    return m_dBuffer.readMS ( offset );
  }

  public short getKCSeconds ( int offset )
  {
    return m_kBuffer.readMS ( offset );
  }

  public void setDCSeconds ( int offset, short value )
  {
    m_dBuffer.writeMS ( value, offset );
  }

  public void setKCSeconds ( int offset, short value )
  {
    m_kBuffer.writeMS ( value, offset );
  }

  /**
   * Decimal, money and numeric fields each come in a double form and a BigDecimal form; size is
   * the field width and places is passed straight through.
   */
  public double getDDecimal ( int offset, int size, int places )
  {
    return m_dBuffer.readDecimalDouble ( offset, size, places );
  }

  public double getKDecimal ( int offset, int size, int places )
  {
    return m_kBuffer.readDecimalDouble ( offset, size, places );
  }

  public void setDDecimal ( int offset, int size, int places, double value )
  {
    m_dBuffer.writeDecimal ( value, offset, size, places );
  }

  public void setKDecimal ( int offset, int size, int places, double value )
  {
    m_kBuffer.writeDecimal ( value, offset, size, places );
  }

  public BigDecimal getDDecimalAsBigDecimal ( int offset, int size, int places )
  {
    return m_dBuffer.readDecimalBigDecimal ( offset, size, places );
  }

  public BigDecimal getKDecimalAsBigDecimal ( int offset, int size, int places )
  {
    return m_kBuffer.readDecimalBigDecimal ( offset, size, places );
  }

  public void setDDecimal ( int offset, int size, int places, BigDecimal value )
  {
    m_dBuffer.writeDecimal ( value, offset, size, places );
  }

  public void setKDecimal ( int offset, int size, int places, BigDecimal value )
  {
    m_kBuffer.writeDecimal ( value, offset, size, places );
  }

  public double getDMoney ( int offset, int size )
  {
    return m_dBuffer.readMoneyDouble ( offset, size );
  }

  public double getKMoney ( int offset, int size )
  {
    return m_kBuffer.readMoneyDouble ( offset, size );
  }

  public void setDMoney ( int offset, int size, double value )
  {
    m_dBuffer.writeMoney ( value, offset, size );
  }

  public void setKMoney ( int offset, int size, double value )
  {
    m_kBuffer.writeMoney ( value, offset, size );
  }

  public BigDecimal getDMoneyAsBigDecimal ( int offset, int size )
  {
    return m_dBuffer.readMoneyBigDecimal ( offset, size );
  }

  public BigDecimal getKMoneyAsBigDecimal ( int offset, int size )
  {
    return m_kBuffer.readMoneyBigDecimal ( offset, size );
  }

  public void setDMoney ( int offset, int size, BigDecimal value )
  {
    m_dBuffer.writeMoney ( value, offset, size );
  }

  public void setKMoney ( int offset, int size, BigDecimal value )
  {
    m_kBuffer.writeMoney ( value, offset, size );
  }

  public double getDNumeric ( int offset, int size, int places )
  {
    return m_dBuffer.readNumericDouble ( offset, size, places );
  }

  public double getKNumeric ( int offset, int size, int places )
  {
    return m_kBuffer.readNumericDouble ( offset, size, places );
  }

  public void setDNumeric ( int offset, int size, int places, double value )
  {
    m_dBuffer.writeNumeric ( value, offset, size, places );
  }

  public void setKNumeric ( int offset, int size, int places, double value )
  {
    m_kBuffer.writeNumeric ( value, offset, size, places );
  }

  public BigDecimal getDNumericAsBigDecimal ( int offset, int size, int places )
  {
    return m_dBuffer.readNumericBigDecimal ( offset, size, places );
  }

  public BigDecimal getKNumericAsBigDecimal ( int offset, int size, int places )
  {
    return m_kBuffer.readNumericBigDecimal ( offset, size, places );
  }

  public void setDNumeric ( int offset, int size, int places, BigDecimal value )
  {
    m_dBuffer.writeNumeric ( value, offset, size, places );
  }

  public void setKNumeric ( int offset, int size, int places, BigDecimal value )
  {
    m_kBuffer.writeNumeric ( value, offset, size, places );
  }

  /**
   * The SA and STS variants below follow the same shape, delegating to the IOBuffer methods of the
   * same letters.
   */
  public double getDNumericSA ( int offset, int size, int places )
  {
    return m_dBuffer.readSADouble ( offset, size, places );
  }

  public double getKNumericSA ( int offset, int size, int places )
  {
    return m_kBuffer.readSADouble ( offset, size, places );
  }

  public void setDNumericSA ( int offset, int size, int places, double value )
  {
    m_dBuffer.writeSA ( value, offset, size, places );
  }

  public void setKNumericSA ( int offset, int size, int places, double value )
  {
    m_kBuffer.writeSA ( value, offset, size, places );
  }

  public BigDecimal getDNumericSAAsBigDecimal ( int offset, int size, int places )
  {
    return m_dBuffer.readSABigDecimal ( offset, size, places );
  }

  public BigDecimal getKNumericSAAsBigDecimal ( int offset, int size, int places )
  {
    return m_kBuffer.readSABigDecimal ( offset, size, places );
  }

  public void setDNumericSA ( int offset, int size, int places, BigDecimal value )
  {
    m_dBuffer.writeSA ( value, offset, size, places );
  }

  public void setKNumericSA ( int offset, int size, int places, BigDecimal value )
  {
    m_kBuffer.writeSA ( value, offset, size, places );
  }

  public double getDNumericSTS ( int offset, int size, int places )
  {
    return m_dBuffer.readSTSDouble ( offset, size, places );
  }

  public double getKNumericSTS ( int offset, int size, int places )
  {
    return m_kBuffer.readSTSDouble ( offset, size, places );
  }

  public void setDNumericSTS ( int offset, int size, int places, double value )
  {
    m_dBuffer.writeSTS ( value, offset, size, places );
  }

  public void setKNumericSTS ( int offset, int size, int places, double value )
  {
    m_kBuffer.writeSTS ( value, offset, size, places );
  }

  public BigDecimal getDNumericSTSAsBigDecimal ( int offset, int size, int places )
  {
    return m_dBuffer.readSTSBigDecimal ( offset, size, places );
  }

  public BigDecimal getKNumericSTSAsBigDecimal ( int offset, int size, int places )
  {
    return m_kBuffer.readSTSBigDecimal ( offset, size, places );
  }

  public void setDNumericSTS ( int offset, int size, int places, BigDecimal value )
  {
    m_dBuffer.writeSTS ( value, offset, size, places );
  }

  public void setKNumericSTS ( int offset, int size, int places, BigDecimal value )
  {
    m_kBuffer.writeSTS ( value, offset, size, places );
  }

  /**
   * Writes chunkSize bytes of chunkData into the current record at the given offset with operation
   * 53, then puts back the data buffer's earlier contents and size. Status 0 and 22 are returned
   * to the caller; any other status throws PsqlOperationException.
   */
  int updateChunk ( int offset,
                    int chunkSize,
                    byte[] chunkData )
    throws PsqlIOException, PsqlOperationException
  {
    int returnCode = -1;

    //
    // Save the current contents of the data buffer
    //

    int savedBufferSize = getDataSize();
    // Only the bytes within the current data size are saved, so any bytes past it that the chunk
    // record overwrites are not restored.
    byte[] savedBuffer = getDBytes( 0, savedBufferSize );

    // For example, a chunkSize of 2000 with a 1500-byte array sends 1500 bytes.
    if ( chunkSize > chunkData.length )
    {
      chunkSize = chunkData.length;
    }

    // Example on a 32-bit VM: a chunkSize of 1000 gives a data size of 1020, header fields at 0,
    // 4, 8 and 12, and chunk bytes at 20 to 1019. On a 64-bit VM the size is 1024 and the chunk
    // starts at 24. A total above 64129 throws here, before any byte is written.
    setDataSize( chunkSize + UPDATE_CHUNK_RCD_SIZE );  // Update chunk record
    setDInt4( 0, Integer.MIN_VALUE );                  // Chunk subfunction flag
    setDInt4( 4, 1 );
    setDInt4( 8, offset );
    setDInt4( 12, chunkSize );
    setDBytes( UPDATE_CHUNK_RCD_SIZE, chunkSize, chunkData );             // Write the new chunk

    try
    {
      // For code 53, setLengths sends the whole data size and expects nothing back.
      returnCode = BTRV( 53 );
    }
    finally
    {
      //
      // Restore the data buffer, also when the call throws
      //

      setDataSize( savedBufferSize );
      setDBytes( 0, savedBufferSize, savedBuffer );
    }

    //
    // Throw an exception if the BTRV caused an error
    //
    if ( returnCode != 0 && returnCode != 22 )
    {
      // Checked after the restore, so the caller's buffer is already back in place when this
      // throws.
      throw new PsqlOperationException( 53, returnCode );
    }

    return returnCode;
  }

  /**
   * Builds the same record as the overload above, but runs operation 53 under the given key number
   * and clamps a negative chunkSize to 0. The data buffer and key number are restored once BTRV
   * returns.
   */
  int updateChunk ( int offset,
                    int chunkSize,
                    byte[] chunkData,
                    int  keyNumber )
    throws PsqlIOException, PsqlOperationException
  {
    int returnCode = -1;

    //
    // Save the current contents of the data buffer
    //

    int savedBufferSize = getDataSize();
    byte[] savedBuffer  = getDBytes( 0, savedBufferSize );

    // Saved because setKeyNumber changes the field that BTRV(int) reads.
    int savedKeyNumber = getKeyNumber();

    if ( chunkSize > chunkData.length )
    {
      chunkSize = chunkData.length;
    }
    if ( chunkSize < 0 )
    {
      chunkSize = 0;
    }

    // setKeyNumber ignores a keyNumber of 256 or more, so the call then runs under the current key
    // number.
    setKeyNumber( keyNumber );

    setDataSize( chunkSize + UPDATE_CHUNK_RCD_SIZE );  // Update chunk record
    setDInt4( 0, Integer.MIN_VALUE );                  // Chunk subfunction flag
    setDInt4( 4, 1 );
    setDInt4( 8, offset );
    setDInt4( 12, chunkSize );
    setDBytes( UPDATE_CHUNK_RCD_SIZE, chunkSize, chunkData );             // Write the new chunk

    returnCode = BTRV( 53 );

    //
    // Restore the data buffer and key number
    //

    setDataSize( savedBufferSize );
    setDBytes( 0, savedBufferSize, savedBuffer );

    // Restored after the data buffer, so later calls without a key number use the caller's key
    // number again.
    setKeyNumber( savedKeyNumber );

    //
    // Throw an exception if the BTRV caused an error
    //
    if ( returnCode != 0 && returnCode != 22 )
    {
      // Thrown only after both restores have run.
      throw new PsqlOperationException( 53, returnCode );
    }

    return returnCode;
  }

  /**
    * Retrieves a 1K chunk of binary data into an array of bytes, starting at
    * the specified offset in the record at the specified address.
    *
    @param address
      The record's address.
    @param offset
      The chunk's offset in the record.
   */
  byte[] getChunk  (  int address, int offset  )
    throws PsqlIOException, PsqlOperationException
  {
    // Requests 1024 bytes.
    return getChunk( address, offset, 1024 );
  }

  /**
   * Retrieves a chunk of binary data into an array of bytes, starting at the
   * specified offset in the record at the specified address.  The returned
   * array has the given buffer size, which is also the length asked for.
   *
   * @param address
   *          The record's address.
   * @param offset
   *          The chunk's offset in the record.
   * @param bufferSize
   *          The size of the buffer to return.
   */
  byte[] getChunk  (  int address, int offset, int bufferSize )
      throws PsqlIOException, PsqlOperationException
  {
      int returnCode = -1;

      // Create an array of bytes with the specified bufferSize to return.
      byte [ ] buf = new byte [ bufferSize ];

      //
      // Save the current contents of the data buffer
      //

      int savedBufferSize = getDataSize();
      byte[] savedBuffer  = getDBytes( 0, savedBufferSize );

      //
      // Resize the buffer to get the chunk and get the chunk
      //
      if ( bufferSize < GET_CHUNK_RCD_SIZE )
      {
          // Example on a 32-bit VM: a bufferSize of 10 sets the data size to 24 so the 20-byte
          // request fits, but only 10 bytes are copied back; a bufferSize of 1024 sets it to 1024.
          // A bufferSize over 64129 throws here, before the buffer is written.
          setDataSize( GET_CHUNK_RCD_SIZE );   // Minimum get chunk record size
      }
      else
      {
          setDataSize( bufferSize );
      }
      // The get-chunk request uses a different layout from the update record: address at 0,
      // Integer.MIN_VALUE at 4, 1 at 8, chunk offset at 12, returned buffer size at 16.
      setDInt4( 0, address );
      setDInt4( 4, Integer.MIN_VALUE );   // Chunk subfunction flag
      setDInt4( 8, 1 );     // Chunk read specifier
      setDInt4( 12, offset );
      setDInt4( 16, bufferSize ); // Size of buffer to be returned.

      try
      {
        // A key number of -2 makes setLengths send the full data size for code 23 instead of 4
        // bytes; the stored key number is left alone.
        returnCode = BTRV( 23, -2 );

        // The copy has to be taken before the finally block, because the restore overwrites these
        // bytes.
        buf = getDBytes( 0, bufferSize );
      }
      finally
      {
        //
        // Restore the data buffer, also when the call throws
        //

        setDataSize( savedBufferSize );
        setDBytes( 0, savedBufferSize, savedBuffer );
      }

      //
      // Throw an exception if the BTRV caused an error
      //
      if ( returnCode != 0 && returnCode != 22 )
      {
          // Thrown after the restore, like in updateChunk.
          throw new PsqlOperationException( 23, returnCode );
      }

      // On status 0 or 22 the caller gets an array of exactly bufferSize bytes.
      return ( buf );
  }

  /**
   Sets the send, receive and key lengths for the given operation.
   */
  private final int setLengths ( int operation, int keyNumber )
  {
    //
    // The values below indicate the number of bytes to send/
    // receive in the network packet.
    //
    switch ( operation % 100 )
    {
      // Cases are matched on the code modulo 100. For open, 25 data bytes go both ways and the key
      // length is one more than findNullByte(0); for example, a result of 12 gives 13.
      case 0:
        m_sendLength = 25;
        m_recvLength = m_sendLength;
        m_keyLength  = (short) (m_kBuffer.findNullByte( 0 ) + 1);
        break;
      // These codes send no data, expect one byte back and pass no key.
      case 1:
      case 4:
      case 19:
      case 20:
      case 21:
      case 30:
      case 32:
        m_sendLength = 0;
        m_recvLength = 1;
        m_keyLength  = 0;
        break;
      // The full data size goes both ways, with the full key size.
      case 2:
      case 3:
      case 31:
      case 42:
        m_sendLength = m_dataBufSize;
        m_recvLength = m_dataBufSize;
        m_keyLength  = m_keyBufSize;
        break;
      // Full data size both ways, but the key length stops one byte past findNullByte(0) on the
      // key buffer.
      case 14:
        m_sendLength = m_dataBufSize;
        m_recvLength = m_dataBufSize;
        m_keyLength  = (short) (m_kBuffer.findNullByte( 0 ) + 1);
        break;
      // No data is sent and one byte is expected; the key length stops one byte past
      // findNullByte(0).
      case 16:
      case 17:
        m_sendLength = 0;
        m_recvLength = 1;
        m_keyLength  = (short) (m_kBuffer.findNullByte( 0 ) + 1);
        break;
      // No data is sent and one byte is expected, with the full key size.
      case 18:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 94:
        m_sendLength = 0;
        m_recvLength = 1;
        m_keyLength  = m_keyBufSize;
        break;
      // Expects exactly four bytes back and sends no key.
      case 22:
        m_sendLength = 0;
        m_recvLength = 4;
        m_keyLength  = 0;
        break;
      // getChunk passes -2 to send the whole request record; any other key number sends only 4
      // bytes.
      case 23:
        if ( keyNumber == -2 )
          m_sendLength = m_dataBufSize;
        else
          m_sendLength = 4;

        m_recvLength = m_dataBufSize;
        m_keyLength  = m_keyBufSize;
        break;
      // Sends nothing and receives up to the full data size.
      case 26:
        m_sendLength = 0;
        m_recvLength = m_dataBufSize;
        m_keyLength  = 0;
        break;
      // Key number -1 sends and receives 4 bytes; any other key number moves no data.
      case 27:
        if ( keyNumber == -1 )
          m_sendLength = 4;
        else
          m_sendLength = 0;

        m_recvLength = m_sendLength;
        m_keyLength  = 0;
        break;
      // Only key number -1 passes the key buffer.
      case 28:
        m_sendLength = 0;
        m_recvLength = 1;

        if ( keyNumber == -1 )
          m_keyLength  = m_keyBufSize;
        else
          m_keyLength  = 0;

        break;
      // The length is found in the data buffer, one past findNullByte(0), and reused for the
      // receive and key lengths; the short cast keeps only its low 16 bits.
      case 29:
        m_sendLength = m_dBuffer.findNullByte( 0 ) + 1;
        m_recvLength = m_sendLength;
        m_keyLength  = (short) m_sendLength;
        break;
      // The send length is the short stored at data offset 0, so callers must write it there
      // before calling BTRV.
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
        m_sendLength = m_dBuffer.readShort( 0 );
        m_recvLength = m_dataBufSize;
        m_keyLength  = m_keyBufSize;
        break;
      // Sends 4 bytes and receives up to the full data size.
      case 44:
        m_sendLength = 4;
        m_recvLength = m_dataBufSize;
        m_keyLength  = m_keyBufSize;
        break;
      // Sends and receives 4 bytes, with the full key size.
      case 45:
        m_sendLength = 4;
        m_recvLength = 4;
        m_keyLength  = m_keyBufSize;
        break;
      // Used by updateChunk: the whole chunk record goes out and nothing comes back.
      case 53:
        m_sendLength = m_dataBufSize;
        m_recvLength = 0;
        m_keyLength  = m_keyBufSize;
        break;
      // Full data size both ways, with no key.
      case 65:
        m_sendLength = m_dataBufSize;
        m_recvLength = m_dataBufSize;
        m_keyLength  = 0;
        break;
      // Key numbers 0 and 2 move no data; any other key number sends and receives the full data
      // size.
      case 66:
        if ( keyNumber == 0 || keyNumber == 2 )
        {
          m_sendLength = 0;
          m_recvLength = 0;
        }
        else
        {
          m_sendLength = m_dataBufSize;
          m_recvLength = m_dataBufSize;
        }
        m_keyLength = (short) (m_kBuffer.findNullByte( 0 ) + 1);
        break;
      // Any code not listed, for example 205, which is 5 modulo 100, sends nothing, receives up to
      // the full data size and uses a key length of 86.
      default:
        m_sendLength = 0;
        m_recvLength = m_dataBufSize;
        m_keyLength = 86;
        break;
    }

    return 0;
  }

  /**
   * @return the usage count stored in the position block.
   */
  final short getUsageCount()
  {
    // Reads the signed short at byte 100 of the position block.
    return m_posBlock.readShort( 100 );
  }

  /**
   * @return true if this cursor is closed; false otherwise.
   */
  boolean isClosed()
  {
    // True only after close; the typed accessors do not check it.
    return m_objClosed;
  }
}
