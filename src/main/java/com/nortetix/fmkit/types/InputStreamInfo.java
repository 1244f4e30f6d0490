/*
 * Describes an input source as a stream plus its name, byte length and optional content type,
 * built either from a File or from an already open stream. The File constructors open the stream
 * themselves and also keep the File, while the content encoding and the embedded-container flag
 * can be set afterwards. registerConverters adds a converter to FMType so that FMData values can
 * be turned into instances through PluginUtils; until it runs, this class registers no such
 * conversion.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({ "UnusedDeclaration", "WeakerAccess", "SameParameterValue" })
public final class InputStreamInfo {

    private final InputStream stream;
    private final String name;
    private final long length;
    private final String contentType;
    // Left null by the stream-based constructors; only the File constructors set it, after they
    // delegate.
    private File file;
    private String contentEncoding;
    private boolean embeddedContainer;

    public InputStreamInfo(File file) throws FileNotFoundException {
        // A directory gets a null stream instead of a FileInputStream, and a regular file that
        // cannot be opened throws FileNotFoundException before anything is stored.
        this(file.isDirectory() ? null : new FileInputStream(file), file.getName(), file.length());
        this.file = file;
    }

    public InputStreamInfo(File file, @Nullable String optionalContentType) throws FileNotFoundException {
        this(file.isDirectory() ? null : new FileInputStream(file), file.getName(), file.length(),
                optionalContentType);
        this.file = file;
    }

    public InputStreamInfo(InputStream stream, String name, long length) {
        this(stream, name, length, null);
    }

    public InputStreamInfo(InputStream stream, String name, long length, @Nullable String optionalContentType) {
        this.stream = stream;
        this.name = name;
        this.length = length;
        this.contentType = optionalContentType;
    }

    public InputStream getStream() {
        return stream;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    public String getContentType() {
        return contentType;
    }

    public File getFile() {
        return file;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setEmbeddedContainer(boolean embeddedContainer) {
        this.embeddedContainer = embeddedContainer;
    }

    public static void registerConverters() {
        FMType.addConverter(new Converter() {
            public boolean canConvertTo(Class targetClass) {
                return targetClass == InputStreamInfo.class;
            }

            public Object convertData(FMData data, Class targetClass, PluginContext context) {
                // Empty data converts to null rather than to an instance with no stream.
                if (data.isEmpty(context)) {
                    return null;
                }
                try {
                    return PluginUtils.getInputStreamInfo(data, context);
                } catch (IOException e) {
                    // The IOException is rethrown wrapped in an unchecked RuntimeException, with
                    // the original as its cause.
                    throw new RuntimeException(e);
                }
            }
        });
    }

}
