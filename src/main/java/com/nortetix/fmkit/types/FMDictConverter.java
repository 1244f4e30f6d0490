/*
 * Parses a value's key=value text into a Properties map for any Map-compatible target;
 * registerConverters adds it to FMType.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Converts FMData text in java.util.Properties format (key=value lines) into a Map.
 * Empty data converts to an empty map.
 */
public class FMDictConverter implements Converter {
    public static void registerConverters() {
        FMType.addConverter(new FMDictConverter());
    }

    @Override
    public boolean canConvertTo(Class o) {
        // True for Map itself or any class or interface that extends or implements it.
        return Map.class.isAssignableFrom(o);
    }

    @Override
    public Object convertData(FMData param, Class targetClass, PluginContext p) {
        // Returns the shared immutable empty map, so callers must not add to it.
        if (param.isEmpty( p)) return Collections.EMPTY_MAP;

        Properties result = new Properties();
        try {
            // A line such as "a=1" yields key "a" with string value "1"; the target class is not
            // consulted.
            result.load(new ByteArrayInputStream(param.getStringData(p).getBytes()));
            return result;
        } catch (IOException e) {
            // Rethrows the IOException from the in-memory stream as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

}
