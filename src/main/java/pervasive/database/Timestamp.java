package pervasive.database;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The Timestamp class is a thin wrapper around the java.util.Date
 * class that allows the JDBC API to identify Timestamps.
 * <P>The Timestamp class adds a seven-digit <code>septa</code>
 * property, which is the ability to hold the septs component of a
 * timestamp. It also adds a formatting capability that allows
 * the Timestamp to be used as a JDBC timetamp escape; in other
 * words, it allows the Timestamp to be formatted as
 * yyyy-MM-dd HH:mm:ss.SSSSSSS.
 */
public class Timestamp extends Date
{
    static final int	DAYS_IN_YEAR	= 365;
    static final int	LEAP_YEAR_4		= 4;
    static final int	LEAP_YEAR_100	= 100;
    static final int	LEAP_YEAR_400	= 400;
    /**
     * One second holds 10,000,000 septas, so one septa is 100 nanoseconds and one millisecond is
     * 10,000 septas.
     */
    static final long	MILLION_10		= 10000000;
    static final long	MONTHS_IN_YEAR	= 12;
    static final int	MAX_TIMESTAMP_YEAR = 9999;
    static final int	MAX_FRACTIONAL_DIGITS = 7;
    
    /**
     * Each Timestamp has its own table. The February entry is rewritten before each use, so callers
     * must set it for the year in hand and not rely on its current value.
     */
    int[] aDayOfMonth = { 31,28,31,30,31,30,31,31,30,31,30,31 };
 
    private int			_septa;
    /**
     * Reused for every conversion, so conversions on one instance are not independent of each
     * other.
     */
    private GregorianCalendar	m_cal = new GregorianCalendar();	// Gets default time zone and Locale
    

    /**
     * Constructs a Timestamp holding the current time.
     */
    public Timestamp()
    {
	this(true);
    }

    /**
     * Constructs a Timestamp from year (since 1900), month, day,
     * hour, minute, second and septa values.
     */
    public Timestamp(int year, int month, int date, int hour, int minute, int second, int septa)
    {
	// The year is stored as an offset from 1900 and the month is zero based, as in Calendar.
	m_cal.set(year + 1900, month, date, hour, minute, second);
	// Milliseconds are cleared because the whole sub-second part lives in _septa.
	m_cal.set(Calendar.MILLISECOND, 0);
	super.setTime(m_cal.getTime().getTime());
	_septa = septa;
    }

    /**
     * Constructs a Timestamp object using a long number of millisconds.
     * The long represents the number of milliseconds since January 1, 1970
     * 00:00:00.000 GMT.
     * 
     * @param time The number of milliseconds since January 1, 1970
     *		00:00:00.000 GMT. The septa value will be set to the 
     *		fraction of the date that falls below 1 second.
     */
    public Timestamp(long time)
    {
	super(time);
	// Calls the overriding setTime so the milliseconds move into _septa and Date keeps whole
	// seconds only.
	setTime(time);
    }
	
    /*
     * Creates a Timestamp with the current time when the parameter is
     * true; otherwise the Timestamp is left at time zero. The parameter
     * also keeps this constructor apart from the (long) constructor.
     * @param  setCurrentTime   whether to set the current time
     */
    Timestamp(boolean setCurrentTime)
    {
	// Zero is set first so that a false argument leaves the epoch in place.
	super(0L);
	if (!setCurrentTime)
	    return;
	setTime(System.currentTimeMillis());
    }
    
