package com.nortetix.fmkit;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FileReference;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.CaseInsensitiveMap;
import com.nortetix.shared.StringUtils;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Methods used by the {@link Plugin} implementation, as well as useful
 * shared methods that may be used by the jar libraries/classes that use this
 * library.
 *
 */
public class PluginUtils
{
    private static final Logger log = Logger.getLogger(PluginUtils.class.getName());

    /* line delims */
    /**
     * Carriage return
     */
    public final static char CARRIAGE_RETURN = 13;
    /**
     * newline
     */
    public final static char NEWLINE = 10;
    /**
     * Pattern used by {@link #mergeString(PluginContext, String, Format, boolean)} to find
     * &lt;&lt;Field&gt;&gt; merge fields. Field merges are assumed to be well formed, otherwise it's
     * ambiguous (&lt;&lt;cb+44&gt;&gt; could be calc field "cb+44" or field "cb" and literal "+44").
     */
    protected static final Pattern MERGE_PATTERN = Pattern
            .compile("<<([^>+\\-*/^&=" + (char) 0xfffd + "<>(,;)\\[\\]\"$\\n\\r\"]+)>>");
    /**
     * This is used converting the conversion of line breaks between platforms/etc.
     */
    private static String PLATFORM_SPECIFIC_LINE_BREAK;
    /**
     * Cached name of the startup volume
     */
    private static String bootVolumeName;
    /**
     * Is this a mac environment?
     */
    private static final boolean IS_MAC;
    private static final boolean IS_WIN;
    private static final boolean IS_LIN;

    private static final String keyValueSeparators = "=: \t\r\n\f";

    static
    {
        String osName = System.getProperty("os.name");
        IS_MAC = osName.toLowerCase().contains("mac");
        IS_WIN = osName.toLowerCase().contains("win");
        IS_LIN = osName.toLowerCase().contains("linux");

        log.fine("osName: " + osName);
    }

    /**
     * Utility method for plugins that should be capable of merging strings in
     * the style of &lt;&lt;Field&gt;&gt;
     *
     * @param context the context for evaluating this expression
     * @param mergeTemplate the string used as the input
     * @param optionalFormat a format to use for formatting the output as a String
     * @param checkThread throw an exception if not safely threaded
     * @return the template with all resolvable merge fields replaced
     */
    public static String mergeString(PluginContext context, String mergeTemplate, Format optionalFormat,
            boolean checkThread)
    {
        if (mergeTemplate == null || mergeTemplate.length() == 0)
        {
            return mergeTemplate;
        }

        Matcher m = MERGE_PATTERN.matcher(mergeTemplate);
        // approximation to presize
        StringBuffer result = new StringBuffer(mergeTemplate.length());
        // Avoid evaluating the layout table name more than once
        String tableName = null;

        while (m.find())
        {
            String fieldName = m.group(1);
            FMData value;
            try
            {
                value = context.evaluateExpression(fieldName);
            }
            catch (FmCalculationException e)
            {
                log.log(Level.SEVERE, "Error evaluating merge field '" + fieldName + "': " + e.toString(), e);
                //then try again with the table name included preceding the ::
                if (fieldName.indexOf(':') != -1)
                {
                    //already qualified, can't qualify it again with the table name
                    continue;
                }

                try
                {
                    if (tableName == null)
                    {
                        tableName = context.evaluateExpression("Get ( LayoutTableName )").getStringData(context);
                    }
                    value = context.evaluateExpression(tableName + "::" + fieldName);
                }
                catch (FmCalculationException e2)
                {
                    log.log(Level.SEVERE, "Unable to evaluate '" + fieldName + "'': ", e2);
                    continue;
                }
            }

            if (optionalFormat == null)
            {
                m.appendReplacement(result, "");
                String stringData = value.getStringData(context, checkThread);
                if (stringData != null)
                {
                    result.append(stringData);
                }
            }
            else
            {
                // format using the format
                m.appendReplacement(result, "");
                optionalFormat.format(value, result, null);
            }
        }

        m.appendTail(result);
        return result.toString();
    }

    /**
     * Converts FileMaker carriage returns into newlines.
     *
     * @param s
     * @return
     */
    public static String convertLineBreaksFromFilemaker(String s)
    {
        if (s == null)
        {
            return null;
        }
        if (s.indexOf(CARRIAGE_RETURN) >= 0)
        {
            s = s.replace(CARRIAGE_RETURN, '\n');
        }
        return s;
    }

    /**
     * When setting text that was generated a linux platform, it might look for windows line breaks and FileMaker
     * can't handle those, so we should replace those with carriage returns
     *
     * @param s
     * @return
     */
    public static String convertLineBreaksToFileMaker(String s)
    {
        if (s == null)
        {
            return null;
        }
        int index = s.indexOf("\r\n");
        if (index != -1)
        {
            s = s.replace("\r\n", "\r");
        }
        else if (isMac())
        {
            if (s.indexOf('\n') >= 0)
            {
                s = s.replace('\n', '\r');
            }
        }
        else if (s.indexOf('\n') != -1)
        {
            if (s.indexOf('\r') != -1)
            {
                s = s.replaceAll("\n", "");
            }
            else
                s = s.replace('\n', '\r');
        }
        return s;
    }

