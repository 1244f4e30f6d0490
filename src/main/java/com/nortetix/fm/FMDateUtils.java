package com.nortetix.fm;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

public class FMDateUtils {
    private static final long FM_TIMESTAMP_EPOCH = 62135596800L;
    private static final long FM_MILLISECONDS_EPOCH = 62135596800000L;
    private static final int FM_DATE_EPOCH = 719163;
    /**
     * Take a value of timestamp number sent via FMEscape() and convert to
     * milliseconds since the Java epoch (1970) in GMT.
     * Usually, this conversion is done based on the timezone in the JVM.
     */
    public static long fmTimestampNumberToMilliseconds(long fmTimestamp) {
        return fmTimestampNumberToMilliseconds(fmTimestamp, TimeZone.getDefault(), null);
    }

    public static long fmTimestampMillisecondsToMilliseconds(long fmMilliseconds) {
        return fmMilliseconds - FM_MILLISECONDS_EPOCH;
    }

    /**
     * Take a value of timestamp number sent via FMEscape() and convert to
     * milliseconds since the Java epoch (1970) in GMT.
     * Usually, this conversion is done based on the timezone in the JVM. However, this
     * method allows the timezone to be adjusted on a per-call basis.
     * @param timeZone pass null to use the default time zone of the JVM
     * @param clockAdjustMilliseconds pass null for no adjustment or the number of milliseconds to adjust the JVM's clock
     */
    public static long fmTimestampNumberToMilliseconds(long fmTimestamp, @Nullable TimeZone timeZone, @Nullable final Long clockAdjustMilliseconds) {
        long clockAdjust = clockAdjustMilliseconds == null ? 0 : clockAdjustMilliseconds;
        long gmtAdjustmentMillis;
        if (timeZone == null) {
            gmtAdjustmentMillis = -1 * (TimeZone.getDefault().getOffset(0) + clockAdjust);
        } else {
            gmtAdjustmentMillis = -1 * timeZone.getOffset(0);
        }
        long numMilliSecondsGmt = (fmTimestamp * 1000L) + gmtAdjustmentMillis;

        // Now the time is around 1970, So subtract the difference between FM's
        // and Java's epochs
        long differenceMillis = numMilliSecondsGmt - FM_MILLISECONDS_EPOCH;

        // Now we need to add or subtract the offset of the timezone fm sent in
        // the winter time for that time (some timezones don't have a dst)
        Date d = new Date(differenceMillis);

        if (timeZone == null) {
            gmtAdjustmentMillis = -1 * (TimeZone.getDefault().getOffset(d.getTime()) + clockAdjust);
        } else {
            gmtAdjustmentMillis = -1 * timeZone.getOffset(d.getTime());
        }
        long numMillisSecondsGmt = (fmTimestamp * 1000L) + gmtAdjustmentMillis;

        // Now the time is around 1970, So subtract the difference between FM's
        // and Java's epochs
        numMillisSecondsGmt -= FM_MILLISECONDS_EPOCH;      // 1/1/1970
        return numMillisSecondsGmt;
    }

    /**
     * Convert milliseconds from the "Java epoch" of 1970-01-01 to a FileMaker
     * timestamp.
     * The result value would be correct as the number part of the timestamp
     * emitted by fmescape() as if the timezone on the FileMaker server matched
     * the local timezone in the Java runtime (JVM)
     */
    public static long millisecondsToFMTimestamp(long javaSqlTimestamp) {
        return millisecondsToFMTimestamp(javaSqlTimestamp, TimeZone.getDefault());
    }

    /**
     * Convert milliseconds from the "Java epoch" of 1970-01-01 to a FileMaker
     * timestamp, using the specified timezone!
     *
     * This API comes into use because there is no way to do this using the
     * standard Java Date / SimpleDateFormat classes. In particular, the
     * 'timezone' properties on these classes only indicate what time zone
     * should be used when interpreting the date. The internal number still
     * represents GMT, so cloning won't help.
     *
     * In the big world of date manipulation, the idea of converting a given
     * date from one time zone into another is called the "instant" of the date.
     * This API really computes and returns the instant of the given date
     * "now."
     *
     * The result value would be correct as the number part of the timestamp
     * emitted by fmescape() as if the timezone on the FileMaker server matched
     * the timezone provided in the timeZone parameter!
     */
    public static long millisecondsToFMTimestamp(long javaSqlTimestamp, TimeZone timeZone) {
        int gmtAdjustment = -1 * timeZone.getOffset(javaSqlTimestamp) / 1000;
        return ((javaSqlTimestamp / 1000) - gmtAdjustment + FM_TIMESTAMP_EPOCH);
    }

    /**
     * Convert the number part of an fmescaped date into a java Date.
     * The local time zones of FileMaker (server) and the Java runtime
     * must match for accurate conversion
     */
    public static java.sql.Date fmDateNumberToSqlDate(int fmDate) {
        GregorianCalendar tempCal = new GregorianCalendar();
        tempCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        tempCal.setTimeInMillis(0);
		int daysSinceEpoch = fmDate - FM_DATE_EPOCH;
        tempCal.add(Calendar.DAY_OF_MONTH, daysSinceEpoch);
        return new java.sql.Date(tempCal.getTimeInMillis());
    }

    /**
     * Convert a sql date into a number of days since January 1, 0001
     * The local time zones of FileMaker (server) and the Java runtime
     * must match for accurate conversion
     */
    public static int sqlDateToFMDate(java.sql.Date javaSqlDate) {
        int gmtAdjustment = 0;
        int backToDaysSinceEpoch = (int) ((javaSqlDate.getTime() + gmtAdjustment) / 86400000); 
        return backToDaysSinceEpoch + FM_DATE_EPOCH;
    }

    public static Time fmTimeNumberToSqlTime(double fmTime) {
        return fmTimeNumberToSqlTime(fmTime, TimeZone.getDefault());
	}
	
    private static Time fmTimeNumberToSqlTime(double fmTime, TimeZone timeZone) {
        int milliseconds = (int) (fmTime * 1000);
        milliseconds -= timeZone.getOffset(0);
        return new Time(milliseconds);
    }

    public static double sqlTimeToFMTime(java.sql.Time javaSqlTime) {
        return sqlTimeToFMTime(javaSqlTime, TimeZone.getDefault());
    }

    public static double sqlTimeToFMTime(java.sql.Time javaSqlTime, TimeZone destinationTimeZone) {
        int gmtAdjustment = destinationTimeZone.getOffset(0);
        return (javaSqlTime.getTime() + gmtAdjustment) / 1000.d;
    }

	public static GregorianCalendar getGregorianCalendarForFMDate(String fmDate) throws ParseException {
        SimpleDateFormat fmFormat1 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        SimpleDateFormat fmFormat2 = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        SimpleDateFormat fmFormat3 = new SimpleDateFormat("MM/dd/yyyy");
        Date date;
		try {
            date = fmFormat1.parse(fmDate);
        } catch (ParseException e) {
            try {
                date = fmFormat2.parse(fmDate);
            } catch (ParseException e1) {
                date = fmFormat3.parse(fmDate);
            }
        }
        GregorianCalendar result = new GregorianCalendar();
        result.setTimeInMillis(date.getTime());
		return result;
	}
}