    /**
     * Returns a Timestamp based on an input string.  If the
     * string is not of this format yyyy-MM-dd HH:mm:ss.SSSSSSS
     * then an IllegalArgumentException is thrown.  The range 
     * of values is as follows... 
     * year: 0000-9999   minute: 00-59 
     * month: 01-12      second: 00-59
     * day: 01-31        septa: 0-9999999
     * hour: 00-23          
     * @param s A string representation of a timestamp. 
     * @return a Timestamp representing the input.
     */
    public static Timestamp valueOf(String s)
    {
	java.sql.Timestamp ts = null;
	try {
	    // Parsing and range checks are left to java.sql.Timestamp; its exception is replaced by
	    // the catalog message.
	    ts = java.sql.Timestamp.valueOf(s);
        }
        catch (IllegalArgumentException e) {
            throw (new IllegalArgumentException(MessageCatalog.getTimestampFormatErrorMsg()));
        }
	
	int length = s.length();
	int dotIndex = s.lastIndexOf(".", length);
	// Allows at most seven digits after the last dot, or none without a dot. For
	// "2001-01-01 10:00:00.1234567" the gap from the dot to the end is 8 and is accepted; eight
	// digits give 9 and are rejected.
	if (dotIndex >= 0 && length - dotIndex > (MAX_FRACTIONAL_DIGITS+1))  {
            throw (new IllegalArgumentException(MessageCatalog.getTimestampFormatErrorMsg()));
        }
	Timestamp tms = new Timestamp(ts.getTime());
	// Nanos to septas: 123456700 / 100 = 1234567. Digits below 100 ns are dropped.
	tms.setSepta(ts.getNanos() / 100);
	return tms;

    }
    
    /**
     * The toString method formats this Timestamp as a 
     * concatenation of the date in form yyyy-MM-dd 
     * followed by a space and the time in form 
     * HH:mm:ss.SSSSSSS.
     */
    @Override
	public String toString()
    {
	// Use java.sql.Timestamp to format as a timestamp escape.
	java.sql.Timestamp jsts = new java.sql.Timestamp(super.getTime());

	/*
	 * The septa is set to septas*100 because java.sql.Timestamp's
	 * toString formats nanos in a 0-999999999 range.  We want septas
	 * 0-9999999, so we multiply by 100.
	 */
	jsts.setNanos(_septa*100);
	// Septas to nanos: 2340000 * 100 = 234000000, printed as .234.
	return jsts.toString();
    }

    /**
     * Sets the time of the current Timestamp object to the given time.
     * The whole seconds are kept by Date, the milliseconds are stored
     * as septas.
     * 
     * @param time A variable of type long, containing the timestamp to which
     * the current one is be reset
     */
    @Override
	public void setTime(long time)
    {
	// split off the milliseconds, never negative
	long millis = Math.floorMod(time, 1000L);
	
	// Date keeps whole seconds only. For time 1234, Date gets 1000 and millis is 234; for -1500,
	// Date gets -2000 and millis is 500.
	super.setTime(time - millis);
	
	// 234 ms * 10000 = 2340000 septas.
	_septa = (int)(millis * 10000); 	// convert to septas
    }
    
    
    /**
     * Returns the long value for the current Timestamp. Does so
     * with local conversion for septa part of the time.
     *
     * @return A variable of type long. This value is the number of
     * milliseconds since the beginning of 1970
     */
    @Override
	public long getTime()
    {
	// Rebuilds milliseconds: 1000 + 2340000 / 10000 = 1234. Septa digits below one millisecond are
	// dropped.
	return super.getTime() + _septa / 10000;    // set milliSecs value
    }
    
    
    /**
     * Get the septa for this Timestamp object.
     * @return int that is the septa fraction of a second represented by
     *             this Timestamp object.
     */
    public int getSepta()
    {
	return _septa;
    }
    
    /**
     * Set the septa value for this Timestamp object.
     * @param septa this is the septa for the Timestamp object
     */
    public void setSepta(int septa)
    {
	_septa = septa;
    }
    
    /**
     * Test to see if this Timestamp object is equal to
     * the given Timestamp object. ie; all fields are 
     * equal
     * @param ts Timestamp value to compare with
     * @return true if the time instances are equal
     */
    public boolean equals(Timestamp ts) 
    {
	// Septas are compared first; the Date part alone cannot tell apart two values within the same
	// second.
	if (_septa != ts.getSepta()) {
            return false;
        }
	return super.equals(ts);
    }
    
