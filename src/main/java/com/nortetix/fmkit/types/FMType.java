/*
 * Holds the shared registry of Converter objects that turn container data into Java objects, and
 * the reverse mapping that picks an FMType wrapper for an arbitrary Java value. The static
 * initializer fills the registry once, in a fixed order, by calling each type's
 * registerConverters. Lookups by converterForClass depend on that order because the first
 * converter whose canConvertTo accepts a class wins. bestTypeForJavaObject goes the other way,
 * testing the input against a chain of types and falling back to text.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.FMException;
import com.nortetix.fmkit.FMTypeConverter;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.io.IOUtils;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.imageio.ImageIO;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Represents a FileMaker data type.
 */
public abstract class FMType {

    public static Environment ENVIRONMENT = Environment.Plugin;

    /**
     * Ordered registry scanned front to back, so a converter added later by addConverter only
     * answers for classes that no earlier entry accepts.
     */
    private static List converters = new LinkedList();

    private static final Logger log = Logger.getLogger(FMType.class.getName());

    static {
        FMNumber.registerConverters();
        FMText.registerConverters();
        FMTimestamp.registerConverters();
        FMBinary.registerConverters();
        FMDictConverter.registerConverters();
        FMData.registerConverters();
        FMType.registerConverters();
        FileConverter.registerConverters();
        InputStreamInfo.registerConverters();
    }

    private static void registerConverters() {
        FMType.addConverter(new FMTypeConverter());
        FMType.addConverter(new ColorConverter());
        FMType.addConverter(new InetAddressConverter());
        FMType.addConverter(new ListConverter());
        FMType.addConverter(new PointConverter());
    }

    /**
     * Converts this FMType to container data
     *
     * @param destination the container data to write to
     * @param context     the calling context
     */
    public abstract void writeToData(PluginContext context,
                                     FMData destination);

    /**
     * Returns this type as a String
     */
    public abstract String getAsString(PluginContext context);

    /**
     * Appends to the end, so the new converter is consulted only after every converter registered
     * before it; duplicates are not checked.
     */
    public static void addConverter(Converter theConverter) {
        converters.add(theConverter);
    }

    public static Converter converterForClass(Class whichClass)
            throws UnsupportedTypeConversionException {
        // Linear search in registration order that returns the first match. When none matches it
        // throws UnsupportedTypeConversionException, so callers never receive null.
        for (Iterator i = converters.iterator(); i.hasNext();) {
            Converter eachConverter = (Converter) i.next();
            if (eachConverter.canConvertTo(whichClass)) {
                return eachConverter;
            }
        }
        throw new UnsupportedTypeConversionException(whichClass);
    }

    /**
     * Given a FileMaker type name, return the most appropriate java class for
     * it.
     *
     * @param typeName the FM type name
     */
    public static Class classForFMType(String typeName) {
        if (typeName == null) {
            throw new IllegalArgumentException("typeName must not be null.");
        }
        // Lower-cased so matching ignores case, for example "Number" maps to BigDecimal; the
        // default locale is used for the lowering.
        typeName = typeName.toLowerCase();
        if ("text".equals(typeName)) {
            return String.class;
        } else if ("number".equals(typeName)) {
            return BigDecimal.class;
        } else if ("date".equals(typeName) || "time".equals(typeName)
                   || "timestamp".equals(typeName)) {
            // All three temporal FileMaker types map to java.util.Date, so the date, time and
            // timestamp distinction is not kept here.
            return java.util.Date.class;
        } else if ("container".equals(typeName)) {
            return FMData.class;
        } else {
            throw new IllegalArgumentException("Unknown FM type '" + typeName + "'");
        }
    }

