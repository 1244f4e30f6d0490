/*
 * Registers a converter that turns FMData into java.sql.Date using the epoch milliseconds from
 * getDateTimeValue.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.sql.Date;

public class FMDate extends FMType {

    /**
     * Writes nothing to destination.
     */
    @Override
    public void writeToData(PluginContext context, FMData destination) {

    }

    @Override
    public String getAsString(PluginContext p) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    protected static void registerConverters() {
        FMType.addConverter(new SqlDateConverter());
    }

    private static class SqlDateConverter implements Converter {
        @Override
        public boolean canConvertTo(Class o) {
            return Date.class == o;
        }

        @Override
        public Object convertData(FMData param, Class targetClass, PluginContext context) {
            long dateLong = param.getDateTimeValue(context);
            // 0 is getDateTimeValue's empty-field marker, so an empty field becomes null rather
            // than a Date at the epoch.
            if (dateLong == 0) {
                return null;
            } else {
                return new Date(dateLong);
            }
        }
    }
}