    /**
     * Test to see if this Timestamp object is before
     * the given Timestamp object.
     * @param ts Timestamp value to compare with
     * @return true if the time instance is before ts
     */
    public boolean before(Timestamp ts)
    {
	// do milliseconds compare
	if (super.before(ts)) {
            // The Date parts hold whole seconds, so septas decide only when those seconds are
            // equal.
            return true;
	}
	else if (super.after(ts)) {
            return false;
        }
	else 
	    // milliseconds are = do compare septas
	    return ( _septa < ts.getSepta() );

    }
    
    /**
     * Test to see if this Timestamp object is after
     * the given Timestamp object.
     * @param ts Timestamp value to compare with
     * @return true if the time instance is after ts
     */
    public boolean after(Timestamp ts) 
    {
	// Mirror of before: the seconds decide first, then the septas.
	if (super.after(ts)) {
            return true;
	}
	else if (super.before(ts)) {
            return false;
        }
	else
	    // milliseconds are = do compare septas
	    return (_septa > ts.getSepta() );
    }

    /**
     * Return the septa representation for this Timestamp object.
     * @return long representation of this Timestamp object in
     *         septas value.
     */
    long septaValue()
    {
	// use full precision value 
	return getSeptaTime(MAX_FRACTIONAL_DIGITS);	
    }

    /**
     * Return the septa representation for this Timestamp object at the
     * given precision.
     * @return long representation of this Timestamp object in
     *         septas value at the given precision.
     * @param precision Internal field which give precision required.
     */
    long septaValue(int precision)
    {
	return getSeptaTime(precision);
    }
    
    /**
     * Take a long septa value representing a SQL timestamp
     * and return a Timestamp object described by the long value.
     * @param value long value in septas that describes a time.
     * @return Timestamp object for this septa value.
     */
    static Timestamp valueOf(long value)
    {
	// Use the internal constructor because the Timestamp
	//   must be constructed from the long value.
	Timestamp ts = new Timestamp(false);
	ts.setSeptaTime(value);
	return ts;
    }

    /**
     * Gives seconds since day 0 of year 1 in local wall time shifted by the zone and DST offsets,
     * scaled to septas and then rounded to the requested precision.
     */
    private long getSeptaTime(int precision)
    {
	// The calendar fields give the local date and time of this instant.
	m_cal.setTime(this);
	long days = getNumDays(m_cal.get(Calendar.YEAR),
			       m_cal.get(Calendar.MONTH)+1,
			       m_cal.get(Calendar.DAY_OF_MONTH));
	// The zone and DST offsets are those of this timestamp's own time.
	long timestamp = m_cal.get(Calendar.SECOND) +
	                        60 * (m_cal.get(Calendar.MINUTE) +
				60 * m_cal.get(Calendar.HOUR_OF_DAY)) +
				(24*60*60 * days) -
				(m_cal.get(Calendar.ZONE_OFFSET) +
				m_cal.get(Calendar.DST_OFFSET))/1000;	
	// Whole seconds scaled to septas before adding the sub-second part.
	timestamp *= MILLION_10;
	timestamp += _septa;
	if (precision < MAX_FRACTIONAL_DIGITS) {
            // Rounding only applies below seven digits; seven digits is already the stored
            // precision.
            timestamp= setPrecision(timestamp,precision);
        }
	return timestamp;
    }
    
