/*
 * Parses a FileMaker file-reference string into its size, reference type and generic, Mac and
 * Windows paths, and exposes the referenced file as read-only binary data. The constructor loads
 * the string as properties, and extractPathInfo takes the first of file, image or movie that is
 * present. getFile resolves the absolute paths to a File once and caches it, then falls back on
 * each call to a path relative to the current database when that file does not exist.
 * getBestInputStream, getStreamForType, getTotalSize and getFileName pass the constructor's
 * context to getFile, while getInputStreamInfo uses the one passed in.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a FileMaker file reference.  Note that some file references are valid across platforms, and some aren't.
 */
public class FileReference implements FMBinaryInterface {

    /**
     * When null, getFile cannot resolve relative paths and returns null for them.
     */
    @Nullable
    private final PluginContext context;
    /**
     * Parsed from the size property, and left at 0 when it is absent or has no comma.
     */
    private short width, height;
    private String genericPath, macPath, winPath;
    /**
     * Index into TYPE_CODES (0 file, 1 image, 2 movie), or -1 when none of those properties is
     * present.
     */
    private int type;
    /**
     * Cache of the path resolved from the absolute generic, Mac or Windows path. It is set on the
     * first getFile call, possibly to null or to a file that does not exist.
     */
    private File file;
    public static final int TYPE_FILE = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_MOVIE = 2;
    private static final String[] TYPE_CODES = new String[]{"file", "image", "movie"};
    private static final Logger log = Logger.getLogger(FileReference.class.getName());
    /**
     * Fixed at construction: a one-element list holding QuadChar.FileData when a type was found,
     * otherwise empty.
     */
    private List streamTypes = null;
    private String referenceInfo;