    /**
     * Null gives null. Otherwise the checks run in order: FMType instances pass through unchanged,
     * then String, Reader, numbers, booleans, files, URLs, colors, images, data sources, stream
     * infos, arrays, collections and dates. Some branches return directly and skip the final FINER
     * log, while others set result and fall through. Any object no branch handles, or whose image
     * conversion failed and was only logged, becomes text from String.valueOf.
     */
    public static FMType bestTypeForJavaObject(PluginContext context, Object in) {
        if (in == null) {
            return null;
        }
        FMType result = null;
        Class inClass = in.getClass();
        if (in instanceof FMType) {
            result = (FMType) in;
        }
        else if (String.class == inClass) {
            result = new FMText(context, (String) in);
        }
        else if (in instanceof Reader) {
            try {
                return new FMText(context, (Reader) in);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        else if (Number.class.isAssignableFrom(inClass)) {
            result = new FMNumber((Number) in);
        }
        else if (in instanceof Boolean) {
            // Booleans become numbers, so Boolean.TRUE gives FMNumber(1) and Boolean.FALSE gives
            // FMNumber(0).
            return ((Boolean) in).booleanValue() ? new FMNumber(1) : new FMNumber(0);
        }
        else if (in instanceof File) {
            try {
                result = FMBinary.fmBinaryForFile((File) in, context);
            }
            catch (IOException e) {
                log.log(Level.WARNING, "Unable to convert file {0} to FMBinary", e);
                throw new RuntimeException(e);
            }
        }
        else if (in instanceof URL) {
            try {
                result = FMBinary.fmBinaryForUrl((URL) in, context);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        else if (in instanceof Color) {
            Color color = (Color) in;
            // Colors are stored as a number with alpha stripped, for example opaque red 0xFFFF0000
            // becomes 0x00FF0000, which is 16711680.
            int unsigned = ColorConverter.convertToUnsignedInt(color);
            result = new FMNumber(unsigned);
        } else if (in instanceof BufferedImage) {
            try {
                return FMBinary.fmBinaryForImage((BufferedImage) in, null, context);
            }
            catch (IOException e) {
                log.log(Level.INFO, "Unable to convert "+in+" to image", e);
            }
        } else if (in instanceof RenderedImage) {
            // Other rendered images are encoded as JPEG in memory, starting with a 4096-byte
            // buffer that grows as needed. They are stored under the name image.jpg with no
            // content type.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            try {
                String format = "jpg";
                ImageIO.write((RenderedImage) in, format, baos);
                byte[] bytes = baos.toByteArray();
                result = FMBinary.fmBinaryForData(bytes, "image." + format, null, context);
            }
            catch (IOException e) {
                log.log(Level.INFO, "Unable to convert " + in + " to byte array", e);
            }
        } else if (in instanceof DataSource) {
            DataSource ds = (DataSource) in;
            try {
                // The whole stream is read into memory, and the data source's name and content
                // type travel with the bytes.
                return FMBinary.fmBinaryForData(IOUtils.inputStreamAsBytes(ds.getInputStream()),
                                                ds.getName(), ds.getContentType(), context);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }

        } else if (in instanceof InputStreamInfo) {
            InputStreamInfo info = (InputStreamInfo) in;
            try {
                return FMBinary.fmBinaryForData(IOUtils.inputStreamAsBytes(info.getStream()),
                                                info.getName(), info.getContentType(), context);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else if (in instanceof Object[]) {
            // Arrays become one text value with rows separated by carriage returns; see
            // arrayToString for nested arrays.
            String stringValue = arrayToString((Object[]) in);
            result = new FMText(context, stringValue);
        } else if (in instanceof Collection) {
            // Collection elements are joined with carriage returns, and a null element appears as
            // "null".
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection) in) {
                if (sb.length() != 0) {
                    sb.append('\r');
                }
                sb.append(o);
            }
            result = new FMText(context, sb.toString());
        } else if (in instanceof Date) {
            return new FMTimestamp((Date) in);
        } else if (in instanceof XMLGregorianCalendar) {
            XMLGregorianCalendar xmlGregCal = (XMLGregorianCalendar) in;
            // Converted through a GregorianCalendar to a Date instant, then wrapped like any other
            // Date.
            Date time = xmlGregCal.toGregorianCalendar().getTime();
            return new FMTimestamp(time);
        }
        // Reached when no branch set result, including image branches whose IOException was only
        // logged.
        if (result == null) {
            log.log(Level.FINE, "Unknown object type {0}, will use String.valueOf()", in.getClass().getName());
            result = new FMText(context, String.valueOf(in));
        }
        log.log(Level.FINER, "best type for {0} \"{1}\" is {2}", new Object[]{in.getClass().getName(), in, result});
        return result;
    }

    /**
     * Top-level elements are separated by carriage returns. An element that is itself an Object[]
     * is flattened one level with tabs between its items, so {"a", {"b", "c"}} gives a, CR, b,
     * TAB, c. Deeper arrays and primitive arrays are appended by their toString.
     */
    private static String arrayToString(Object[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            if (i != 0)
                sb.append('\r');
            Object eachValue = array[i];
            if (eachValue instanceof Object[]) {
                Object[] subArray = (Object[]) eachValue;
                for (int j = 0; j < subArray.length; j++) {
                    Object eachSubValue = subArray[j];
                    if (j != 0)
                        sb.append('\t');
                    sb.append(eachSubValue);
                }
            } else {
                sb.append(eachValue);
            }
        }
        return sb.toString();
    }

    public static final class PointConverter implements Converter<Point> {
        public boolean canConvertTo(Class<Point> aClass) {
            // Accepts Point and every type Point can be assigned to, such as Object. Registration
            // order decides which converter answers those broader requests.
            return aClass.isAssignableFrom(Point.class);
        }

        public Point convertData(FMData data, Class<Point> aClass, PluginContext theContext) {
            String stringData = data.getStringData(theContext);
            return getPoint(stringData);
        }

        /**
         * Null or empty text yields null. Otherwise the text is split on commas and must give two
         * parts, each trimmed and parsed, so " 3, 4" gives Point(3, 4). Another part count throws
         * IllegalArgumentException, and a non-integer part throws NumberFormatException.
         */
        public static Point getPoint(String stringData) {
            if (stringData == null || stringData.isEmpty()) {
                return null;
            } else {
                String[] coords = stringData.split(",");
                if (coords.length != 2)
                    throw new IllegalArgumentException("Expected xy coordinates of the form x,y");
                int x = Integer.parseInt(coords[0].trim());
                int y = Integer.parseInt(coords[1].trim());
                return new Point(x, y);
            }
        }
    }

    /**
     * This class converts strings into colors
     */
    public static final class ColorConverter implements Converter {
        public boolean canConvertTo(Class aClass) {
            return aClass == Color.class;
        }

        public Object convertData(FMData data, Class aClass,
                                  PluginContext context) {

            // Empty container data yields null before any parsing.
            if (data.isEmpty(context)) {
                return null;
            } else {
                return convertString(data.getStringData(context));
            }
        }

        /**
         * Picks a format by the first character. '#' means hex, a digit means Color.decode's
         * decimal, octal or 0x forms, and an rgb prefix means three numbers. Anything else is
         * looked up as a public static Color field, so "red" finds Color.RED.
         */
        public Color convertString(String stringSpec) {
            // Upper-cased once up front so the field lookup matches constants such as RED whatever
            // the input case.
            String upperStringData = stringSpec == null ? null : stringSpec.toUpperCase();
            if (stringSpec == null || stringSpec.length() == 0) {
                return null;
            } else if (stringSpec.charAt(0) == '#') {
                // The short form #RGB is expanded by doubling each digit, so #f0a becomes #ff00aa.
                if (stringSpec.length() == 4) {
                    stringSpec = "#" + stringSpec.charAt(1) + stringSpec.charAt(1) + stringSpec.charAt(2) + stringSpec.charAt(2) +
                                    stringSpec.charAt(3) + stringSpec.charAt(3);
                }
                try {
                    return Color.decode(stringSpec);
                }
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException(stringSpec + " is not a valid color format", e);
                }
            } else if (Character.isDigit(stringSpec.charAt(0))) {
                try {
                    return Color.decode(stringSpec);
                }
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException(stringSpec + " is not a valid color format", e);
                }
            } else if (stringSpec.toLowerCase().startsWith("rgb")) {
                // Splits on runs of non-digits, so "rgb(10, 20, 30)" gives ["", "10", "20", "30"].
                // Index 0 is the empty text before the first digit, which is why parts 1 to 3 are
                // read.
                String[] parts = stringSpec.split("[^0-9]+");
                return new Color(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                                 Integer.parseInt(parts[3]), 0);
            } else {
                // getFields returns only public fields, and a match also requires the field to be
                // static and of type Color.
                Field[] fields = Color.class.getFields();
                for (int i = 0; i < fields.length; i++) {
                    Field eachField = fields[i];
                    if (eachField.getType() == Color.class &&
                                    Modifier.isStatic(eachField.getModifiers()) &&
                                    eachField.getName().equals(upperStringData)) {
                        try {
                            return (Color) eachField.get(Color.class);
                        }
                        catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                throw new IllegalArgumentException("Unable to convert '" + stringSpec + "' to a Color");
            }
        }

        /**
         * Returns a color as an int with its most significant byte set to zero.  This strips the alpha channel.
         */
        public static int convertToUnsignedInt(Color color) {
            int rgb = color.getRGB();
            return rgb & 0x00FFFFFF;
        }
    }

    static class InetAddressConverter implements Converter {
        public boolean canConvertTo(Class aClass) {
            // Accepts InetAddress and its subclasses, but the returned object's actual class comes
            // from getByName, not from the requested class.
            return InetAddress.class.isAssignableFrom(aClass);
        }

        public Object convertData(FMData data, Class aClass, PluginContext context) {
            String stringData = data.getStringData(context);
            try {
                // A host name may trigger a DNS lookup here, while an IP literal is parsed without
                // one.
                return InetAddress.getByName(stringData);
            }
            catch (UnknownHostException e) {
                // Rethrown as IllegalArgumentException without the original cause.
                throw new IllegalArgumentException("Unknown/invalid host name or IP address: " + stringData);
            }
        }
    }

    static class ListConverter implements Converter {
        public boolean canConvertTo(Class aClass) {
            // The test runs the other way from the InetAddress one, so it accepts List and its
            // supertypes such as Collection and Object.
            return aClass.isAssignableFrom(List.class);
        }

        public Object convertData(FMData data, Class aClass, PluginContext context) {
            String stringData = data.getStringData(context);
            // Splits into lines on CRLF, LF or CR, so "a\rb\r\nc" gives [a, b, c]. Trailing empty
            // lines are dropped by split, and the returned list is fixed-size.
            return Arrays.asList(stringData.split("\\r?\\n|\\r"));
        }
    }


    /**
     * This class is instantiated for a type conversion if there is no
     * registered Converter for handling the specified class name.
     */
    public static class UnsupportedTypeConversionException extends FMException {
        public UnsupportedTypeConversionException(Class whichClass) {
            // The FMException carries error code -2 along with the class name.
            super((short) -2, "No conversion capability for class " + whichClass.getName());
        }
    }
}
