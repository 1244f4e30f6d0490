/*
 * Wraps a java.util.Date for FileMaker and registers two converters that read container data back
 * into dates. Writing stores the date's millisecond time through setDateTimeValue, and reading
 * takes getDateTimeValue and treats zero as no value. Registration order matters: the exact Date
 * converter is added before the generic one, so converterForClass returns the first for Date
 * itself and the second only for subclasses.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.util.Date;

public class FMTimestamp extends FMType {

    /**
     * May be null, in which case getAsString returns null and writeToData leaves the destination
     * untouched.
     */
    private final Date date;

    public FMTimestamp(Date theDate) {
        this.date = theDate;
    }

    @Override
    public String getAsString(PluginContext context) {
        return (date == null ? null : date.toString());
    }

    public void writeToData(PluginContext context, FMData destination) {
        if (date != null) {
            destination.setDateTimeValue(date.getTime(), context);
        }
    }

    protected static void registerConverters() {
        FMType.addConverter(new TimestampConverter());
        FMType.addConverter(new GenericDateConverter());
    }

    /**
     * Converts container data TO a java.util.Date
     */
    private static class TimestampConverter implements Converter {
        public boolean canConvertTo(Class aClass) {
            return Date.class == aClass;

        }

        public Object convertData(FMData theData, Class aClass,
                                  PluginContext context) {
            long dateLong = theData.getDateTimeValue(context);
            // Zero is taken to mean no value and yields null, and this includes a date whose time
            // is exactly the epoch.
            if (dateLong == 0) {
                return null;
            } else {
                return new Date(dateLong);
            }
        }
    }

    /**
     * Attempts to convert container data to a supplied class via the
     * 1-argument constructor that takes a long.
     */
    private static class GenericDateConverter implements Converter {
        public boolean canConvertTo(Class aClass) {
            // Accepts Date and any subclass, but Date itself is claimed first by the exact
            // converter registered before this one.
            return Date.class.isAssignableFrom(aClass);
        }

        public Object convertData(FMData theData, Class aClass,
                                  PluginContext context) {
            long dateLong = theData.getDateTimeValue(context);
            if (dateLong == 0) {
                return null;
            } else {
                try {
                    // Reflectively calls the target class's public constructor that takes a
                    // primitive long, such as java.sql.Timestamp(long). A class without one fails
                    // here, and the exception is rethrown unchecked.
                    return aClass.getConstructor(Long.TYPE).newInstance
                            (new Long(dateLong));
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

}
