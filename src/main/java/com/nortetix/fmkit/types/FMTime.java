/*
 * Supplies a converter, added to the shared list by registerConverters, that turns container data
 * into a java.sql.Time built from the data's date-time value.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.sql.Time;

/**
 * FMTime wraps a time value (with no date).
 */
public class FMTime extends FMType {

    protected static void registerConverters() {
        FMType.addConverter(new SqlTimeConverter());
    }

    public void writeToData(PluginContext context, FMData destination) {
    	throw new AbstractMethodError();
    }

    @Override
    public String getAsString(PluginContext context) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    /**
     * Converts container data TO a java.sql.Time
     */        
    private static class SqlTimeConverter implements Converter {
        /**
         * Matches only the exact Time class, not its subclasses or its superclass java.util.Date.
         */
        public boolean canConvertTo(Class aClass) {
            return Time.class == aClass;
                }

        public Object convertData(FMData theData, Class aClass, PluginContext context) {
            // The long is passed straight to the Time constructor as milliseconds since the epoch,
            // and unlike the date converters a zero value is not mapped to null.
            long timeLong = theData.getDateTimeValue(context);
            return new Time(timeLong);
        }
    }
}
