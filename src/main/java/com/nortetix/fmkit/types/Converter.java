package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

public interface Converter<T> {
    boolean canConvertTo(Class<T> o);

    /**
     * Convert data to the given type. The parameter <code>context</code> is required (vs optional)
     * in the case that we need to create a new FM object to copy data into or access data out of.
     */
    T convertData(FMData param, Class<T> targetClass, PluginContext context);
}
