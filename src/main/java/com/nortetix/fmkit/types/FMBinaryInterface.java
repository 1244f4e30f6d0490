/*
 * Declares what container data offers. In the shown code, FMData.getFMBinary returns either a
 * FileReference or an FMBinary through this type. Most methods take a PluginContext, and
 * isReference lets callers tell references from stored data.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.QuadChar;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public interface FMBinaryInterface {

    List getStreamTypes(PluginContext p);

    QuadChar getBestQuadChar(PluginContext p);

    InputStream getBestInputStream(PluginContext p);

    /**
     * Read entire contents and return.
     */
    String asString();

    InputStream getStreamForType(QuadChar quadChar, PluginContext p);

    long getTotalSize(PluginContext p);

    void setSoundData(byte[] data, PluginContext p);

    void addDataStream(byte[] data, QuadChar qc, PluginContext p);

    String getFileName(PluginContext p);

    short getWidth(PluginContext p);

    short getHeight(PluginContext p);

    boolean isReference();

    /**
     * The only member declared to throw a checked exception, so callers must handle
     * FileNotFoundException.
     */
    InputStreamInfo getInputStreamInfo(PluginContext threadPluginContext) throws FileNotFoundException;
}