    public FileReference(String referenceInfo, @Nullable PluginContext context) {
        if (referenceInfo == null) {
            throw new IllegalArgumentException("referenceInfo must not be null.");
        }
        this.context = context;
        // Keeps the string as given, because the Mac %2F replacement below changes only the local
        // parameter that gets parsed.
        this.referenceInfo = referenceInfo;
        Properties properties = new Properties();
        String size;
        if (PluginUtils.isMac()) {
            // On Mac, encoded slashes become colons before parsing.
            referenceInfo = referenceInfo.replaceAll("\\%2F", ":");
        }
        try {
            PluginUtils.loadUnicodeProperties(properties, referenceInfo);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        size = properties.getProperty("size");
        if (size != null) {
            // Expected as width,height, so "640,480" gives width 640 and height 480. A value
            // outside the short range throws NumberFormatException.
            int comma = size.indexOf(',');
            if (comma != -1) {
                width = Short.parseShort(size.substring(0, comma));
                height = Short.parseShort(size.substring(comma + 1));
            }
        }
        extractPathInfo(properties);
        if (type != -1) {
            streamTypes = Collections.singletonList(QuadChar.FileData);
        }
        else {
            streamTypes = Collections.EMPTY_LIST;
        }
    }

    /**
     * Extracts, urldecodes and stores the path information in this FileReference
     */
    private void extractPathInfo(Properties properties) {
        // Checks file, image and movie in that order and stops at the first property present, so
        // the earliest wins when a string has several. Its mac and win variants are read under the
        // same code, for example imagemac.
        for (int i = 0; i < TYPE_CODES.length; i++) {
            String eachType = TYPE_CODES[i];
            genericPath = properties.getProperty(eachType);
            if (genericPath != null) {
                macPath = properties.getProperty(eachType + "mac");
                winPath = properties.getProperty(eachType + "win");
                type = i;
                // Reads the field, so this test sees the string before the Mac %2F replacement.
                if (referenceInfo != null && referenceInfo.startsWith("file:")) {
                    // Decode encoded spaces in a generic path that doesn't exist as given
                    if (macPath == null && winPath == null && !new File(genericPath).exists()) {
                        // Only %20 is decoded; other percent escapes remain as they are.
                        String tmpPath = genericPath.replace("%20", " ");
                        if (!genericPath.equals(tmpPath)) {
                            log.log(Level.INFO, "URLDecoding genericPath '" + genericPath + "' to '" + tmpPath + "'");
                            genericPath = tmpPath;
                        }
                    }
                }
                return;
            }
            // Reset after each miss so type ends at -1 when no code matches; a later match
            // overwrites it.
            type = -1;
        }
    }

    public short getWidth(PluginContext context) {
        return width;
    }

    public short getHeight(PluginContext context) {
        return height;
    }

    public boolean isReference() {
        return true;
    }

    /**
     * A missing or unresolved file raises FileNotFoundException, and a directory raises
     * IllegalStateException.
     */
    public InputStreamInfo getInputStreamInfo(PluginContext aContext) throws FileNotFoundException {
        File file = getFile(aContext);
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                throw new IllegalStateException("File " + file + " is a directory");
            }
            return new InputStreamInfo(file);
        } else {
            throw new FileNotFoundException("File not found");
        }
    }

    public int getType() {
        return type;
    }

    /**
     * First tries an absolute generic path, retried under /Volumes on Mac. If that does not exist,
     * it uses the platform's own absolute path, and only this step is cached. If the cached result
     * is missing, the generic path is taken relative to the current database's folder. That
     * relative result is returned even if it does not exist, and is not cached.
     */
    public File getFile(@Nullable PluginContext context) {
        if (file == null) {
            File resolved = null;
            boolean isMac = PluginUtils.isMac();
            // On Mac, a generic /Disk/a.png that does not exist is retried as /Volumes/Disk/a.png.
            if (genericPath != null && genericPath.startsWith("/")) {
                resolved = new File(genericPath);
                // on mac, an absolute path that doesn't resolve may be relative to /Volumes
                if (isMac && !resolved.exists()) {
                    resolved = new File("/Volumes" + genericPath);
                }
            }
            if (resolved == null || !resolved.exists()) {
                if (isMac && macPath != null && macPath.startsWith("/")) {
                    resolved = new File(macPath);
                    if (!resolved.exists()) {
                        resolved = new File("/Volumes" + macPath);
                    }
                } else if (!isMac && winPath != null && winPath.startsWith("/")) {
                    // Only a win path starting with a slash is used, with every slash turned into
                    // a backslash and no existence check.
                    resolved = new File(winPath.replace('/', '\\'));
                }
            }
            // Cached even when null or nonexistent, so the absolute lookup runs only on the first
            // call.
            file = resolved;
        }
        File result = file;
        if (result == null || !result.exists()) {
            if (context == null) {
                log.log(Level.WARNING, "Cannot resolve relative file path "+result+", context is null");
                return null;
            }
            try {
                // Asks FileMaker for the current database's path, and a calculation failure is
                // rethrown unchecked.
                String dbFilePath = context.evaluateExpression("Get(FilePath)").getStringData(context);
                if (dbFilePath != null && dbFilePath.startsWith("file:")) {
                    // Strips the file: prefix, so file:/Disk/Folder/db becomes /Disk/Folder/db,
                    // and on Mac /Volumes/Disk/Folder/db. Its parent folder then anchors the
                    // generic path.
                    dbFilePath = dbFilePath.substring(5);
                    if (PluginUtils.isMac()) {
                        dbFilePath = "/Volumes" + dbFilePath;
                    }
                    File dbDir = new File(dbFilePath).getParentFile();
                    result = new File(dbDir, genericPath);
                    log.log(Level.FINE, "Resolving file reference using dbFilePath {0} and relative path {1}, result is {2}", new Object[]{dbFilePath, genericPath, result});
                    return result;
                }
                // A database path that is not in file: form gives null.
                return null;
            }
            catch (FmCalculationException e) {
                throw new RuntimeException(e);
            }
        } else {
            return result;
        }
    }

    public List getStreamTypes(PluginContext context) {
        return streamTypes;
    }

    public QuadChar getBestQuadChar(PluginContext context) {
        // Null when no reference type was found.
        return (QuadChar) (streamTypes.isEmpty() ? null : streamTypes.get(0));
    }

    public InputStream getBestInputStream(PluginContext context) {
        // Returns null when no file resolves. A resolved path that is missing throws a
        // RuntimeException wrapping FileNotFoundException.
        File file = getFile(this.context);
        try {
            return file == null ? null : new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public String asString() {
        return referenceInfo;
    }

    public InputStream getStreamForType(QuadChar type, PluginContext context) {
        return getBestInputStream(this.context);
    }

    public long getTotalSize(PluginContext context) {
        File file = getFile(this.context);
        // Gives 0 when no file resolves, and File.length also gives 0 for a missing file.
        return file == null ? 0 : file.length();
    }

    public void setSoundData(byte[] data, PluginContext context) {
        throw new AbstractMethodError("com.nortetix.fmkit.types.FileReference.setSoundData method not implemented.");
    }

    public void addDataStream(byte[] data, QuadChar type, PluginContext context) {
        throw new AbstractMethodError("com.nortetix.fmkit.types.FileReference.addDataStream method not implemented.");
    }

    public String getFileName(PluginContext context) {
        File file = getFile(this.context);
        return file == null ? null : file.getName();
    }

    public static boolean isValidReferenceString(String s) {
        // A prefix check only: the string needs at least five characters and must start with size:
        // or with file, image or movie, optionally followed by mac or win, then a colon. For
        // example, "imagewin:/x" passes.
        if (s == null || (s.length() < 5)) {
            return false;
        }
        if (s.startsWith("size:")) {
            return true;
        }
        for (int i = 0; i < TYPE_CODES.length; i++) {
            String eachCode = TYPE_CODES[i];
            if (s.startsWith(eachCode + ":") || s.startsWith(eachCode + "mac:") || s.startsWith(eachCode + "win:")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "FileReference{" +
               "width=" + width +
               ", height=" + height +
               ", genericPath='" + genericPath + '\'' +
               ", macPath='" + macPath + '\'' +
               ", winPath='" + winPath + '\'' +
               ", type=" + type +
               ", file=" + file +
               '}';
    }
}
