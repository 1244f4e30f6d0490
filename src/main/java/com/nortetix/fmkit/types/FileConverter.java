/*
 * Registers a converter that turns container data holding a FileMaker path into a java.io.File
 * through PluginUtils.fileForFMPath. Empty data yields null, and only the exact File class is
 * accepted.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;

import java.io.File;

final class FileConverter implements Converter {

    public boolean canConvertTo(Class aClass) {
        return File.class.equals(aClass);
    }

    public Object convertData(FMData data, Class aClass, PluginContext pluginContext) {
        if (data.isEmpty(pluginContext)) {
            return null;
        }
        return PluginUtils.fileForFMPath(data.getStringData(pluginContext));
    }

    public static void registerConverters() {
        FMType.addConverter(new FileConverter());
    }
}