    /**
     * Inverse of getSeptaTime: splits a septa count back into date, time and septa.
     */
    private void setSeptaTime(long value)
    {
	GregorianCalendar cal = new GregorianCalendar();
	// The zone and DST offset of that instant is added back, as it was subtracted in getSeptaTime.
	cal.setTimeInMillis((value / MILLION_10 - 24*60*60 * getNumDays(1970, 1, 1)) * 1000);
	long time = value / MILLION_10 + (cal.get(Calendar.ZONE_OFFSET) +
		                                cal.get(Calendar.DST_OFFSET))/1000;

	long second = time % 60;
	time = time / 60;
	
	long minute = time % 60;
	time = time / 60;
	
	long hour = time % 24;
	long julianDay = time / 24;

	long days = 0;
	// Dividing by 366 gives a year count that is never too high, so the loop below only has to
	// move forward.
	int year = (int)(julianDay / (366));
	if (year < 1) 
	    year = 1;
	
	days = (year-1) * DAYS_IN_YEAR + (year-1)/LEAP_YEAR_4 - 
	    (year-1) / LEAP_YEAR_100 + (year-1) /LEAP_YEAR_400;
	
	int dayOfYear = (int)(julianDay - days);
	// Loop guard: each pass must leave dayOfYear smaller than the previous pass did, and the year
	// stops once fewer than 366 days are left.
	int previousDayOfYear = MAX_TIMESTAMP_YEAR * (DAYS_IN_YEAR + 1);
	while ((dayOfYear <= previousDayOfYear) && 
	       (dayOfYear >= DAYS_IN_YEAR + 1)) {
            previousDayOfYear = dayOfYear;
	    days = (year-1) * DAYS_IN_YEAR + (year-1)/LEAP_YEAR_4 - 
		(year-1) / LEAP_YEAR_100 + (year-1) /LEAP_YEAR_400;
	    dayOfYear = (int)(julianDay - days);
            year++;
	}
	// The loop leaves the year one past the year whose days were last subtracted.
	year = (year-1 > 0) ? year-1 : year;
	int month = 1;
	int day = dayOfYear;	
	// February is set for this year before the month walk.
	aDayOfMonth[1] = isLeapYear(year) ? 29 : 28;
	while ((month <= MONTHS_IN_YEAR) && (aDayOfMonth[month-1] < day)) {
            day -= aDayOfMonth[month-1];
	    ++month;
	}
	// A day count equal to the month length rolls to day 0 of the next month, or of January of the
	// next year, because day + 1 is set below.
	if (day != 0 && day == aDayOfMonth[month-1]) {
	    if (month == MONTHS_IN_YEAR) {
            ++year;
            month = 1;
        }
	    else {
            ++month;
        }
	    day = 0;
	}
	m_cal.set(year, month-1, day+1, (int)hour, (int)minute, (int)second);
	m_cal.set(Calendar.MILLISECOND, 0);
	super.setTime(m_cal.getTime().getTime());
	// Only the sub-second part is kept in _septa; the seconds went into the calendar.
	_septa = (int)(value % MILLION_10);
    }
    
    /**
     * Days before the given date, counted from day 0 of year 1. Month and day are one based.
     */
    private long getNumDays(int nYear, int nMonth, int nDay)
    {
	long days = 0;
	if (nYear > 1)
	    days = (nYear-1) * DAYS_IN_YEAR + (nYear-1)/LEAP_YEAR_4 - 
		(nYear-1) / LEAP_YEAR_100 + (nYear-1) /LEAP_YEAR_400;
	days += (nDay-1);
	aDayOfMonth[1] = isLeapYear(nYear) ? 29 : 28;
	for (int i = 0; i < nMonth-1 ; ++i) {
            days += aDayOfMonth[i];
	}
	return days;
    }
    
    private long setPrecision(long value, int precision)
    {
	long result;
	long tenPower = 1;
	// Ten to the number of digits being dropped: precision 3 gives 10^4.
	for (int i=0; i < (MAX_FRACTIONAL_DIGITS-precision); ++i) {
            tenPower *= 10;
        }
	// Half a unit is added so the truncation rounds to nearest. With precision 3, 12345678 becomes
	// 12350000.
	value += tenPower/2;
	result = value - value % tenPower;
	return result;
    }
    
    boolean isLeapYear(int nYear)
    {		
	return (nYear % LEAP_YEAR_4 == 0 && 
		(nYear % LEAP_YEAR_100 != 0 || 
		 nYear % LEAP_YEAR_400 == 0));
    }
}
