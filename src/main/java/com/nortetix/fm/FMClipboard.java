package com.nortetix.fm;

import com.nortetix.Platform;
import com.nortetix.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Use the FMClipboard to copy and paste things from/to the FileMaker clipboard, such as layouts, script steps,
 * and so forth.
 */
public class FMClipboard {

	private static final Logger log = Logger.getLogger(FMClipboard.class.getName());

	private static final Object threadLock = new Object();
	private static boolean didLoadJniLib;
	private final int majorVersion;
	private static final boolean is64bit = "64".equals(System.getProperty("sun.arch.data.model"));
	private EnumMap<ClipboardType, String> clipboardFormatMap;

	/**
	 * Constructs a FMClipboard instance that can be used to read and write to the FileMaker clipboard.
	 *
	 * @param majorVersion The major version of FileMaker you are working with. On macOS, versions below 12 use the
	 *                     older layout clipboard format; on Windows the value is passed to the native library to
	 *                     look up the clipboard formats.
	 * @throws IOException In the event that the clipboard native library could not be loaded.
	 */
	public FMClipboard(int majorVersion) throws IOException {
		loadJniLib();
		this.majorVersion = majorVersion;
	}

	private static void loadJniLib() throws IOException {
		synchronized (threadLock) {
			if (didLoadJniLib == false) {
				File destFile;
				for (int n = 0; ;n++) {
					String filename = "clipfunctions";
					if (n > 0) {
						filename += String.valueOf(n);
					}
					if (Platform.current == Platform.mac) {
						destFile = new File(System.getProperty("java.io.tmpdir"), filename + ".jnilib");
					} else {
						destFile = new File(System.getProperty("java.io.tmpdir"),
								filename + (is64bit ? "_64" : "") + ".dll");
					}
					if (destFile.exists() == false || destFile.delete() == true) {
						break;
					}
				}
				try {
					InputStream stream;
					if (Platform.current == Platform.mac) {
						stream = FMClipboard.class.getResourceAsStream("clipfunctions.jnilib");
					} else {
						stream = FMClipboard.class.getResourceAsStream(is64bit ? "clipfunctions_64.dll" : "clipfunctions.dll");
					}
					if (stream == null) {
						throw new IllegalStateException("clipfunctions native library could not be loaded; it is missing from the jar");
					} else {
						FileOutputStream out = new FileOutputStream(destFile);
						try {
							IOUtils.writeInputToOutput(stream, out, 8192);
						} finally {
							stream.close();
							out.close();
						}
					}
					System.load(destFile.getAbsolutePath());
				} catch (IOException e) {
					IOException ioe = new IOException("Could not load clipboard native library: " + e.toString());
					ioe.initCause(e);
					throw ioe;
				}
				didLoadJniLib = true;
			}
		}
	}

	/**
	 * Gets a list of the clipboard formats that exist on the current clipboard. The values in this array will be
	 * used in other functions; for example, values can be passed to getClipboardData() by passing one of the values
	 * returned here in the methods parameter list. On Windows, the values returned will be integers represented as
	 * strings (e.g. "1155"). On macOS, the value will be strings in namespace format such as "dyn.agk8zuxnxkq".
	 *
	 * @return An array of Strings of clipboard format IDs.
	 */
	public String[] getClipboardFormats() {
		String[] result;
		if (Platform.current == Platform.mac) {
			result = (String[]) (Object[]) _getClipboardFormatsMac();
		} else {
			int[] formats = _getClipboardFormatsWin();
			result = new String[formats.length];
			for (int i = 0; i < formats.length; i++) {
				result[i] = String.valueOf(formats[i]);
			}
		}
		return result;
	}

	/**
	 * The clipboard may contain a number of formats depending on how the clipboard contents were copied.
	 * This convenience method will examine the clipboard, looking for FileMaker XML clipboard formats, and
	 * thus return a single value that is most relevant to us for subsequent FMClipboard operations. The code
	 * will look for clipboard formats in the following order ("layout", "script", "scriptStep", "field", "table",
	 * "customFunction", "plainText").
	 *
	 * @return The best clipboard format string for the current clipboard contents, where the format is one of
	 *         the formats returned from the getClipboardFormats() method.
	 * @see #getClipboardFormats()
	 */
	public String getBestFileMakerClipboardFormat() {
		HashSet<String> availableFormats = new HashSet<String>(Arrays.asList(getClipboardFormats()));
		for (String fmFormat : getClipboardFormatMap().values()) {
			if (availableFormats.contains(fmFormat)) {
				return fmFormat;
			}
		}
		throw new IllegalStateException("The clipboard does not contain data in any recognizable format");
	}

	private EnumMap<ClipboardType, String> getClipboardFormatMap() {
		if (clipboardFormatMap == null) {
			clipboardFormatMap = new EnumMap<ClipboardType, String>(ClipboardType.class);
			if (Platform.current == Platform.mac) {
				clipboardFormatMap.put(ClipboardType.table, "dyn.agk8zuxnykk");
				clipboardFormatMap.put(ClipboardType.field, "dyn.agk8zuxngku");
				if (majorVersion < 12) {
					clipboardFormatMap.put(ClipboardType.layout, "dyn.agk8zuxnqm6");
				} else {
					clipboardFormatMap.put(ClipboardType.layout, "dyn.ah62d4rv4gk8zuxnqgk");
				}
				clipboardFormatMap.put(ClipboardType.script, "dyn.agk8zuxnxkq");
				clipboardFormatMap.put(ClipboardType.scriptStep, "dyn.agk8zuxnxnq");
				clipboardFormatMap.put(ClipboardType.customFunction, "dyn.agk8zuxngm2");
				clipboardFormatMap.put(ClipboardType.plainText, "com.apple.traditional-mac-plain-text");
			} else {
				int[] intFormats = _getAllClipboardFormatsWin(majorVersion);
				int n = -1;
				clipboardFormatMap.put(ClipboardType.script, String.valueOf(intFormats[++n]));
				clipboardFormatMap.put(ClipboardType.scriptStep, String.valueOf(intFormats[++n]));
				clipboardFormatMap.put(ClipboardType.field, String.valueOf(intFormats[++n]));
				clipboardFormatMap.put(ClipboardType.table, String.valueOf(intFormats[++n]));
				clipboardFormatMap.put(ClipboardType.layout, String.valueOf(intFormats[++n]));
				clipboardFormatMap.put(ClipboardType.plainText, "1");
			}
		}
		return clipboardFormatMap;
	}