    /**
     * Returns the given layout object attribute
     *
     * @param objectName
     * @param attributeName
     *
     * @return
     * @throws FmCalculationException
     */
    public static String layoutObjectAttribute(String objectName, String attributeName, PluginContext context)
            throws FmCalculationException
    {
        return context.evaluateExpression("GetLayoutObjectAttribute(\"" + escapeCalculationString(objectName)
                + "\", \"" + escapeCalculationString(attributeName) + "\")")
                .getStringData(context);
    }

    /**
     * Escapes backslashes and double quotes so the value can be embedded in a quoted calculation string.
     */
    private static String escapeCalculationString(String s)
    {
        if (s == null)
        {
            return null;
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns a rectangle representing the layout object and its bounds in relation to
     * the FM window.
     *
     * @param objectName
     * @return
     */
    public static Rectangle getFileMakerWindowBounds(String objectName, PluginContext context)
    {
        try
        {
            int windowLeft = (int) context.evaluateExpression("Get(WindowLeft)").getLongData(context);
            int windowTop = (int) context.evaluateExpression("Get(WindowTop)").getLongData(context);
            int left = Integer.valueOf(layoutObjectAttribute(objectName, "left", context)) - windowLeft;
            int top = Integer.valueOf(layoutObjectAttribute(objectName, "top", context)) - windowTop;

            int width = Integer.valueOf(layoutObjectAttribute(objectName, "width", context));
            int height = Integer.valueOf(layoutObjectAttribute(objectName, "height", context));

            return new Rectangle(left, top, width, height);
        }
        catch (FmCalculationException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static Rectangle getFileMakerWindowBounds(PluginContext context)
    {
        try
        {
            int left = (int) context.evaluateExpression("Get(WindowLeft)").getLongData(context);
            int top = (int) context.evaluateExpression("Get(WindowTop)").getLongData(context);
            int width = (int) context.evaluateExpression("Get(WindowWidth)").getLongData(context);
            int height = (int) context.evaluateExpression("Get(WindowHeight)").getLongData(context);

            return new Rectangle(left, top, width, height);
        }
        catch (FmCalculationException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String platformSpecificNewline()
    {
        if (null == PLATFORM_SPECIFIC_LINE_BREAK)
            PLATFORM_SPECIFIC_LINE_BREAK = String.valueOf(CARRIAGE_RETURN);
        return PLATFORM_SPECIFIC_LINE_BREAK;
    }

    /**
     * Determines if it is a Macintosh system. The check is performed once when
     * the class is loaded.
     *
     * @return true if and only if the current platform is a Macintosh
     */
    public static boolean isMac()
    {
        return IS_MAC;
    }

    /**
     * Determines if it is a Linux system. The check is performed once when
     * the class is loaded.
     *
     * @return true if and only if the current platform is a Linux
     */
    public static boolean isLin()
    {
        return IS_LIN;
    }

    /**
     * Determines if it is a Windows system. The check is performed once when
     * the class is loaded.
     *
     * @return true if and only if the current platform is a Windows
     */
    public static boolean isWin()
    {
        return IS_WIN;
    }

    /**
     * File paths in FileMaker should be string representations of file references (filemac:/...) or windows volume letters
     * ("C:/...") depending on the OS, etc
     *
     * @param fmPath
     * @return
     */
    public static File fileForFMPath(String fmPath)
    {
        if (fmPath == null)
        {
            return null;
        }

        log.fine("Getting File for fmPath: " + fmPath);

        //if we see size:32:32:/Users/me/Downloads/Logo.gif, we don't want to chop off at the ':/'
        int index = fmPath.indexOf(":/");
        //rule out fmPath with 'size:' in between ( ie size:40:40:/Users/me/...)
        if (index != -1 && !fmPath.toLowerCase().startsWith("size:"))
        {
            //is it a ref?
            if (FileReference.isValidReferenceString(fmPath))
            {
                fmPath = fmPath.substring(index + 1);
            }
        }

        //if contains %20, translate to a space
        if (fmPath.contains("%20"))
        {
            fmPath = fmPath.replace("%20", " ");
        }

        File result = new File(fmPath);

        // if the physical path starts with a volume name instead of /Volumes, correct for that.
        if (isMac())
        {
            int secondSlash = fmPath.indexOf('/', 2);

            if (secondSlash != -1
                    && fmPath.startsWith("/")
                    && !fmPath.toLowerCase().startsWith("/volumes/")
                    )
            {
                String firstPathComponent = fmPath.substring(1, secondSlash);
                File volume = new File("/Volumes", firstPathComponent);

                //does this volume exist?
                if (volume.exists())
                {
                    result = new File("/Volumes", fmPath);

                    if (result.exists())
                    {
                        log.fine("File exists after prepending /Volumes to path name: " + result.getAbsolutePath());
                    }
                    else
                    {
                        log.warning("Volume exists at " + volume.getAbsolutePath() + ", but file does not exist at "
                                + result.getAbsolutePath());
                    }
                }
                else if (result.exists())
                {
                    log.fine("No need to prepend /Volumes, file exists at " + result.getAbsolutePath());
                }
                else
                {
                    //would we create a valid path if we just remove the first path component?
                    result = new File(fmPath.substring(secondSlash, fmPath.length()));

                    if (result.exists())
                    {
                        log.fine("File exists after removing first path component" + result.getAbsolutePath());
                    }
                    else
                    {
                        //we couldn't remove the first path component to make it valid, and there is no root volume,
                        //this is an invalid path
                        log.warning(
                                "file does not exist at this path, and prepending /Volumes does not exist either: "
                                        + result.getAbsolutePath());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Converts the canonical, absolute path of a file into a FileMaker file path.
     * On a Mac, /Volumes is stripped from the path, or the
     * {@link #getBootVolumeName()} is prepended for files on the boot volume.
     *
     * @param file the File that you want the FileMaker path for.
     * @return String containing the FileMaker path for the supplied File, or null if the file is null.
     * @see #fileForFMPath(String)
     */
    public static String fmPathForFile(File file)
    {
        String canonicalPath = canonicalPathForFile(file);
        if (canonicalPath == null || canonicalPath.length() == 0)
        {
            return null;
        }
        if (isMac())
        {
            String volumePrefix = "/Volumes";
            //if it starts with /Volumes, get rid of /Volumes in prepended file path
            if (canonicalPath.startsWith(volumePrefix + "/"))
            {
                return canonicalPath.substring(volumePrefix.length());
            }
            else
            {
                //ok, it doesn't start with /Volumes, but the volume might exist
                //at /Volumes/volumeName
                int secondSlash = canonicalPath.indexOf('/', 1);
                //if there is something like /volname/Filename
                if (secondSlash != -1)
                {
                    String firstPathComponent = canonicalPath.substring(0, secondSlash);
                    File fileInVolumes = new File(volumePrefix, firstPathComponent);
                    //if /Volumes/volname exists, then this file is on disk at
                    //file at /Volumes/volname/Filename, so it needs /Volumes
                    //prepended
                    if (fileInVolumes.exists())
                    {
                        return fmPathForFile(new File(volumePrefix, canonicalPath));
                    }
                }
            }

            //it's not on /Volumes, so prepend the boot volume name
            String prefix = getBootVolumeName();
            if (prefix.length() > 0)
            {
                prefix = "/" + prefix;
            }
            return prefix + canonicalPath;
        }
        else
        {
            // On windows or linux, use the absolute path
            return canonicalPath;
        }
    }

    private static String canonicalPathForFile(File file)
    {
        String result;
        if (file == null)
        {
            return null;
        }

        try
        {
            result = file.getCanonicalPath();
        }
        catch (IOException e)
        {
            log
                    .log(Level.WARNING, "Unable to get canonical path for " + file
                            + ", using absolute path instead");
            result = file.getAbsolutePath();
        }

        return result;
    }

    /**
     * Returns the name of the startup volume. This method executes an apple
     * script that queries 'the finder' for the name of the startup disk and
     * returns this name. This is needed, because FileMaker always prepends the
     * paths with the name of the startup disk. I.e. if the file that
     * shall be accessed is stored on the hard drive mounted
     * as 'MacHD', FileMaker will access a file '/MacHD/Users/john/test.fp3',
     * whereas java would expect the file to be
     * '/Volumes/MacHD/Users/john/test.fp3'. The result is cached.
     *
     * @return the name of the volume on which the operation system is installed
     */
    public static String getBootVolumeName()
    {
        if (bootVolumeName == null)
        {
            bootVolumeName = "";
            String[] commands = new String[]{"/usr/bin/osascript", "-s", "o", "-e",
                    "tell application \"Finder\" to name of the startup disk"};
            try
            {
                Process process = Runtime.getRuntime().exec(commands);
                int exitCode = process.waitFor();

                if (exitCode == 0)
                { // Retrieve all output
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                            process.getInputStream()));

                    bootVolumeName = bufferedReader.readLine();
                    bufferedReader.close();
                    log.log(Level.INFO, "Boot volume name is '" + bootVolumeName + "'");
                    if ("-1".equals(bootVolumeName))
                    {
                        log.log(Level.WARNING, "Invalid boot volume name " + bootVolumeName
                                + ", returning empty string");
                        //this can come up if the boot volume name has multibyte
                        //characters. When the boot volume name has invalid characters
                        //it is not possible to know where the multibyte string
                        //starts and ends, so the empty string is used instead.
                        bootVolumeName = "";
                    }
                }
                else
                {
                    log.log(Level.WARNING, "Boot volume script exited with code " + exitCode
                            + ", returning empty string");
                }
            }
            catch (Exception e)
            {
                //this can also happen if there are characters in the boot vol
                //name that osascript can't pass back.
                log.log(Level.WARNING, "Couldn't get name of boot volume, returning empty string", e);
            }
        }

        return bootVolumeName;
    }

    /**
     * If this data is a container, get the real file, otherwise create a stream
     * for the string contents.
     *
     * @param data
     * @return
     * @throws IOException
     */
    public static InputStreamInfo getInputStreamInfo(FMData data, @Nullable PluginContext context) throws IOException
    {
        InputStreamInfo result;
        FMBinaryInterface binary = data.getFMBinary(context);

        // binary.getStreamTypes will be null if the binary has not been initialized yet,
        // which can happen when plugin functions are nested.
        if (binary != null && ( binary.getStreamTypes(context) == null) )
        {
            throw new IOException("This container object is not fully initialized.  This can happen if you nest plugin functions."
                    + "  You should store container fields in an actual FileMaker field or variable before passing them to other function.");
        }

        if (binary != null && !binary.getStreamTypes(context)
                .isEmpty())
        {
            checkRead(binary);
            result = binary.getInputStreamInfo(context);
        }
        else
        {
            //if it's not binary, it may be a file path, url or plain text
            String resourceLocation = data.getStringDataWithConvertedNewlines(context);

            checkRead(resourceLocation);

            result = getInputStreamInfoForString(resourceLocation);
        }

        return result;
    }

    /**
     * Only a limited subset of functionality is possible if com.nortetix.fmkit.preventLocalFileAccess is set to true
     *
     * @param resourceLocation
     * @throws SecurityException
     */
    public static void checkRead(String resourceLocation) throws SecurityException
    {
        if (Boolean.getBoolean("com.nortetix.fmkit.preventLocalFileAccess"))
        {
            boolean isUrl = resourceLocation.startsWith("http://") || resourceLocation.startsWith("https://");
            if (!isUrl)
            {
                throw new SecurityException(
                        "Local file access is not available due to security restrictions on this server.");
            }
        }
    }

    private static void checkRead(FMBinaryInterface binary)
    {
        PluginUtils.loadFmkitProperties();

        if (Boolean.getBoolean("com.nortetix.fmkit.preventLocalFileAccess"))
        {
            boolean isStored = binary instanceof FMBinary;
            if (!isStored)
            {
                throw new SecurityException(
                        "Local file access is not available due to security restrictions on this server.");
            }
        }
    }

    public static void checkWrite(File writeTo)
    {
        PluginUtils.loadFmkitProperties();

        if (Boolean.getBoolean("com.nortetix.fmkit.preventLocalFileAccess"))
        {
            boolean isLocal = writeTo.getAbsolutePath().startsWith(System.getProperty("java.io.tmpdir"))
                    || writeTo.getAbsolutePath().startsWith("/tmp/");
            if (!isLocal)
            {
                throw new SecurityException(
                        "Local file access is not available due to security restrictions on this server.");
            }
        }
    }

    /**
     * Resolves a single line string as a URL or file path; anything else (or a file that
     * doesn't exist) is returned as the UTF-8 bytes of the string itself.
     */
    public static InputStreamInfo getInputStreamInfoForString(String resourceLocation) throws IOException
    {
        if (resourceLocation == null || resourceLocation.length() == 0)
        {
            return null;
        }

        InputStreamInfo result = null;

        if (resourceLocation.startsWith("filemac:"))
        {
            resourceLocation = "/Volumes" + resourceLocation.substring("filemac:".length());
        }
        else if (resourceLocation.startsWith("filewin:"))
        {
            resourceLocation = resourceLocation.substring("filewin:".length());
        }

        int newlineIndex = resourceLocation.indexOf("\n");
        if (newlineIndex == -1)
        {
            newlineIndex = resourceLocation.indexOf("\r");
        }

        //a one liner could be a url or a path
        if (newlineIndex == -1
                && resourceLocation.indexOf(":/") > 0
                && (resourceLocation.startsWith("http") || resourceLocation.startsWith("file"))
                )
        {
            //encode spaces in URLs
            resourceLocation = resourceLocation.replaceAll(" ", "%20");
            //use the raw data instead of the files view
            resourceLocation = resourceLocation.replaceAll("SuperContainer/Files", "SuperContainer/RawData");
            URL url = new URL(resourceLocation);
            result = getInputStreamInfoForUrl(url);
        }
        //see if it is a path
        else if (newlineIndex == -1
                && !resourceLocation.startsWith("<")
                && !resourceLocation.startsWith(" ")
                )
        {
            File file = fileForFMPath(resourceLocation);
            {
                try
                {
                    result = new InputStreamInfo(file);
                }
                catch (FileNotFoundException e)
                {
                    //not a file, so the string itself is used below
                    log.log(Level.FINE, "Not a real file: " + file);
                }
            }
        }

        if (result == null)
        {
            // For very very large strings, this would be a problem
            byte[] buf = resourceLocation.getBytes("UTF-8");
            ByteArrayInputStream baos = new ByteArrayInputStream(buf);
            result = new InputStreamInfo(baos, "param.txt", buf.length, "text/plain");
        }

        return result;
    }

    /**
     * Opens a connection to the url, with caching turned off, and wraps its stream.
     *
     * @param url
     * @return InputStreamInfo
     */
    public static InputStreamInfo getInputStreamInfoForUrl(URL url) throws IOException
    {
        URLConnection conn = url.openConnection();
        //important that cache be turned off
        conn.setUseCaches(false);

        String filename = filenameForUrlContents(url, conn.getHeaderField("Content-Disposition"), conn.getContentType());

        //ContentDisposition: inline; filename=50.tiff
        InputStreamInfo result = new InputStreamInfo(conn.getInputStream(), filename, conn.getContentLength(),
                conn.getContentType());

        return result;
    }

    /**
     * Determines a file name from the Content-Disposition header, the url path, or "index",
     * adding an extension from the content type if the name has none.
     *
     * @param url
     * @param contentDisposition
     * @param contentType
     * @return
     */
    public static String filenameForUrlContents(URL url, String contentDisposition, String contentType)
    {
        String filename = null;

        if (contentDisposition != null)
        {
            int mark = contentDisposition.toLowerCase().indexOf("filename=");

            if (mark >= 0)
            {
                mark += "filename=".length();
                int mark2 = contentDisposition.indexOf(';', mark);
                if (mark2 == -1)
                {
                    mark2 = contentDisposition.length();
                }

                filename = contentDisposition.substring(mark, mark2);

                // The Content-Disposition field does not allow an internal double quote, so it
                // is safe to remove them.
                filename = filename.replaceAll("\"", "");
            }
        }

        if (filename == null)
        {
            filename = url.getPath(); // e.g. "/images/cool.gif"
            if (filename != null)
            {
                int index = filename.lastIndexOf('/');

                if (index != -1)
                {
                    filename = filename.substring(index + 1);
                }
            }

            if (filename == null || filename.length() == 0)
            {
                filename = "index";

                log.log(Level.WARNING, "Unable to calculate filename for url '" + url + "', using '" + filename
                        + "' as default value");
            }
        }

        if (filename.indexOf('.') == -1 && contentType != null)
        {
            //use the subtype as extension, throwing away charset encoding info
            int lastSlash = contentType.lastIndexOf('/');
            if (lastSlash != -1)
            {
                int semicolonIndex = contentType.indexOf(';');

                if (semicolonIndex == -1)
                {
                    semicolonIndex = contentType.length();
                }
                filename += '.' + contentType.substring(lastSlash + 1, semicolonIndex);
            }
        }
        return filename;
    }


    /**
     * Formats detected from FileMaker's output, cached after the first successful detection
     */
    private static DateFormat dateFormat = null;
    private static DateFormat timeFormat = null;
    private static DateFormat dateTimeFormat = null;

    /**
     * Parses a date from a string, using the date, time and date/time formats detected from FileMaker.
     *
     * @param dateFrom
     * @return the parsed date
     * @throws ParseException
     */
    public static Date dateforFmString(String dateFrom, @Nullable TimeZone timeZone, PluginContext pluginContext)
            throws FmCalculationException, ParseException
    {
        DateFormat df;

        try
        {
            // if it has a space and a slash,
            // it's probably a date time
            if (dateFrom.indexOf(' ') != -1 && dateFrom.indexOf('/') != -1)
            {
                df = getDateTimeFormat(pluginContext);
            }
            // if contains a colon it's probably a time
            else if (dateFrom.indexOf(':') != -1)
            {
                df = getTimeFormat(pluginContext);
            }
            // otherwise assume date
            else
            {
                df = getDateFormat(pluginContext);
            }
        }
        catch (ParseException e)
        {
            //cryptic date format message, say what date it was
            throw new ParseException(e.getMessage() + ": " + dateFrom, e.getErrorOffset());
        }

        if (timeZone != null)
        {
            df.setTimeZone(timeZone);
        }
        return df.parse(dateFrom);
    }

    /**
     * Determines the date format FileMaker uses by evaluating a known date and trying
     * the available locales and styles until one parses it correctly.
     *
     * @param pluginContext
     * @return
     * @throws FmCalculationException
     * @throws ParseException
     */
    public static DateFormat getDateFormat(PluginContext pluginContext)
            throws FmCalculationException, ParseException
    {
        if (dateFormat == null)
        {
            String fmDateString = pluginContext.evaluateExpression("Date ( 1 ; 13 ; 2018 )")
                    .getStringData(pluginContext);
            log.log(Level.INFO, "Testing parsing against fmDateString: " + fmDateString
                    + ".  This should be equivalent to 1/13/2018");
            String format = "MM/dd/yyyy";
            String javaDateString = "1/13/2018";
            long targetNumber = new SimpleDateFormat(format, Locale.US).parse(javaDateString).getTime();

            //list candidates, default locale first
            Locale[] localesArray = DateFormat.getAvailableLocales();
            List<Locale> locales = new ArrayList<Locale>(localesArray.length + 1);
            locales.add(Locale.getDefault());
            locales.addAll(Arrays.asList(localesArray));

            int[] dateFormats = new int[]{DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM,
                    DateFormat.SHORT};

            for (Locale locale : locales)
            {
                for (int dateFormatStyle : dateFormats)
                {
                    DateFormat candidate = DateFormat.getDateInstance(dateFormatStyle, locale);
                    try
                    {
                        Date parse = candidate.parse(fmDateString);
                        if (parse.getTime() == targetNumber)
                        {
                            dateFormat = candidate;
                            return dateFormat;
                        }
                    }
                    catch (ParseException e)
                    {
                        //ignore
                    }
                }
            }

            log.severe("Could not determine date format to parse date.  Expected this string: " + fmDateString
                    + " to be the same date as " + "1/13/2018");
            throw new ParseException("Could not determine date format", 1);
        }
        return dateFormat;
    }

    /**
     * Determines the time format FileMaker uses by evaluating a known time and trying
     * the available locales and styles until one parses it correctly.
     *
     * @param pluginContext
     * @return
     * @throws FmCalculationException
     * @throws ParseException
     */
    public static DateFormat getTimeFormat(PluginContext pluginContext)
            throws FmCalculationException, ParseException
    {
        if (timeFormat == null)
        {
            String fmDateString = pluginContext.evaluateExpression("Time ( 13 ; 23 ; 59 )")
                    .getStringData(pluginContext);

            String format = "hh:mm:ss a";
            String javaDateString = "1:23:59 PM";
            long targetNumber = new SimpleDateFormat(format, Locale.US).parse(javaDateString).getTime();

            //list candidates, default locale first
            Locale[] localesArray = DateFormat.getAvailableLocales();
            List<Locale> locales = new ArrayList<Locale>(localesArray.length + 1);
            locales.add(Locale.getDefault());
            locales.addAll(Arrays.asList(localesArray));

            int[] timeFormats = new int[]{DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM,
                    DateFormat.SHORT};

            for (Locale locale : locales)
            {
                for (int dateFormatStyle : timeFormats)
                {
                    DateFormat candidate = DateFormat.getTimeInstance(dateFormatStyle, locale);
                    try
                    {
                        Date parse = candidate.parse(fmDateString);
                        if (parse.getTime() == targetNumber)
                        {
                            timeFormat = candidate;
                            return timeFormat;
                        }
                    }
                    catch (ParseException e)
                    {
                        //ignore
                    }
                }
            }

            log.severe("Could not determine time format to parse time.  Expected this string: " + fmDateString
                    + " to be the same time as " + javaDateString);
            throw new ParseException("Could not parse time", 1);
        }
        return timeFormat;
    }

    /**
     * Determines the timestamp format FileMaker uses by evaluating a known timestamp and trying
     * the available locales and styles, then a few fixed patterns, until one parses it correctly.
     *
     * @param pluginContext
     * @return
     * @throws FmCalculationException
     * @throws ParseException
     */
    public static DateFormat getDateTimeFormat(PluginContext pluginContext)
            throws FmCalculationException, ParseException
    {
        if (dateTimeFormat == null)
        {
            String fmDateString = pluginContext
                    .evaluateExpression("Timestamp ( Date ( 1 ; 13 ; 2018 ) ; Time ( 13 ; 23 ; 59 ) )")
                    .getStringData(pluginContext);

            String format = "MM/dd/yyyy hh:mm:ss a";
            String javaDateString = "01/13/2018 1:23:59 PM";
            long targetNumber = new SimpleDateFormat(format, Locale.US).parse(javaDateString).getTime();

            //list candidates, default locale first
            Locale[] localesArray = DateFormat.getAvailableLocales();
            List<Locale> locales = new ArrayList<Locale>(localesArray.length + 1);
            locales.add(Locale.getDefault());
            locales.addAll(Arrays.asList(localesArray));

            log.log(Level.INFO, "Date candidates size: " + locales.size());

            int[] dateFormats = new int[]{DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM,
                    DateFormat.SHORT};
            Locale candidateLocale = null;
            int candidateDateStyle = DateFormat.MEDIUM;
            for (Locale locale : locales)
            {
                for (int dateFormatStyle : dateFormats)
                {
                    for (int timeFormatStyle : dateFormats)
                    {
                        DateFormat candidate = DateFormat
                                .getDateTimeInstance(dateFormatStyle, timeFormatStyle, locale);
                        try
                        {
                            try
                            {
                                log.log(Level.FINE, "Attempting to parse with format candidate: Date: " + dateFormatStyle
                                        + ", Time: " + timeFormatStyle + ", Locale: "
                                        + locale.toString() + ", Pattern: "
                                        + ((SimpleDateFormat) candidate).toPattern());
                            }
                            catch (ClassCastException e)
                            {
                                log.log(Level.FINE, "Attempting to parse with format candidate: Date: " + dateFormatStyle
                                        + ", Time: " + timeFormatStyle + ", Locale: "
                                        + locale.toString());
                            }
                            Date parse = candidate.parse(fmDateString);
                            log.log(Level.FINE, "parse.getTime() = " + parse.getTime());
                            log.log(Level.FINE, "targetNumber = " + targetNumber);
                            if (parse.getTime() == targetNumber)
                            {
                                dateTimeFormat = candidate;
                                return dateTimeFormat;
                            }
                        }
                        catch (ParseException e)
                        {
                            // ignore
                            log.log(Level.FINE, "Parse failed: " + e.getMessage());
                        }
                    }
                }
            }
            ArrayList<String> fmFormats = new ArrayList<String>();
            fmFormats.add("MM/dd/yyyy HH:mm:ss");
            fmFormats.add("yyyy-MM-dd H:mm:ss a");
            fmFormats.add("yyyy-MM-dd h:mm:ss a");
            fmFormats.add("yyyy/MM/dd h:mm:ss a");
            for (String fmFormat : fmFormats)
            {
                try
                {
                    SimpleDateFormat sdf = new SimpleDateFormat(fmFormat, Locale.US);
                    try
                    {
                        log.log(Level.FINE, "Attempting to parse with format candidate: Date: " + fmFormat + ", Pattern: " + sdf.toPattern());
                    }
                    catch (ClassCastException e)
                    {
                        log.log(Level.FINE, "Attempting to parse with format candidate: " + fmFormat);
                    }
                    Date parse = sdf.parse(fmDateString);
                    log.log(Level.FINE, "parse.getTime() = " + parse.getTime());
                    log.log(Level.FINE, "targetNumber = " + targetNumber);
                    if (parse.getTime() == targetNumber)
                    {
                        dateTimeFormat = sdf;
                        return dateTimeFormat;
                    }
                }
                catch (ParseException e)
                {
                    // ignore
                    log.log(Level.FINE, "Parse failed: " + e.getMessage());
                }
            }

            log.log(Level.SEVERE, "Could not determine timestamp format to parse timestamp.  Expected this string: "
                    + fmDateString + " to be the same time as " + javaDateString);
            throw new ParseException("Could not parse timestamp", 1);
        }

        log.log(Level.INFO, "Returning already created DateTimeFormat");
        return dateTimeFormat;
    }

    /**
     * Parses a date from a string, using the date, time and date/time formats of the default locale.
     *
     * @param dateFrom
     * @return
     * @throws ParseException
     * @see #dateforFmString(String, TimeZone)
     */
    public static Date dateforFmString(String dateFrom) throws ParseException
    {
        TimeZone timeZone = null;
        return dateforFmString(dateFrom, timeZone);
    }

    /**
     * Parses a date from a string, using the date, time and date/time formats of the default locale.
     *
     * @param dateFrom incoming date string.
     * @return Date parsed, or null for a null or empty string
     * @throws ParseException
     * @see java.text.DateFormat#getDateTimeInstance(int, int)
     */
    public static Date dateforFmString(String dateFrom, @Nullable TimeZone timeZone) throws ParseException
    {
        //to deal with empty input strings
        if (dateFrom == null || dateFrom.length() == 0)
            return null;

        // if it has a space and a slash,
        // it's probably a date time
        if (dateFrom.indexOf(' ') != -1 && dateFrom.indexOf('/') != -1)
        {
            try
            {
                DateFormat df = DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.MEDIUM);
                if (timeZone != null)
                {
                    df.setTimeZone(timeZone);
                }
                return df.parse(dateFrom);
            }
            catch (ParseException e)
            {
                try
                {
                    DateFormat df = DateFormat.getDateTimeInstance(
                            DateFormat.SHORT,
                            DateFormat.SHORT);
                    if (timeZone != null)
                    {
                        df.setTimeZone(timeZone);
                    }
                    return df.parse(dateFrom);
                }
                catch (ParseException e1)
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss aaa");
                    if (timeZone != null)
                    {
                        sdf.setTimeZone(timeZone);
                    }
                    return sdf.parse(dateFrom);
                }
            }
        }

        //handle if it's a time only
        if (dateFrom.indexOf(':') != -1)
        {
            DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            if (timeZone != null)
            {
                df.setTimeZone(timeZone);
            }
            try
            {
                return df.parse(dateFrom);
            }
            catch (ParseException e)
            {
                //try again with a 24 hour format
                return (new SimpleDateFormat("H:mm:ss"))
                        .parse(dateFrom);
            }
        }

        //otherwise assume it's a date
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        if (timeZone != null)
        {
            df.setTimeZone(timeZone);
        }
        return df.parse(dateFrom);
    }

    /**
     * Parses key=value lines into Properties. Keys that are not lowercase are additionally stored in lowercase.
     *
     * @param keyValueStrings lines to be turned into a map
     * @return
     */
    public static Properties convertKeyValuesToMap(String[] keyValueStrings)
    {
        if (keyValueStrings == null)
        {
            return new Properties();
        }

        Properties result = null;

        StringBuilder combinedString = new StringBuilder(keyValueStrings.length * 40);
        for (int n = 0; n < keyValueStrings.length; n++)
        {
            if (n > 0)
            {
                combinedString.append("\n");
            }

            combinedString.append(keyValueStrings[n]);
        }

        {
            try
            {
                result = new Properties();
                loadUnicodeProperties(result, combinedString.toString());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        // Now add the keys in lowercase
        Map.Entry[] keys = result.entrySet().toArray(new Map.Entry[result.size()]);

        for (Map.Entry eachEntry : keys)
        {
            String eachValue = (String) eachEntry.getValue();
            Object oldKey = eachEntry.getKey();
            String lowercase = String.valueOf(oldKey).toLowerCase();
            if (!lowercase.equals(oldKey))
            {
                result.setProperty(lowercase, eachValue);
            }
        }

        return result;

    }

    /**
     * Parses key=value lines into a case insensitive map, trimming keys and values.
     * Lines without a separator are stored with an empty value unless omitEmptyValues is set.
     *
     * @param keyValues lines to parse, may be null
     * @param omitEmptyValues skip entries whose value is empty
     */
    public static CaseInsensitiveMap<String> convertKeyValuesToCaseInsensitiveMap(String[] keyValues,
            boolean omitEmptyValues)
    {
        CaseInsensitiveMap<String> result = new CaseInsensitiveMap<String>();
        if (keyValues == null)
        {
            return result;
        }
        for (String eachLine : keyValues)
        {
            boolean didFindSeparator = false;
            int length = eachLine == null ? 0 : eachLine.length();
            if (length == 0)
            {
                //null or empty lines are skipped
            }
            else
            {
                for (int i = 0; i < length; i++)
                {
                    char c = eachLine.charAt(i);
                    if ("=: \t\r\n\f".indexOf(c) != -1)
                    {
                        String key = eachLine.substring(0, i).trim();
                        String value = eachLine.substring(i + 1).trim();
                        //if the value has been trimmed down to nothing then don't set it!
                        if (value.length() != 0 || !omitEmptyValues)
                        {
                            result.put(key, value);
                        }
                        didFindSeparator = true;
                        break;
                    }
                }

                if (!omitEmptyValues && !didFindSeparator)
                {
                    result.put(eachLine, "");
                }
            }
        }

        return result;
    }

    /**
     * Similar to Properties.load(), but splits each line at the first separator character
     * and trims leading and trailing whitespace from keys and values.
     *
     * @param map the map to put the key/value pairs into
     * @param unicodeString the lines to parse
     * @throws IOException if an exception occurs when reading the string.
     */
    public static void loadUnicodeProperties(Map map, String unicodeString) throws IOException
    {
        BufferedReader br = new BufferedReader(new StringReader(unicodeString));
        String eachLine = null;
        while ((eachLine = br.readLine()) != null)
        {
            int length = eachLine.length();
            if (length == 0)
            {
                continue;
            }
            for (int i = 0; i < length; i++)
            {
                char c = eachLine.charAt(i);

                if ("=: \t\r\n\f".indexOf(c) != -1)
                {
                    String key = eachLine.substring(0, i).trim();
                    String value = eachLine.substring(i + 1).trim();
                    map.put(key, value);
                    i = length;
                }
            }
        }
    }

    public static void clearZeroLengthStrings(Properties properties)
    {
        Map.Entry[] entries = properties.entrySet().toArray(new Map.Entry[properties.size()]);
        for (Map.Entry eachEntry : entries)
        {
            if (((String) eachEntry.getValue()).length() == 0)
            {
                properties.remove(eachEntry.getKey());
            }
        }
    }

    /**
     * Converts a boolean string, where null or 0 length strings are always false
     *
     * @param s a string that can be null or 0 length, or true false
     * @return false/''/null -> false, true/1 -> true
     */
    public static boolean booleanForString(String s)
    {
        return booleanForString(s, false);
    }

    /**
     * Converts a boolean string, where null or 0 length strings return the 2nd param for the default value.
     *
     * @param s a string that can be null, 0 length, or true/false
     * @param defaultValueForEmptyString the return value where s is null or empty
     * @return false/''/null -> false, true/1 -> true
     */
    public static boolean booleanForString(String s, boolean defaultValueForEmptyString)
    {
        if (s == null || s.length() == 0)
        {
            return defaultValueForEmptyString;
        }

        // accepts '1' 'true' 'TRUE' 'TruE'
        return "1".equals(s) || Boolean.valueOf(s);
    }

    /**
     * Returns true if the graphics environment is headless.
     *
     * @return true if and only if headless
     */
    public static boolean isHeadless()
    {
        return PluginBridge2.isHeadless();
    }

    /**
     * Load /Library/Preferences/com.nortetix.fmkit.properties as system properties, once.
     */
    public static void loadFmkitProperties()
    {
        String loadedPropertiesKey = "com.nortetix.fmkit.loadedProperties";
        if (Boolean.getBoolean(loadedPropertiesKey))
        {
            //already loaded, no need to call again
            return;
        }
        System.setProperty(loadedPropertiesKey, "true");
        FileInputStream fis = null;
        try
        {
            final File file = new File("/Library/Preferences/com.nortetix.fmkit.properties");

            if (file.exists() && file.canRead())
            {
                log.log(Level.INFO, "Loading custom properties from /Library/Preferences/com.nortetix.fmkit.properties");
                fis = new FileInputStream(file);
                System.getProperties().load(fis);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * For use when dealing with arguments that optionally accept arguments of the form abc=xyz, falling back to the old method of simply listing them one at a time.
     *
     * @param props the parsed key=value parameters
     * @param optionalParameters list of string parameters
     * @param key key to use when looking up the properties for the arguments
     * @param indexInParameters if the name=value pair is missing, the position of the legacy positional argument to read instead
     * @return the value for the property or the argument in the position
     */
    public static String backwardsCompatibleProperty(Properties props, String[] optionalParameters, String key, int indexInParameters)
    {
        String result = props.getProperty(key);
        if (result == null && optionalParameters != null && optionalParameters.length > indexInParameters)
        {
            //backwards compatible method for positional parameters
            String positional = optionalParameters[indexInParameters];
            if (positional != null && positional.indexOf('=') == -1)
            {
                //this is probably a positional parameter
                log.log(Level.WARNING, "Legacy argument format for parameter '" + key
                        + "' at position " + indexInParameters + ", consider switching your FileMaker calculation to use the newer key=value parameter type syntax");
                result = positional;
            }
        }
        return result;
    }

    public static Color decodeColor(String colorString, int alpha) throws FeedbackException
    {
        if (colorString == null)
        {
            return null;
        }

        if (alpha < 0 || alpha > 255)
        {
            throw new FeedbackException("Color alpha level must be between 0 and 255");
        }

        try
        {
            if (colorString.startsWith("#"))
            {
                Color parsed = Color.decode(colorString);
                return new Color(parsed.getRed(), parsed.getGreen(), parsed.getBlue(), alpha);
            }
            else if (colorString.toLowerCase().startsWith("rgb"))
            {
                String[] parts = colorString.split("[^0-9]+");// anything other than a number becomes a tokenizing separator
                return new Color(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), alpha);
            }
            else
            {
                // only '#' and 'rgb' formats are supported
                throw new IllegalArgumentException(colorString);
            }
        }
        catch (Exception e)
        {
            throw new FeedbackException("Invalid color format '" + colorString + "', colors should be formatted as #AABBCC or RGB(255,0,125)", e);
        }
    }

    public
    @Nullable
    static Integer integerFor(String s) throws FeedbackException
    {
        if (StringUtils.isEmpty(s))
        {
            return null;
        }
        try
        {
            return Integer.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            throw new FeedbackException("Was expecting an integer type, but received " + s);
        }
    }

    public
    @Nullable
    static Double doubleFor(String s) throws FeedbackException
    {
        if (StringUtils.isEmpty(s))
        {
            return null;
        }

        try
        {
            return Double.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            throw new FeedbackException("Was expecting a numeric type, but received " + s);
        }
    }

    /**
     * Throws a FeedbackException listing every key whose value is missing or empty.
     * @param map
     * @param keys
     * @throws FeedbackException
     */
    public static void validateParametersRequired(Map<String, String> map, String... keys) throws FeedbackException
    {
        StringBuilder missing = new StringBuilder();
        boolean missingParams = false;
        for (String eachKey : keys)
        {
            if (StringUtils.isEmpty(map.get(eachKey)))
            {
                missingParams = true;
                if (missing.length() != 0)
                    missing.append(", ");
                missing.append(eachKey);
            }
        }
        if (missingParams)
        {
            throw new FeedbackException("You must specify a value for " + missing);
        }
    }

}
