/*
 * Wraps one field value exchanged with the host. In plugin deployments it holds cDataToken, a
 * handle to a host-side value, and each read or write is a PluginContext callback that writes the
 * token first. In web service deployments the value lives in localData and, for containers, in
 * localDataBinary. Typed accessors turn the value into text, numbers, epoch milliseconds, FMText,
 * binaries or file references, and getFMType picks one of these by the host's native type code.
 * The nested converter lets FMType hand this wrapper to callers that ask for FMData.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.shared.StringUtils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Logger;

public class FMData {
    private static final Logger log = Logger.getLogger(FMData.class.getName());

    /**
     * Native type codes returned by getNativeType and switched on in getFMType.
     */
    public static final int kDTInvalid = 0;
    public static final int kDTText = 1;
    public static final int kDTNumber = 2;
    public static final int kDTDate = 3;
    public static final int kDTTime = 4;
    public static final int kDTTimeStamp = 5;
    public static final int kDTBinary = 6;
    public static final int kDTBoolean = 7;

    // data passed in via local methods
    private String localData;
    // binary data passed in via local methods
    private InputStreamInfo localDataBinary;

    /*
    Only for web service deployments; the name of the binary becomes the local string data.
     */
    public FMData(PluginContext p, InputStreamInfo localDataBinary ) {
        // In plugin mode this throws before any field is set.
        if( FMType.ENVIRONMENT != Environment.WebService ) throw new IllegalStateException("Only valid in web deployments");

        // The binary's name becomes the string value, so getStringData returns it and isEmpty
        // reports false.
        this.localData = localDataBinary.getName();
        this.localDataBinary = localDataBinary;
    }

    protected static void registerConverters() {
        FMType.addConverter(new FMDataConverter());
    }

    private static class FMDataConverter implements Converter {
        @Override
        public boolean canConvertTo(Class o) {
            return o == FMData.class;
        }

        @Override
        public Object convertData(FMData param, Class targetClass, PluginContext context) {
            // Empty data converts to null rather than to an empty wrapper.
            return param.isEmpty(context) ? null : param;
        }
    }

    // milliseconds from the FileMaker epoch to the Unix epoch
    private static long FM_EPOCH_OFFSET = 62135683200000L;

    /* Ivars */
    private long cDataToken;

    /**
     * Adopts an existing host token; the thread argument is accepted but not stored.
     */
    public FMData(long cToken, Thread filemakerThread) {
        this.cDataToken = cToken;
    }

    /**
     * In web service mode the token stays 0 and values go to localData; otherwise the host creates
     * an empty value and returns its token.
     */
    public FMData(PluginContext p) {
        if( FMType.ENVIRONMENT == Environment.WebService) {
            // no-op
            return;
        }

        cDataToken = _createEmptyData(p);
    }

    private long _createEmptyData(PluginContext pluginContext) {
        return (long) pluginContext.callback(CodeToParent.createEmptyFmData, null, d -> d.readLong());
    }

    /**
     * Reads the value from the host as a 64-bit integer; there is no local branch.
     */
    public long getLongData(PluginContext p) {
        return (long) p.callback(CodeToParent.getLongData, o -> o.writeLong(cDataToken), d -> d.readLong());
    }

    public double getDoubleData(PluginContext p) {
        return (double) p.callback(CodeToParent.getDoubleData, o -> o.writeLong(cDataToken), d -> d.readDouble());
    }

    public long getCToken() {
        return cDataToken;
    }

    /**
     * Null is stored as the empty string. finalData exists because the lambda may capture only an
     * effectively final variable, and data is reassigned above.
     */
    public void setStringData(PluginContext p, String data) {
        if( data == null ) data = "";

        String finalData = data;
        if( FMType.ENVIRONMENT == Environment.WebService) {
            this.localData = data;
            return;
        }

        p.callback(CodeToParent.setStringData,
                o -> {
                    o.writeLong(this.cDataToken);
                    o.writeUTF16String(finalData);
                }, null);
    }

    public String getStringData(PluginContext p) {
        return getStringData(p, true);
    }

    /**
     * Turns each carriage return into a line feed, so "a\rb" becomes "a\nb" and a \r\n pair
     * becomes two line feeds.
     */
    public String getStringDataWithConvertedNewlines(PluginContext p) {
        String s = getStringData(p);

        return s == null ? null : s.replace('\r', '\n');
    }

    /**
     * The flag is not read in either mode.
     */
    public String getStringData(PluginContext p, boolean fm11EmptyElimination) {
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return this.localData;
        }

        return _getStringData(p, this.cDataToken);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Rejects a null context before the callback; the host reply is read as a UTF-16 string.
     */
    private String _getStringData( PluginContext context, long cDataToken ) {
        if( context == null )
            throw new IllegalArgumentException("Null plugin context");

        return (String) context.callback(CodeToParent.getFmDataAsString,
                o -> o.writeLong(cDataToken),
                d -> d.readUTF16String());
    }

    public long getDateTimeValue(PluginContext p) {
        // Trace with a UTC default zone: a reply of 63113904000 seconds becomes 63113904000000 ms,
        // and subtracting 62135683200000 leaves 978220800000 ms since the Unix epoch. A reply of 0
        // is returned unchanged, marking an empty field.
        long r = (long) p.callback(
                CodeToParent.getDateTimeDataAsSeconds,
                o -> o.writeLong(cDataToken),
                d -> d.readLong());

        // Handle an empty date field
        if( r == 0 ) return r;

        // seconds to milliseconds
        r *= 1000;

        // shift from the FileMaker epoch to the Unix epoch
        r -= FM_EPOCH_OFFSET;

        // FileMaker values are local time; convert to UTC
        r -= TimeZone.getDefault().getOffset(r);

        return r;
    }

    /**
     * Stores the time value as local year, month, day, hour, minute and second.
     *
     * @param date milliseconds since the Unix epoch
     */
    public void setDateTimeValue(long date, PluginContext p) {
        // Splits the instant into fields in the default time zone, which mirrors the zone shift in
        // getDateTimeValue; milliseconds are dropped.
        Calendar sharedCalendar = Calendar.getInstance();
        sharedCalendar.setTimeInMillis(date);
        int year, month, day, hour, minute, second;
        year = sharedCalendar.get(Calendar.YEAR);
        // In Java world Calendar.JANUARY == 0 and December == 11
        month = sharedCalendar.get(Calendar.MONTH) + 1;
        day = sharedCalendar.get(Calendar.DAY_OF_MONTH);
        hour = sharedCalendar.get(Calendar.HOUR_OF_DAY);
        minute = sharedCalendar.get(Calendar.MINUTE);
        second = sharedCalendar.get(Calendar.SECOND);

        // Sends the token followed by six ints, with a 1-based month.
        p.callback(
                CodeToParent.setDateTimeData,
                o -> {
                    o.writeLong(cDataToken);
                    o.writeInt(year);
                    o.writeInt(month);
                    o.writeInt(day);
                    o.writeInt(hour);
                    o.writeInt(minute);
                    o.writeInt(second);
                },
                null);
    }

    /**
     * Web service mode builds the text from localData; plugin mode asks the host for a text token
     * and passes this wrapper along with it.
     */
    public FMText getFMText(PluginContext p) {
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return new FMText(p, this.localData);
        }
        return new FMText(_getFMText(this.cDataToken, p), this);
    }

    private long _getFMText(long cDataToken, PluginContext p) {
        return (long) p.callback(
                CodeToParent.getFmDataAsFmText,
                o -> o.writeLong(cDataToken),
                d -> d.readLong());
    }

    /**
     * Reads the raw string (flag false) and tests it first. A string that FileReference accepts
     * yields a FileReference; otherwise a native binary type yields an FMBinary from a new host
     * token, and anything else yields null. Because the reference test comes first, a binary whose
     * string form is a valid reference string is returned as a reference.
     */
    public FMBinaryInterface getFMBinary(PluginContext p) {
        String stringData = getStringData(p, false);
        if (stringData != null && FileReference.isValidReferenceString(stringData)) {
            log.fine("stringData " + stringData + " is a REFERENCE");
            return new FileReference(stringData, p);
        } else if (getNativeType(p) == kDTBinary) {
            log.fine("stringData " + stringData + " is a STORED CONTAINER");
            return new FMBinary(_getFMBinary(cDataToken, p), this);
        }
        return null;
    }

    private long _getFMBinary(long cDataToken, PluginContext p) {
        return (long) p.callback(
                CodeToParent.getFmDataAsFmBinary,
                o -> o.writeLong(cDataToken),
                d -> d.readLong());
    }

    /**
     * Passes mdb's token to the host to be stored into this value, so mdb must be non-null.
     */
    public void setFMBinary(FMBinary mdb, PluginContext p) {
        _setFMBinary(this.cDataToken, mdb.cToken(), p);
    }

    private void _setFMBinary(long cDataToken, long cBinaryToken, PluginContext p) {
         p.callback(
                CodeToParent.writeFmBinaryToFmData,
                o -> {
                    o.writeLong(cDataToken);
                    o.writeLong(cBinaryToken);
                },
                null);
    }

    /**
     * Returns true if this data holds no value. In web service deployments this means
     * there is neither local string data nor local binary data.
     */
    public boolean isEmpty(PluginContext p) {
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return StringUtils.isEmpty(this.localData)
                    &&
                    // applies to stored in container
                    this.localDataBinary == null
                    ;
        }

        return (Boolean) p.callback(
                CodeToParent.isEmpty,
                o -> o.writeLong(this.cDataToken),
                d -> d.readBoolean());
    }

    public int getNativeType(PluginContext p) {
        return (Integer) p.callback(CodeToParent.getNativeType,
                o -> o.writeLong(this.cDataToken),
                d -> d.readInt());
    }

    /**
     * Text gives FMText, a number gives FMNumber from the double, binary gives getFMBinary's
     * result (possibly null), and an invalid code throws. Date, time, timestamp, boolean and
     * unknown codes fall back to FMText.
     */
    public Object getFMType(PluginContext p) {
        int nativeType = getNativeType(p);
        switch( nativeType ) {
            case kDTInvalid: throw new IllegalStateException("Invalid data type");
            case kDTText: return getFMText(p);
            case kDTNumber:
                return new FMNumber(getDoubleData(p));
            case kDTBinary:
                return getFMBinary(p);
            default:
                FMText m = getFMText(p);
                return m;
        }
    }

    /**
     * Non-null only when built by the web service constructor.
     */
    public InputStreamInfo getLocalDataBinary() {
        return localDataBinary;
    }
}