	/**
	 * Retrieves the data associated with a given clipboard format from the clipboard.
	 *
	 * @param whichFormat This value should be one of the formats returned from the getClipboardFormats() method
	 * @param isFileMaker True if the data is in a FileMaker format, whose 4-byte length prefix is stripped on Windows.
	 * @return Returns a byte array containing values that can be safely set to setClipboardData().
	 * @see #setClipboardData(String, byte[], boolean, boolean)
	 */
	public byte[] getClipboardData(String whichFormat, boolean isFileMaker) {
		byte[] result;
		if (Platform.current == Platform.mac) {
			result = _getClipboardDataMac(whichFormat);
		} else {
			// windows returns the blob in an encoded format
			// FM clipboard formats are prefixed witha 4-byte value indicating the length of the data blob
			// plainText format has no prefix and the entire blob is the content
			byte[] tmpResult = _getClipboardData(Integer.valueOf(whichFormat));
			if (isFileMaker && tmpResult.length > 4 && !"1".equals(whichFormat)) {
				result = new byte[tmpResult.length - 4];
				System.arraycopy(tmpResult, 4, result, 0, result.length);
			} else {
				result = tmpResult;
			}
		}
		return result;
	}

	private static class StopParseException extends SAXException {
		private ClipboardType type;

		private StopParseException(ClipboardType type) {
			super("Stopped parsing");
			this.type = type;
		}

		public ClipboardType getType() {
			return type;
		}
	}

	public ClipboardType getClipboardType(String xmlData) throws InvalidClipboardException {
		try {
			SAXParser parser = ClipboardType.newParser();
			DefaultHandler handler = new DefaultHandler() {

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					if ("Layout".equals(qName)) {
						throw new StopParseException(ClipboardType.layout);
					}
					else if ("Field".equals(qName)) {
						throw new StopParseException(ClipboardType.field);
					}
					else if ("Script".equals(qName)) {
						throw new StopParseException(ClipboardType.script);
					} else if ("Step".equals(qName)) {
						throw new StopParseException(ClipboardType.scriptStep);
					} else if ("BaseTable".equals(qName)) {
						throw new StopParseException(ClipboardType.table);
					} else if ("CustomFunction".equals(qName)) {
						throw new StopParseException(ClipboardType.customFunction);
					}
				}
			};
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
			parser.parse(bais, handler);
			throw new InvalidClipboardException("The provided XML data contains valid XML, but it is not a recognized FileMaker type");
		} catch (StopParseException e) {
			return e.getType();
		} catch (SAXException e) {
			log.warning("The clipboard does not contain valid XML");
			return ClipboardType.plainText;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public String getClipboardFormatString(ClipboardType whichType) {
		return getClipboardFormatMap().get(whichType);
	}

	/**
	 * Sets the FileMaker Clipboard to the given data.
	 *
	 * @param whichFormat   The format to set; this string must not be null or empty.
	 * @param data          Generally the data returned from getClipboardData().
	 * @param isFileMaker   True if the data is in a FileMaker format; on Windows a 4-byte length prefix is then
	 *                      added before the data is put on the clipboard. False if the data should be set as is.
	 * @param clearExisting True to clear the existing clipboard contents before setting the data.
	 */
	public void setClipboardData(String whichFormat, byte[] data, boolean isFileMaker, boolean clearExisting) {
		if (Platform.current == Platform.mac) {
			_setClipboardDataMac(whichFormat, data);
		} else {
			if (isFileMaker && !"1".equals(whichFormat)) {
				// we need to add a 4-byte length prefix
				byte[] newData = new byte[data.length + 4];
				byte b1 = (byte) (data.length), b2 = (byte) (data.length >> 8), b3 = (byte) (data.length >> 16), b4 = (byte) (data.length >> 24);
				System.arraycopy(new byte[]{b1, b2, b3, b4}, 0, newData, 0, 4);
				System.arraycopy(data, 0, newData, 4, data.length);
				data = newData;
			}
			_setClipboardData(Integer.valueOf(whichFormat), data, clearExisting);
			if (clearExisting && Platform.current == Platform.windows && !"2".equals(whichFormat)) {
				// ensure clipboard isn't empty (& FM clipboard is cleared)
				setClipboardData("2", new byte[0], false, false);
			}
		}
	}

	private static native int[] _getAllClipboardFormatsWin(int fmMajorVersion);

	private static native int[] _getClipboardFormatsWin();

	private static native Object[] _getClipboardFormatsMac();

	private static native byte[] _getClipboardData(int format);

	private static native byte[] _getClipboardDataMac(String format);

	private static native void _setClipboardDataMac(String format, byte[] data);

	private static native void _setClipboardData(int format, byte[] data, boolean clearExisting);
}
