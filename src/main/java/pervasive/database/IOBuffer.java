package pervasive.database;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Byte order comes from the subclass's short, int, long and float methods, so dates, wide strings,
 * logicals and currency stored here follow it too.
 */
abstract class IOBuffer {
    /**
     * protected byte[] m_buf - just what the name says
     */
    protected byte[] m_buf;

    protected String m_charsetName;
    /**
     * One Calendar per thread, since Calendar is mutable and not thread-safe; all date and time
     * methods on a thread share it, so each sets the fields it relies on.
     */
    private static ThreadLocal threadLocal = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
            Calendar cal = new GregorianCalendar();
            return cal;
        }
    };

    public abstract short readShort(int loc);
    public abstract void writeShort(short input, int loc);
    public abstract int readInteger(int loc);
    public abstract void writeInteger(int input, int loc);
    public abstract long readLong(int loc);
    public abstract void writeLong(long value, int loc);
    public abstract float readFloat(int loc);
    public abstract void writeFloat(float input, int loc);
    public abstract double readDouble(int loc);
    public abstract void writeDouble(double input, int loc);
    public abstract double readBfloat(int loc, int len);
    public abstract void writeBfloat(double input, int loc, int len);

    IOBuffer(byte[] buf, String charsetName) {
        // The array is used as given, not copied.
        this.m_buf = buf;
        this.m_charsetName = charsetName;
    }

    IOBuffer (int len, String charsetName)
    {
        m_buf = new byte[len];
        this.m_charsetName = charsetName;
    }

    public int getSize()
    {
        return m_buf.length;
    }

    public void setSize(int len)
    {
        // New bytes are zero; shrinking drops the tail, so 10 to 6 keeps bytes 0 to 5.
        byte[] tempbuf = new byte[len];

        //copy up to the new size, or whichever is smaller.
        int copyLen = m_buf.length > len ? len : m_buf.length;
        System.arraycopy(m_buf,0, tempbuf, 0, copyLen);
        m_buf = tempbuf;
    }

    /**
     * getBufferData - method to just get the data
     *
     * @return - retrieved data
     */
    public byte[] getBufferData() {
        // Returns the internal array itself; writes through it change this buffer until setSize or
        // setBufferData replaces it.
        return m_buf;
    }

    /**
     * setBufferData - method to just set the data. Caller is responsible for checking length etc.
     *
     * @param dataBuf - new data to set
     */
    public void setBufferData(byte[] dataBuf) {
        // Keeps the given array itself, so later writes go into it.
        m_buf = dataBuf;
    }

    // NULL Char Searches
    /**
     *  NULL Char Searches
     *
     * @param StartLoc
     * @return
     */
    public int findNullByte(int StartLoc)
    {
        // Returns the offset of the first zero byte at or after StartLoc, or -1 when the rest of
        // the buffer has none.
        int retVal;

        retVal = StartLoc;
        while (retVal < m_buf.length && m_buf[retVal] != 0)
            retVal++;

        if (retVal >= m_buf.length)
            retVal = -1;

        return retVal;
    }

    /**
     * Steps 2 bytes at a time with the subclass's readShort, so only units at even distance from
     * StartLoc are tested; -1 when none is found.
     */
    public int findUnicodeNullByte(int StartLoc)
    {
        int retVal;

        retVal = StartLoc;
        while (retVal < m_buf.length && readShort(retVal) != 0)
            retVal += 2;

        if (retVal >= m_buf.length)
            retVal = -1;

        return retVal;
    }

    /**
     * readBytes - copy bytes starting at offset into a new array
     *
     * @param ptr - offset
     * @param size - number of bytes to copy
     * @return copied bytes
     */
    public final byte[] readBytes(int ptr, int size)
    {
        byte[] outBuf = new byte[size];

        // Out-of-range ptr or size makes System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(m_buf, ptr, outBuf,0, size);

    return outBuf;
    }

    /**
     * Copies the smaller of outBuf.length and size.
     */
    public final void readBytes(byte[] outBuf, int ptr, int size) {
        // TODO: need to throw exeception instead.??
        System.arraycopy(m_buf, ptr, outBuf,0, (outBuf.length < size) ? outBuf.length : size);
    }
    public final void writeBytes(byte[] val, int ptr) {
        writeBytes(val, ptr, val.length);
    }

    public final void writeBytes(byte[] val, int ptr, int size) {
        // Copies the smaller of val.length and size; buffer bytes past that are left as they were.
        System.arraycopy(val,0, m_buf, ptr, (val.length < size) ? val.length : size);
    }

    /**
     * readString - method to return a string given a length and offset into the String buffer
     *
     * @param bufPtr - offset into buffer
     * @param bufLen - requested string length in bytes ( use length instead ) - we'll use char bounds too
     * @return String
     */
    public String readString(int bufPtr, int bufLen)
    {
        String retVal;

        // 0 means read up to the next zero byte.
        if (bufLen == 0)
            bufLen = findNullByte(bufPtr) - bufPtr;

        retVal = CharsetUtils.createStringFromBytes(m_buf, bufPtr, bufLen, m_charsetName);

        return retVal;
    }

    /**
     * writeString - method to write to the String buffer
     *
     * @param val - string to write
     * @param ptr - offset to start writing
     * @param len - length in bytes ( use length instead )... we'll use char bounds too
     */
    public void writeString(String val, int ptr, int len) {
        int fillBefore = 0;
        // The field is first cut at the buffer end; the character count is then capped at len and
        // writeStringBytes trims further by encoded size.
        if (ptr + len > m_buf.length) {
            len = m_buf.length - ptr;
        }

        if (val.length() > len) {
            val = val.substring(0,len);
        }

        fillBefore = writeStringBytes(val, ptr, len);
        // Pads from the end of the written bytes to ptr + len with 0x20; "abc" in a 10-byte field
        // in a one-byte charset leaves 7 pad bytes.
        Arrays.fill(m_buf, ptr+fillBefore, ptr+fillBefore+(len-fillBefore), (byte)0x20);
    }

    /**
     * readWString - method to return a wide character string given a length and offset into the String buffer
     *
     * @param bufPtr - offset into buffer
     * @param bufLen - requested string length in bytes ( use length instead ) - we'll use char bounds too
     * @return String
     *
     */
    public String readWString(int bufPtr, int bufLen) {
        String retVal;
        int nextaddr;
        char outbuf[];

        if (bufLen == 0)
            bufLen = findUnicodeNullByte(bufPtr) - bufPtr;

        // One char per 2 bytes; an odd trailing byte is ignored.
        outbuf = new char[bufLen/2];

        nextaddr = 0;
        for (int i = 0; i < (bufLen/2); i ++ ) {
            outbuf[i] = (char)readShort(bufPtr+nextaddr);
            nextaddr +=2;
        }

        retVal = new String(outbuf);

        return retVal;
    }

    /**
     * writeWString - method to write to the String buffer in Unicode
     *
     * @param seg - string to write
     * @param bufPtr - offset to start writing
     * @param innLen - length in bytes ( use length instead )... we'll use char bounds too
     */
    public void writeWString(String seg, int bufPtr, int innLen) {
        char outbuf[];
        int intLen, orgLen;

        // Each character takes 2 bytes, so odd lengths round down: 11 becomes 10.
        if (innLen % 2 == 0)
            intLen = innLen;
        else
            intLen = innLen - 1;

        orgLen = intLen;

        // 0, or a length beyond the string, means write the whole string; orgLen keeps the
        // requested width for padding.
        if (intLen == 0 || intLen > seg.length() * 2)
            intLen = seg.length() * 2;

        // Clamped to the bytes left in the buffer, again rounded down to even.
        if (intLen > (m_buf.length) - bufPtr) {

            if (((m_buf.length) - bufPtr)%2 == 0)
                intLen = (m_buf.length) - bufPtr;
            else
                intLen = (m_buf.length) - bufPtr - 1;
        }

        outbuf = new char[intLen/2];
        seg.getChars(0, intLen/2,outbuf, 0);

        int nextaddr = 0;

        for (int i = 0; i< (intLen/2); i ++) {
            writeShort((short)outbuf[i], bufPtr+nextaddr);
            nextaddr += 2;

        }
        // Pads with unit 32 up to the requested width but never past the buffer end: "abc" with
        // innLen 11 writes 6 text bytes and 4 pad bytes.
        while (orgLen > intLen && intLen + bufPtr < m_buf.length ) {
            writeShort((short)32, bufPtr+intLen);
            intLen = intLen + 2;

        }
    }

    /**
     * readByte
     *
     * @param ptr - offset
     * @return  byte data
     */
    public final byte readByte(int ptr) {
        return m_buf[ptr];
    }

    /**
     * writeByte
     *
     * @param val - byte to write
     * @param ptr - offset
     */
    public final void writeByte(byte val, int ptr)
    {
        m_buf[ptr] = val;
    }

    /**
     * readDate - method to create a Date for a java millisecond time format
     *
     * @param bufPtr - offset in buffer
     * @return Date
     */
    public Date readDate(int bufPtr) {
        Date reqDate;
        Calendar cal = (Calendar) threadLocal.get();
        // clear() zeroes the time fields, so the result is midnight of the stored day in the
        // default time zone.
        cal.clear();
        // Byte 0 is the day, byte 1 the month counted from 1, bytes 2-3 the year; Calendar months
        // start at 0.
        cal.set(readShort(bufPtr+2), m_buf[bufPtr+1] - 1, m_buf[bufPtr] );
        reqDate = cal.getTime();

        return reqDate;
    }

    /**
     * readDate - method to create a Date for a java millisecond time format
     *
     * @param reqTime
     * @param bufPtr - offset in buffer
     */
    public void readDate(Date reqTime, int bufPtr) {
        Calendar cal = (Calendar) threadLocal.get();
        // Starting from reqTime keeps its time of day; only the date is replaced, in the same Date
        // object.
        cal.setTime(reqTime);
        cal.set(readShort(bufPtr + 2), m_buf[bufPtr + 1] - 1, m_buf[bufPtr]);
        reqTime.setTime(cal.getTime().getTime() );
    }

    /**
     * readDay
     *
     * @param ptr - offset in buffer
     * @return short
     */
    public short readDay(int ptr)
    {
        return (short)m_buf[ptr];
    }

    /**
     * readMonth
     *
     * @param ptr - offset in buffer
     * @return short
     */
    public short readMonth(int ptr)
    {
        return (short)m_buf[ptr + 1];
    }

    /**
     * readYear
     *
     * @param ptr - offset in buffer
     * @return short
     */
    public short readYear(int ptr)
    {
        return readShort(ptr + 2);
    }

    /**
     * writeDate
     *
     * @param val
     * @param ptr
     */
    public void writeDate(Date val, int ptr) {
        Calendar cal = (Calendar) threadLocal.get();

        cal.setTime(val);
        m_buf[ptr] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        m_buf[ptr + 1] = (byte) (cal.get(Calendar.MONTH) + 1);
        writeShort((short) cal.get(Calendar.YEAR), ptr + 2);
    }

    /**
     * writeDay
     *
     * @param val - day to write
     * @param ptr - offset in buffer
     */
    public void writeDay(int val, int ptr)
    {
        m_buf[ptr] = (byte)val;
    }

    /**
     * writeMonth
     *
     * @param val - month to write
     * @param ptr - offset in buffer
     */
    public void writeMonth(int val, int ptr)
    {
        m_buf[ptr + 1] = (byte)val;
    }

    /**
     * writeYear
     *
     * @param val - year to write
     * @param ptr - offset in buffer
     */
    public void writeYear(int val, int ptr)
    {
        writeShort((short)val, ptr + 2);
    }

    /**
     * readTime - method to create a Date for a java millisecond time format
     *
     * @param bufPtr - offset in buffer
     * @return
     */
    public Date readTime(int bufPtr) {
        Date reqTime;
        Calendar cal = (Calendar) threadLocal.get();
        // Byte 0 holds hundredths of a second, byte 1 seconds, byte 2 minutes, byte 3 hours.
        cal.set(1970, 0, 1, m_buf[bufPtr + 3], m_buf[bufPtr + 2], m_buf[bufPtr + 1]);
        cal.set(Calendar.MILLISECOND, 0);
        // A stored 56 adds 560 ms.
        cal.add(Calendar.MILLISECOND, m_buf[bufPtr]*10);
        reqTime = cal.getTime();

        return reqTime;
    }

    /**
     * readTime - method to create a Date for a java millisecond time format
     *
     * @param reqTime - reUsable Date to populate
     * @param bufPtr - offset in buffer
     */
    public void readTime(Date reqTime, int bufPtr) {
        Calendar cal = (Calendar) threadLocal.get();
        // Keeps the date of reqTime and replaces hour, minute, second and millisecond.
        cal.setTime(reqTime);
        cal.set(Calendar.HOUR_OF_DAY, m_buf[bufPtr + 3]);
        cal.set(Calendar.MINUTE, m_buf[bufPtr + 2]);
        cal.set(Calendar.SECOND, m_buf[bufPtr + 1]);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MILLISECOND, m_buf[bufPtr]*10);
        reqTime.setTime(cal.getTime().getTime() );
    }

    /**
     * writeTime
     *
     * @param val - Date value to write
     * @param ptr - offset in buffer
     */
    public void writeTime(Date val, int ptr) {
        Calendar cal = (Calendar) threadLocal.get();

        cal.setTime(val);
        // 1234567 ms leaves 567, stored as 56 hundredths; the last millisecond digit is lost.
        long time = cal.get(Calendar.MILLISECOND);
        int hs = (int)(time/10L);
        m_buf[ptr] = (byte)hs;
            m_buf[ptr+1] = (byte)cal.get(Calendar.SECOND);
            m_buf[ptr+2] = (byte)cal.get(Calendar.MINUTE);
            m_buf[ptr+3] = (byte)cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * readMS
     *
     * @param ptr - offset in buffer
     * @return milliseconds converted from hs to ms
     */
    public short readMS(int ptr)
    {
        // Hundredths share byte 0 with the day field, so the day accessor reads them.
        return (short)(readDay(ptr)*10);
    }

    /**
     * readSec
     *
     * @param ptr - offset in buffer
     * @return readMonth
     */
    public short readSec(int ptr)
    {
        // Seconds share byte 1 with the month field.
        return readMonth(ptr);
    }

    /**
     * readMinute
     *
     * @param ptr - offset in buffer
     * @return readMinute
     */
    public short readMinute(int ptr)
    {
        return (short)m_buf[ptr + 2];
    }

    /**
     * readHour
     *
     * @param ptr - offset in buffer
     * @return  hours converted to short
     */
    public short readHour(int ptr)
    {
        return (short)m_buf[ptr+3];
    }

    /**
     * writeMS
     *
     * @param val - integer val in milliseconds (converted to hundredths of a second)
     * @param ptr - offset in buffer
     */
    public void writeMS(int val, int ptr)
    {
        // 567 ms is stored as 56.
        writeDay(val/10, ptr);
    }

    /**
     * writeSec
     *
     * @param val - seconds to write
     * @param ptr - offset in buffer
     */
    public void writeSec(int val, int ptr)
    {
        //NOTE: see if we should use writeDay for this too
        writeMonth(val, ptr);
    }

    /**
     * writeMinute
     *
     * @param val - minutes to write
     * @param ptr - offset in buffer
     */
    public void writeMinute(int val, int ptr)
    {
        m_buf[ptr + 2] = (byte)val;
    }

    /**
     * writeHour
     *
     * @param val - hours to write
     * @param ptr - offset in buffer
     */
    public void writeHour(int val, int ptr)
    {
        m_buf[ptr + 3] = (byte)val;
    }

    /**
     *  Returns true when the stored 1- or 2-byte value equals fieldDesc
     *
     * @param ptr
     * @param size
     * @param fieldDesc
     * @return
     */
    public boolean readLogical(int ptr, int size, int fieldDesc) {
        boolean retVal;
        int val = 0;
        retVal = false;
        // Size 1 reads a signed byte, any other size a 2-byte value; only an exact match with
        // fieldDesc is true.
        if (size == 1)
            val = m_buf[ptr];
        else
            val = (int)readShort(ptr);
        if (val == fieldDesc)
            retVal = true;
        return retVal;
    }

    public void writeLogical(boolean iVal, int ptr, int size, int fieldDesc)
    {
        // true stores fieldDesc and false stores 0.
        int myInt = 0;
        if (iVal == true)
            myInt = fieldDesc;
        if (size == 1)
            m_buf[ptr] = (byte)myInt;
        else
            writeShort((short)myInt, ptr);
    }

    /**
     * readLString - method to get a "length-specified" string containing up to 255 bytes
     *
     * @param ptr
     * @param nLen
     * @return String
     */
    public String readLString(int ptr, int nLen) {
        String val;
        // Masking makes a length byte above 127 read as 128 to 255 rather than negative; it is
        // then capped at nLen.
        int len = m_buf[ptr] & 0xff;
        len = nLen < len ? nLen : len;

        val = CharsetUtils.createStringFromBytes(m_buf, ptr + 1, len, m_charsetName);
        return val;
    }

    /**
     * writeLString - method to write out a "length-specified" string containing up to 255 bytes
     *
     * @param val
     * @param ptr
     * @param nLen
     */
    public void writeLString(String val, int ptr, int nLen) {
        int writeLen;
        // The length has to fit the one prefix byte.
        if (nLen > 255) {
            throw new IllegalArgumentException(MessageCatalog.getIllegalArgumentMsg(this, "writeLString", "nLen", Integer.toString(nLen)) );
        }
        writeLen = nLen < val.length() ? nLen : val.length();

        if (writeLen != val.length()) {
            val = val.substring(0, writeLen);
        }
        // Limited to the nLen - 1 bytes after the prefix, which, written afterwards, holds the
        // count actually written.
        writeLen = writeStringBytes(val, ptr + 1, nLen - 1);
        m_buf[ptr] = (byte)writeLen;
    }

    /**
     * readZString - method to get a "zstring"
     *
     * @param ptr
     * @param nLen
     * @return String
     */
    public String readZString(int ptr, int nLen)
    {
        String retVal;
        // Reads up to the zero byte but never more than nLen bytes.
        int len = findNullByte(ptr) - ptr;
        if (len < 0 || len > nLen)
            len = nLen;

        retVal = CharsetUtils.createStringFromBytes(m_buf, ptr, len, m_charsetName);
        return retVal;
    }

    /**
     * writeZString - method to write out a "zstring"
     *
     * @param val
     * @param ptr
     * @param nLen
     */
    public void writeZString(String val, int ptr, int nLen)
    {
        // The rest of the nLen bytes become zeros; when the encoded string takes all nLen bytes,
        // no zero byte follows.
        int fillBefore = writeStringBytes(val, ptr, nLen);
        Arrays.fill(m_buf, ptr+fillBefore, ptr+fillBefore+(nLen-fillBefore), (byte)0x00);
    }

    /**
     * readWZString - method to get a "wzstring"
     *
     * @param ptr
     * @param nLen
     * @return String
     */
    public String readWZString(int ptr, int nLen)
    {
        String retVal;
        // len counts the bytes before the zero unit, capped at nLen; an odd byte left over is
        // ignored.
        int len = findUnicodeNullByte(ptr) - ptr;
        if (len < 0 || len > nLen)
            len = nLen;


        char outbuf[] = new char[len/2];

        int nextaddr = 0;

        for (int i = 0; i < (len/2); i ++ ) {
            outbuf[i] = (char)readShort(ptr+nextaddr);
            nextaddr +=2;
        }

        retVal = new String(outbuf);

        return retVal;
    }

    /**
     * writeWZString - method to write out a "wzstring" (wide character zero terminated string
     *
     * @param seg - the string to write
     * @param bufPtr - the offset in the data buffer
     * @param innLen - the length in bytes of the buffer
     *
     */
    public void writeWZString(String seg, int bufPtr, int innLen)
    {
        char outbuf[];
        int intLen;

        if (innLen % 2 == 0)
            intLen = innLen;
        else
            intLen = innLen - 1;

        // outbuf starts zeroed and receives at most the string's characters, so units past the
        // string are written as 0; "ab" with innLen 8 writes a, b, 0, 0. A string that fills
        // intLen/2 units gets no 0 unit.
        outbuf = new char[intLen/2];
        seg.getChars(0, intLen < seg.length() * 2 ? intLen/2 : (seg.length()*2)/2,outbuf, 0);

        int nextaddr = 0;

        for (int i = 0; i< (intLen/2); i ++) {
            writeShort((short)outbuf[i], bufPtr+nextaddr);
            nextaddr += 2;

        }
    }

    public double readCurrency(int ptr)
    {
        // Stored as a long with four fraction digits: 123456 reads as 12.3456.
        return (double)readLong(ptr)/10000.00D;
    }

    public void writeCurrency(double dVal, int ptr)
    {
        // Rounds half away from zero at four digits, so 12.3456 stores 123456.
        writeLong(doubleToLong(dVal, 4), ptr);
    }

    public short readUnsignedByte(int ptr) {
        short retVal;
        // Masking keeps the bit pattern: byte -1 reads as 255.
        retVal = (short)(readByte(ptr) & 0xFF);

        return retVal;
    }

    public void writeUnsignedByte(short val, int ptr) {
        // Only the low 8 bits are kept: 300 stores 44.
        writeByte((byte)val, ptr);
    }

    public int readUnsignedShort(int ptr) {
        int retVal;
        // -1 reads as 65535.
        retVal = readShort(ptr) & 0xFFFF;

        return retVal;
    }

    public void writeUnsignedShort(int val, int ptr) {
        writeShort((short)val, ptr);
    }

    public long readUnsignedInt(int ptr) {
        long retVal;

        // -1 reads as 4294967295.
        retVal = readInteger(ptr) & 0xFFFFFFFFL;

        return retVal;
    }

    public void writeUnsignedInt(long val, int ptr) {
        writeInteger((int)val, ptr);
    }

    public BigInteger readUnsignedLong(int ptr) {
        BigInteger retVal;

        long sLong = readLong(ptr);

        retVal = new BigInteger(Long.toString(sLong));

        // A negative long is shifted by 2^64, so -1 reads as 18446744073709551615.
        if (sLong < 0 )  {
            BigInteger MAX_ULONG_VALUE = new BigInteger("18446744073709551616");
            retVal = retVal.add(MAX_ULONG_VALUE);
        }

        return retVal;
    }

    public void writeUnsignedLong(BigInteger val, int ptr) {
        // longValue keeps the low 64 bits, reversing readUnsignedLong.
        writeLong(val.longValue(), ptr);
    }

    private byte[] getBufferBytes(int startIndex, int symbol_length) {
        return this.readBytes(startIndex, symbol_length);
    }

    private void setBufferBytes(byte values[], int destPos, int maxLen) {
        this.writeBytes(values, destPos, maxLen);
    }

    /**
     * methods for decimal read/write functions
     */
    public String readDecimalStr(int offset, int symbol_length, int precision) {
        return readDecimalBigDecimal(offset, symbol_length, precision).toString();
    }

    public long readDecimalLong(int offset, int symbol_length, int precision) {
        // Conversion truncates toward zero: -12.99 gives -12.
        return new Double(readDecimalDouble(offset, symbol_length, precision)).longValue();
    }

    public int readDecimalInt(int offset, int symbol_length, int precision) {
        return new Double(readDecimalDouble(offset, symbol_length, precision)).intValue();
    }

    public float readDecimalFloat(int offset, int symbol_length, int precision) {
        return new Double(readDecimalDouble(offset, symbol_length, precision)).floatValue();
    }

    public double readDecimalDouble(int offset, int symbol_length, int precision) {
        return decToDouble(getBufferBytes(offset, symbol_length), 5, symbol_length, precision);
    }

    public BigDecimal readDecimalBigDecimal(int offset, int symbol_length, int precision) {
        return decToBigDecimal(getBufferBytes(offset, symbol_length), 5, symbol_length, precision);
    }

    public void writeDecimal(String value, int offset, int symbol_length, int precision) throws NumberFormatException {
        writeDecimal(new BigDecimal(value), offset, symbol_length, precision);
    }

    public void writeDecimal(long value, int offset, int symbol_length) {
        setBufferBytes(doubleToDec(5, symbol_length, value, 0), offset, symbol_length);
    }

    public void writeDecimal(int value, int offset, int symbol_length) {
        setBufferBytes(doubleToDec(5, symbol_length, value, 0), offset, symbol_length);
    }

    public void writeDecimal(float value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(5, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeDecimal(double value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(5, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeDecimal(BigDecimal value, int offset, int symbol_length, int precision) {
        setBufferBytes(bigDecimalToDec(5, symbol_length, value, precision), offset, symbol_length);
    }

    public String readMoneyStr(int offset, int symbol_length) {
        return readDecimalStr(offset, symbol_length, 2);
    }
    /**
     * methods for money read/write function
     */
    public float readMoneyFloat(int offset, int symbol_length) {
        return readDecimalFloat(offset, symbol_length, 2);
    }
    /**
     * Method readMoneyDouble
     *
     * MONEY values use a scale of 2
     */
    public double readMoneyDouble(int offset, int symbol_length) {
        return readDecimalDouble(offset, symbol_length, 2);
    }

    public BigDecimal readMoneyBigDecimal(int offset, int symbol_length) {
        return readDecimalBigDecimal(offset, symbol_length, 2);
    }

    public void writeMoney(String value, int offset, int symbol_length) throws NumberFormatException {
        writeDecimal(value, offset, symbol_length, 2);
    }

    public void writeMoney(float value, int offset, int symbol_length) {
        writeDecimal(value, offset, symbol_length, 2);
    }

    public void writeMoney(double value, int offset, int symbol_length) {
        writeDecimal(value, offset, symbol_length, 2);
    }

    public void writeMoney(BigDecimal value, int offset, int symbol_length) {
        writeDecimal(value, offset, symbol_length, 2);
    }
    /**
     * methods for numeric read/write functions
     */
    public String readNumericStr(int offset, int symbol_length, int precision) {
        return Double.toString(readNumericDouble(offset, symbol_length, precision));
    }

    public long readNumericLong(int offset, int symbol_length, int precision) {
        return new Double(readNumericDouble(offset, symbol_length, precision)).longValue();
    }

    public int readNumericInt(int offset, int symbol_length, int precision) {
        return new Double(readNumericDouble(offset, symbol_length, precision)).intValue();
    }

    public float readNumericFloat(int offset, int symbol_length, int precision) {
        return new Double(readNumericDouble(offset, symbol_length, precision)).floatValue();
    }

    public double readNumericDouble(int offset, int symbol_length, int precision) {
        return decToDouble(getBufferBytes(offset, symbol_length), 8, symbol_length, precision);
    }

    public BigDecimal readNumericBigDecimal(int offset, int symbol_length, int precision) {
        return decToBigDecimal(getBufferBytes(offset, symbol_length), 8, symbol_length, precision);
    }

    public void writeNumeric(String value, int offset, int symbol_length, int precision) throws NumberFormatException {
        writeNumeric(new BigDecimal(value), offset, symbol_length, precision);
    }

    public void writeNumeric(long value, int offset, int symbol_length) {
        setBufferBytes(doubleToDec(8, symbol_length, value, 0), offset, symbol_length);
    }

    public void writeNumeric(int value, int offset, int symbol_length) {
        setBufferBytes(doubleToDec(8, symbol_length, value, 0), offset, symbol_length);
    }

    public void writeNumeric(float value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(8, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeNumeric(double value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(8, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeNumeric(BigDecimal value, int offset, int symbol_length, int precision) {
        setBufferBytes(bigDecimalToDec(8, symbol_length, value, precision), offset, symbol_length);
    }

    public BigDecimal readSTSBigDecimal(int offset, int symbol_length, int precision) {
        return decToBigDecimal(getBufferBytes(offset, symbol_length), 17, symbol_length, precision);
    }

    public double readSTSDouble(int offset, int symbol_length, int precision) {
        return decToDouble(getBufferBytes(offset, symbol_length), 17, symbol_length, precision);
    }

    public float readSTSFloat(int offset, int symbol_length, int precision) {
        return (float) readSTSDouble(offset, symbol_length, precision);
    }

    public long readSTSLong(int offset, int symbol_length, int precision) {
        return (long) readSTSDouble(offset, symbol_length, precision);
    }

    public int readSTSInt(int offset, int symbol_length, int precision) {
        return (int) readSTSDouble(offset, symbol_length, precision);
    }

    public String readSTSStr(int offset, int symbol_length, int precision) {
        return readSTSBigDecimal(offset, symbol_length, precision).toString();
    }

    public void writeSTS(BigDecimal value, int offset, int symbol_length, int precision) {
        setBufferBytes(bigDecimalToDec(17, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeSTS(double value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(17, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeSTS(float value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(17, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeSTS(int value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(17, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeSTS(long value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(17, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeSTS(String value, int offset, int symbol_length, int precision) throws NumberFormatException {
        writeSTS(new BigDecimal(value), offset, symbol_length, precision);
    }

    public BigDecimal readSABigDecimal(int offset, int symbol_length, int precision) {
        return decToBigDecimal(getBufferBytes(offset, symbol_length), 18, symbol_length, precision);
    }

    public double readSADouble(int offset, int symbol_length, int precision) {
        return decToDouble(getBufferBytes(offset, symbol_length), 18, symbol_length, precision);
    }

    public float readSAFloat(int offset, int symbol_length, int precision) {
        return (float) readSADouble(offset, symbol_length, precision);
    }

    public long readSALong(int offset, int symbol_length, int precision) {
        return (long) readSADouble(offset, symbol_length, precision);
    }

    public int readSAInt(int offset, int symbol_length, int precision) {
        return (int) readSADouble(offset, symbol_length, precision);
    }

    public String readSAStr(int offset, int symbol_length, int precision) {
        return readSABigDecimal(offset, symbol_length, precision).toString();
    }

    public void writeSA(BigDecimal value, int offset, int symbol_length, int precision) {
        setBufferBytes(bigDecimalToDec(18, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeSA(double value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(18, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeSA(float value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(18, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeSA(int value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(18, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeSA(long value, int offset, int symbol_length, int precision) {
        setBufferBytes(doubleToDec(18, symbol_length, value, precision), offset, symbol_length);
    }

    public void writeSA(String value, int offset, int symbol_length, int precision) throws NumberFormatException {
        writeSA(new BigDecimal(value), offset, symbol_length, precision);
    }

    // dec_type: 5 = packed, 8 = numeric, 17 = trailing separate sign, 18 = SA
    byte[] bigDecimalToDec(int dec_type, int symbol_length, BigDecimal value, int precision) {
        // Builds the field from right to left out of the value's decimal text. Here symbol_length
        // is the field's byte count and precision the number of fraction digits, which is the
        // order the writeDecimal, writeNumeric, writeSTS and writeSA overloads pass them in. For
        // packed type 5, -12.34 with 2 fraction digits in 3 bytes gives 01 23 4D.
        byte ret[] = new byte[symbol_length];
        // ROUND_UP rounds away from zero, so 1.231 at two fraction digits becomes 1.24 and -1.231
        // becomes -1.24.
        BigDecimal temp = value.setScale(precision, BigDecimal.ROUND_UP);
        byte converted[] = temp.toString().getBytes();

        // The minus sign is read here because the digit loop skips it; it only decides the sign
        // byte or nibble.
        boolean isMinus = converted[0] == 0x2d;

        int ptr = converted.length - 1;
        int dest = ret.length - 1;

        // Process sign and first byte of trailing sign
        if (dec_type == 8) {
            if (converted[ptr] == 0x30)
            {
                if (isMinus)
                    ret[dest] = (byte) 0x7d;
                else
                    ret[dest] = (byte) 0x7b;
            }
            else
            {
                if (isMinus)
                    ret[dest] = (byte) (converted[ptr] + 0x19);
                else
                    ret[dest] = (byte) (converted[ptr] + 0x10);
            }
            dest--;
            ptr--;
        }
        // The trailing separate sign is easy.  It's just a + or - in the rightmost byte.
        else if (dec_type == 17)
        {
            // Type 17 puts no digit in the sign byte, so ptr stays and the last digit goes through
            // the digit loop.
            ret[dest--] = isMinus ? (byte) 0x2d : (byte) 0x2b;
        }
        else if (dec_type == 18)
        {
            // Store trailing sign byte as ASCII
            if (isMinus)
                ret[dest] = (byte) (converted[ptr] + 0x40);
            else
                ret[dest] = converted[ptr];
            // For type 18 a negative last digit is raised by 0x40, giving the same byte as digit |
            // 0x70 in doubleToDec; the readers test (byte & 0x70) == 0x70.
            dest--;
            ptr--;
        }
        else   // For ZONED and PACKED
        {
            // Packed keeps the last digit in the high nibble and the sign in the low nibble, D
            // when negative and F otherwise; the 4 of -12.34 gives 0x4D.
            ret[dest] = (byte) (((byte) (converted[ptr] - 0x30) << 4) | (isMinus ? 0xD : 0xF));
            dest--;
            ptr--;
        }

        // True means the next packed digit goes in the low nibble of ret[dest]; false means the
        // high nibble, after which dest moves left. For 01 23 4D, '3' sets 0x03, '2' makes it
        // 0x23, then '1' starts 0x01.
        boolean even = true;

        // Process digits
        for (; ptr >= 0; ptr--)
        {
            // Skip period and minus
            if (converted[ptr] == 0x2e || converted[ptr] == 0x2d)
            {
                continue;
            }
            
            if (dec_type == 5)
            {
                byte dig = (byte) (converted[ptr] - 0x30);
                if (even)
                {
                    // For packed decimal, set the low nibble first
                    ret[dest] = dig;
                }
                else
                {
                    // For packed decimal, high nibble goes on next whole byte and does not get a trailing sign.
                    ret[dest] |= (dig << 4);
                    dest--;
                }
                even = !even;
            }
            else
            {
                ret[dest] = converted[ptr];
                dest--;
            }
        }

        if ( ( dec_type == 5 ) && !even)
        {
            // After an odd count of packed digits the current byte holds a low nibble only;
            // stepping past it keeps the zero fill from overwriting it.
            dest--;
        }

        // Leading bytes get ASCII '0' for the text forms and 0 for packed, so 12 in a 4-byte type
        // 17 field becomes "012+".
        while (dest >= 0)
        {
            if ( dec_type != 5 )
            {
                ret[dest--] = 0x30;
            }
            else
            {
                ret[dest--] = 0;
            }
        }

        return ret;
    }

    // The method that converts a double value into a sequence of bytes of the
    // appropriate numeric format ...
    byte[] doubleToDec(int dec_type, int symbol_length, double dVal, int precision)
    {
        // Same layout as bigDecimalToDec, but from a double scaled to a long, taking digits off
        // the right with % 10. -12.34 with 2 fraction digits in 3 packed bytes: value -1234, sign
        // byte 0x4D, then 0x23 and 0x01.
        byte ret[] = new byte[symbol_length];
        boolean negative;
        int dest = 0;
        long value = doubleToLong(dVal, precision);

        dest += (symbol_length - 1);

        // The trailing separate sign is easy.  It's just a + or -.
        if (dec_type == 17)
        {
            if (value < 0)
            {
                ret[dest--] = (byte) 0x2d;
                value = -value;
            }
            else
            {
                ret[dest--] = (byte) 0x2b;
            }
        }
        else
        {
            if (value < 0)
            {
                negative = true;
                value = -value;
            }
            else
            {
                negative = false;
            }

            // The sign is removed first so % 10 yields 0 to 9; the sign lives only in the last
            // byte.
            byte dig = (byte) (value % 10);
            value = value / 10;

            byte retByte;
            if (dec_type == 8)
            {
                if (dig == 0)
                {
                    // A last digit of 0 has its own sign byte; other digits use 0x40 or 0x49 plus
                    // the digit, as bigDecimalToDec writes and the readers expect.
                    retByte = negative ? (byte) 0x7d : (byte) 0x7b;
                }
                else
                {
                    retByte = negative ? (byte) 0x49 : (byte) 0x40;
                    retByte += dig;
                }
            }
            else if (dec_type == 5)
            {
                dig = (byte) (dig << 4);  // put the low nibble in the high nibble.
                if (negative)
                {
                    retByte = (byte) (dig | 0xd);
                }
                else
                {
                    retByte = (byte) (dig | 0xf);
                }
            }
            else // if (dec_type == ZONED) || DEC_TYPE_SA
            {
                // Zoned and type 18 keep the digit in the low nibble; 0x70 instead of 0x30 marks a
                // negative value.
                retByte = negative ? (byte) (dig | 0x70) : (byte) (dig | 0x30);
            }

            ret[dest--] = retByte;
        }

        // Runs symbol_length - 1 times, filling every byte left of the sign byte down to index 0,
        // packed taking two digits per byte, low nibble first. Digits beyond the field are not
        // written.
        for (int idx = symbol_length; idx > 1; idx--)
        {
            ret[dest] = ((byte) (value % 10));
            value = value / 10;
            if (dec_type == 5)
            {
                ret[dest--] |= ((byte) ((value % 10) << 4));
                value = value / 10;
            }
            else
            {
                // Text forms store each digit as its ASCII character, so unused leading positions
                // become '0'.
                ret[dest--] |= (byte) 0x30;
            }
        }

        return ret;
    }

    BigDecimal decToBigDecimal(byte[] bytes, int dec_type, int symbol_length, int precision) {
        // The first symbol_length - 1 bytes give digits (two per byte, high nibble first, when
        // packed); the last byte gives the sign and, except for type 17, the last digit. Packed 01
        // 23 4D reads as "-01234".
        StringBuffer buf = new StringBuffer();
        byte thisByte;
        int idx = 0;
        for (int idx1 = symbol_length; idx1 > 1; idx1--) {
            if (dec_type == 5) {
                buf.append((bytes[idx] & 0xf0) >> 4);
            }
            buf.append(bytes[idx++] & 0xf);
        }
        thisByte = bytes[idx];
        if (dec_type == 17) {
            if (thisByte == 0x2d) {
                buf.insert(0, "-");
            }
        } else if (dec_type == 8) {
            if (thisByte == 0x7d) {
                buf.append("0");
                buf.insert(0, "-");
            } else if (thisByte == 0x7b) {
                buf.append("0");
            } else if (thisByte <= 0x49) {
                buf.append(thisByte & 0xf);
            } else if (thisByte <= 0x52) {
                buf.append(thisByte - 0x49);
                buf.insert(0, "-");
            }
        } else if (dec_type == 5) {
            // For packed decimal, the last nibble goes on the next whole byte without a trailing sign.
            byte dig = (byte) ((thisByte & 0xf0) >> 4);
            buf.append(dig);
            // Get the sign from the low nibble
            byte sign = (byte) (thisByte & 0xf);
            if (sign == 0xd) {
                buf.insert(0, "-");
            }

        } else // if (dec_type == ZONED) || DEC_TYPE_SA
        {
            buf.append(thisByte & 0xf);
            if ((thisByte & 0x70) == 0x70) {
                buf.insert(0, "-");
            }
        }

        BigInteger bigInt = new BigInteger(buf.toString());
        // precision becomes the scale, so unscaled -1234 with precision 2 gives -12.34 and leading
        // zeros vanish.
        BigDecimal bigDec = new BigDecimal(bigInt, precision);
        return bigDec;
    }

    double decToDouble(byte[] bytes, int dec_type, int symbol_length, int precision)
    {
        // Same decoding as decToBigDecimal, accumulated in a long, which holds any 18-digit value.
        long result;
        byte thisByte;
        result = 0;
        int idx = 0;

        for (int idx1 = symbol_length; idx1 > 1; idx1--)
        {
            if (dec_type == 5)
            {
                result = result * 10 + ((bytes[idx] & 0xf0) >>> 4);
            }
            result = result * 10 + (bytes[idx++] & 0xf);
        }
        thisByte = bytes[idx];
        if (dec_type == 17)
        {
            result = (bytes[idx] == 0x2d) ? -result : result;
        }
        else
        {
            // Makes room for the digit carried in the sign byte; type 17 has none and skips this.
            result *= 10;
            if (dec_type == 8)
            {
                if (thisByte == 0x7d)
                {
                    result = -result;
                }
                else if (thisByte <= 0x49)
                {
                    result += (thisByte & 0xf);
                }
                else if (thisByte <= 0x52)
                {
                    result = -(result + (thisByte - 0x49));
                }
            }
            else if (dec_type == 5)
            {
                result += (thisByte & 0xf0) >>> 4;

                if ((thisByte & 0xf) == 0xd)
                {
                    result = -result;
                }
            }
            else // if ( (dec_type == ZONED)  || (DEC_TYPE_SA) )
            {
                result += (thisByte & 0xf);
                if ((thisByte & 0x70) == 0x70)
                {
                    result = -result;
                }
            }
        }

        // For example 1234 with precision 2 gives 12.34.
        return longToDouble(result, precision);
    }

    double longToDouble(long val, int precision)
    {
        // An int multiplier holds exact powers of ten only up to precision 9.
        int multiplier = 1;

        for (int i = 0; i < precision; i++)
            multiplier *= 10;

        return (double) val / multiplier;
    }

    long doubleToLong(double val, int precision)
    {
        double result = val;

        // Scales by 10 per fraction digit, then rounds half away from zero: 0.125 with precision 2
        // gives 13 and -0.125 gives -13.
        while (precision > 0)
        {
            result *= 10;
            precision--;
        }

        return (long) (result + ((result > 0) ? 0.5 : -0.5));
    }

    int writeStringBytes(String val, int ptr, int nLen)
    {
        int retLen;
        byte[] inBytes;
        // The string is encoded once; while too long, the encoded size of each trailing character
        // is subtracted, so only whole characters are kept. With two bytes per character, four
        // characters into nLen 5 lose two and 4 bytes are written. The returned count is where
        // callers start padding.
        inBytes = CharsetUtils.getStringBytes(val, m_charsetName);
        retLen = inBytes.length;
        int strPosition = val.length() - 1;
        // drop trailing characters until the encoded bytes fit into nLen
        while (retLen > nLen) {
            String newString = String.valueOf(val.charAt(strPosition--));
            byte[] charBytes = CharsetUtils.getStringBytes(newString, m_charsetName);
            retLen = retLen - charBytes.length;
        }
        this.writeBytes(inBytes, ptr, retLen);
        return retLen;
    }
    
}
