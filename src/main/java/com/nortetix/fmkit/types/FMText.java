/*
 * FMText represents a text value in one of two modes. Under the WebService environment it keeps
 * the string, plus any style ranges, in Java fields and uses the token -1. Otherwise the text
 * lives in the parent process under a token, and creating, appending, styling, reading and
 * measuring the text are each a callback that carries that token. Its converters turn an FMData
 * parameter into FMText, String, Reader or enum values. FMTextReader streams large texts by
 * calling readData chunk by chunk.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.io.CRLFConvertingReader;
import com.nortetix.io.IOUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class FMText extends FMType {
	private static final Logger log = Logger.getLogger(FMText.class.getName());
	
	public static final int Encoding_Native = 0;
	public static final int Encoding_UTF8 = 1;
	public static final int Encoding_ASCII_DOS = 2;
	public static final int Encoding_ASCII_Windows = 3;
	public static final int Encoding_ASCII_Mac = 4;
	public static final int Encoding_ISO_8859_1 = 5;
	public static final int Encoding_ShiftJIS_Mac = 6;
	public static final int Encoding_ShiftJIS_Win = 7;
	public static final int Encoding_Korean_Mac = 8;
	public static final int Encoding_Korean_Win = 9;
	public static final int Encoding_Korean_Johab = 10;
	public static final int Encoding_ChineseTrad_Mac = 11;
	public static final int Encoding_ChineseTrad_Win = 12;
	public static final int Encoding_ChineseSimp_Mac = 13;
	public static final int Encoding_ChineseSimp_Win = 14;
	public static final int Encoding_Cyrillic_Mac = 15;
	public static final int Encoding_Cyrillic_Win = 16;
	public static final int Encoding_ISO_8859_5 = 17;
	public static final int Encoding_CentralEurope_Mac = 18;
	public static final int Encoding_EasternEurope_Win = 20;
	public static final int Encoding_ISO_8859_2 = 21;
	public static final int Encoding_Turkish_Mac = 22;
	public static final int Encoding_Turkish_Win = 23;
	public static final int Encoding_ISO_8859_3 = 24;
	public static final int Encoding_ISO_8859_9 = 25;
	public static final int Encoding_Baltic_Win = 26;
	public static final int Encoding_ISO_8859_4 = 27;
	public static final int Encoding_Arabic_Mac = 28;
	public static final int Encoding_Arabic_Win = 29;
	public static final int Encoding_ISO_8859_6 = 30;
	public static final int Encoding_Greek_Mac = 31;
	public static final int Encoding_Greek_Win = 32;
	public static final int Encoding_ISO_8859_7 = 33;
	public static final int Encoding_Hebrew_Mac = 34;
	public static final int Encoding_Hebrew_Win = 35;
	public static final int Encoding_ISO_8859_8 = 36;
	public static final int Encoding_ISO_8859_15 = 37;

	public static final int Size_Invalid = 0xFFFFFFF;
	public static final int Size_End = -1;

	/**
	 * Set to -1 in WebService mode, where no parent-side text exists; otherwise it is the token
	 * used by every callback.
	 */
	private final long cToken;
	private String localValue; // Used if the environment is WebService
	/**
	 * Filled lazily by getAsString, or supplied by the token constructor, and reused on later
	 * calls.
	 */
	private FMData fmData; // Used to get the string value of this text object.
	
	/**
	 * Only filled in WebService mode through setStyle or appendText; in the other mode styles are
	 * stored by the parent.
	 */
	private List<StyleRange> styleRanges;
	
	public FMText(PluginContext context, String value) {
		this(context, value, false);
	}
	
	public FMText(PluginContext context, String value, boolean convertNewlines) {
		if (ENVIRONMENT == Environment.WebService) {
			localValue = value;
			cToken = -1;
		} else {
			// Line breaks are only converted in the parent-side mode; WebService text is stored
			// unchanged.
			if (convertNewlines) {
				value = PluginUtils.convertLineBreaksToFileMaker(value);
			}
			// Null and "" both produce a parent-side empty text rather than sending an empty
			// string.
			if (value == null || Objects.equals(value, "")) {
				cToken = _createEmptyText(context);
			} else {
				cToken = _createText(context, value);
			}
		}
		fmData = null;
	}
	
	public FMText(PluginContext context, Reader source) throws IOException {
		if (source == null) {
			throw new IllegalArgumentException("You cannot supply a null reader");
		}
		if (ENVIRONMENT == Environment.WebService) {
			localValue = IOUtils.readerAsString(source, new StringBuilder()).toString();
			cToken = -1L;
		} else {
			// Creates an empty parent-side text first, so that each chunk read can then be
			// appended to its token.
			cToken = _createEmptyText(context);
			log.fine("Started reading");
			char[] buffer = new char[8192];
			// The source is passed through the converter with "\r" as the line ending. The
			// overridden read appends every chunk it returns, so the loop below only needs to
			// drain the stream; closing this wrapper ends the chain when done.
			try (Reader reader = new BufferedReader(new CRLFConvertingReader(source, "\r")) {
				@Override
				public int read(@NotNull char[] cbuf, int off, int len) throws IOException {
					int read = super.read(cbuf, off, len);
					if (read != -1) {
						_appendChars(cToken, cbuf, read, context);
					}
					return read;
				}
			}) {
				while (reader.read(buffer) != -1) {
					// Just keep consuming the read input.
				}
			} finally {
				log.fine("Finished reading");
			}
		}
	}
	
	public FMText(long cToken, FMData fmData) {
		this.cToken = cToken;
		this.fmData = fmData;
	}
	
	public String toString() {
		return super.toString();
	}
	
	@Override
	public String getAsString(PluginContext context) {
		if (ENVIRONMENT == Environment.WebService) {
			return localValue;
		}
		if (fmData == null) {
			fmData = new FMData(context);
			writeToData(context, fmData);
		}
		return fmData.getStringData(context);
	}
	
	@Override
	public void writeToData(PluginContext context, FMData destination) {
		_writeToData(context, cToken, destination.getCToken());
	}
	
	private void _appendChars(long cToken, char[] chars, int length, PluginContext context) {
		if (ENVIRONMENT == Environment.WebService) {
			localValue += new String(chars, 0, length);
		} else {
			context.callback(
					CodeToParent.appendBytesToFmText,
					out -> {
						out.writeLong(cToken);
						out.writeUTF16String(new String(chars,0,length));
					}, null);
		}
	}
	
	/**
	 * Copies amount characters starting at sourceOffset in this text into chars beginning at
	 * destOffset.
	 */
	public void readData(char[] chars, int sourceOffset, int amount, int destOffset, PluginContext context) {
		_readData(cToken, chars, sourceOffset, amount, destOffset, context);
	}
	
	/**
	 * The reply is one UTF-16 string, and every character of it is copied into chars at
	 * destOffset, so the array must have room for it.
	 */
	private void _readData(long cToken, char[] chars, int sourceOffset, int amount, int destOffset, PluginContext context) {
		context.callback(
				CodeToParent.readBytesFromFmText,
				out -> {
					out.writeLong(cToken);
					out.writeInt(sourceOffset);
					out.writeInt(amount);
				}, in -> {
					String s = in.readUTF16String();
					s.getChars(0, s.length(), chars, destOffset);
					return null;
				});
	}

	// Natively supported conversions
	protected static void registerConverters() {
		addConverter(new FMTextConverter());
		addConverter(new FMText.StringConverter());
		addConverter(new ReaderConverter());
	}
	
	public boolean isStyled() {
		// True only in WebService mode after at least one style range has been recorded.
		return ENVIRONMENT == Environment.WebService && styleRanges != null;
	}
	
	public List<StyleRange> getStyleRanges() {
		return styleRanges;
	}
	
	public void setStyleRanges(List<StyleRange> styleRanges) {
		this.styleRanges = styleRanges;
	}
	
	/**
	 * Expects WebService mode with styleRanges set and in ascending, non-overlapping order inside
	 * localValue, since substring otherwise throws. Each range adds a "Plain" line with the text
	 * before it, a color|face|fontID|size line, then the styled text. For "Hello world" with one
	 * range at 6, length 5, the output is "Plain\nHello \n<style line>\nworld\nPlain\n".
	 */
	public String getAsStyledLines(PluginContext pluginContext) {
		StringBuilder sb = new StringBuilder();
		int currentIndex = 0;
		for (StyleRange range: styleRanges) {
			sb.append("Plain\n");
			sb.append(localValue.substring(currentIndex, currentIndex = (int) range.position)).append("\n");
			sb.append(range.style.getColor()).append("|").
				append(range.style.getFace(pluginContext)).append("|").
				append(range.style.getFontID(pluginContext)).append("|").
				append(range.style.getFontSize(pluginContext)).append("\n");
			sb.append(localValue.substring(currentIndex, currentIndex = (int) (range.position+range.length))).append("\n");
		}
		sb.append("Plain\n");
		sb.append(localValue.substring(currentIndex, localValue.length()));
		return sb.toString();
	}

	private static class FMTextConverter implements Converter {
		public boolean canConvertTo(Class targetClass) {
			return FMText.class == targetClass;
		}
	
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			return param.getFMText(context);
		}
	}

	public static class EnumConverter implements Converter {
		private final Class<?> enumClass;
		private int startingIndex;

		public EnumConverter(Class<?> enumClass) {
			this.enumClass = enumClass;
		}

		@Override
		public boolean canConvertTo(Class targetClass) {
			return enumClass == targetClass;
		}

		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			if (param == null || param.isEmpty(context)) {
				return null;
			}

			if (param.getNativeType(context) == 2) { // Numeric value: treated as an index into the enum constants
				// startingIndex shifts the parent's numbering onto ordinal positions: with
				// startingIndex 1, the value 3 picks constant [2] and 0 maps to null. An index
				// outside the constants array throws ArrayIndexOutOfBoundsException.
				int fmIndex = (int) param.getLongData(context);
				if (fmIndex == 0 && startingIndex > 0) {
					return null;
				}
				int javaIndex = fmIndex - startingIndex;

				return targetClass.getEnumConstants()[javaIndex];
			}
			String stringData = param.getStringData(context);
			if (stringData == null || stringData.length() == 0) {
				return null;
			}

			// Compares against each constant's toString, ignoring case, so "red" matches a
			// constant whose string form is RED.
			for (Object eachEnum: targetClass.getEnumConstants()) {
				if (String.valueOf(eachEnum).equalsIgnoreCase(stringData)) {
					return eachEnum;
				}
			}
			log.warning("No enumeration type matched the string value of '" + stringData + "'");
			return null;
		}

		public void setStartingIndex(int startingIndex) {
			log.info("setStartingIndex of " + this + " to " + startingIndex);
			this.startingIndex = startingIndex;
		}
	}

	private static class StringConverter implements Converter {
		public boolean canConvertTo(Class targetClass) {
			return String.class == targetClass;
		}
	
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			// Empty input gives null. Carriage returns become "\n" in both paths below.
			if (param == null || param.isEmpty(context)) {
				return null;
			}
	
			FMText fmText = param.getFMText(context);
			String stringData = null;
			// Texts above 100000 characters are streamed in 65536-character chunks through
			// FMTextReader into a buffer sized up front; shorter ones are fetched in one string.
			if (fmText != null && fmText.getTextLength(context) > 100000) {
				if (fmText.getTextLength(context) > Integer.MAX_VALUE) {
					throw new RuntimeException("Text is too large: " + fmText.getTextLength(context) + " chars");
				}
				try {
					FMTextReader reader = new FMTextReader(fmText, context);
					int read;
					int length = 65536;
					StringBuffer stringBuffer = new StringBuffer((int) fmText.getTextLength(context));
					char[] buffer = new char[length];
					while ((read = reader.read(buffer)) != -1) {
						for (int i = 0; i < read; i++) {
							if (buffer[i] == '\r') {
								buffer[i] = '\n';
							}
						}
						stringBuffer.append(buffer, 0, read);
					}
					stringData = stringBuffer.toString();
				} catch (IOException e) {
					// A read failure is logged and leaves stringData null, so the converter then
					// returns null.
					log.log(Level.SEVERE, "Could not read FMText into String", e);
				}
			} else {
				stringData = param.getStringData(context);
				stringData = stringData.replace('\r', '\n');
			}

			if (stringData == null || stringData.length() == 0) {
				return null;
			}
			return stringData;
		}
	}

	private static class ReaderConverter implements Converter {
		public boolean canConvertTo(Class targetClass) {
			return targetClass == Reader.class || targetClass == FMTextReader.class;
		}
	
		/**
		 * Returns a reader over the parameter's FMText, which serves both the Reader and the
		 * FMTextReader targets.
		 */
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			return new FMTextReader(param.getFMText(context), context);
		}
	}
	
	private long _createEmptyText(PluginContext context) {
		return context.callback(CodeToParent.createEmptyFmText, null, DataInputStream::readLong);
	}
	
	/**
	 * Sends the token, offset and length, then reads exactly length chars from the reply, two
	 * bytes each through readChar.
	 */
	public char[] readCharArray(long token, int offset, int length, PluginContext context) {
		return context.callback(
						CodeToParent.appendBytesToFmText,
						out -> {
							out.writeLong(token);
							out.writeInt(offset);
							out.writeInt(length);
						}, in -> {
							char[] result = new char[length];
							for (int i = 0; i < length; i++) {
								result[i] = in.readChar();
							}
							return result;
						});
	}

	private long _createText(PluginContext context, String initialContents) {
		return context.callback(
				CodeToParent.createFmText, out -> out.writeUTF16String(initialContents),
				DataInputStream::readLong
		);
	}

	/**
	 * Asks the parent to copy the text under textCToken into the data object under dataCToken.
	 */
	private void _writeToData(PluginContext context, long textCToken, long dataCToken) {
		context.callback(CodeToParent.writeFmTextToFmData, out -> {
					out.writeLong(textCToken);
					out.writeLong(dataCToken);
				}, null
		);
	}
	
	public int getTextLength(PluginContext context) {
		if (ENVIRONMENT == Environment.WebService) {
			return localValue.length();
		}
		return context.callback(CodeToParent.getTextLength, out -> out.writeLong(cToken), DataInputStream::readInt);
	}

	private void _appendText(long originalCToken, long appendCToken, PluginContext context) {
		context.callback(
				CodeToParent.appendText,
				out -> {
					out.writeLong(originalCToken);
					out.writeLong(appendCToken);
				},
				null);
	}
	
	/**
	 * Appends the provided fmText to this FMText object.
	 * 
	 * @param text			The text to append to this FMText.
	 * @param context	The plugin context.
	 */
	public void appendText(FMText text, PluginContext context) {
		// The offset is taken before concatenation so the appended text's ranges shift onto the
		// joined string: "abc" plus "de" styled at 0 for 2 gives a range at 3 for 2.
		if (ENVIRONMENT == Environment.WebService) {
			int offset = localValue.length();
			localValue += text.getAsString(context);
			if (text.isStyled()) {
				for (StyleRange eachRange: text.styleRanges) {
					setStyle(eachRange.style, eachRange.position + offset, eachRange.length, context);
				}
			}
		} else {
			_appendText(cToken, text.cToken, context);
		}
	}
	
	/**
	 * In WebService mode each call adds a range and creates the list on first use; otherwise the
	 * style's token is sent to the parent.
	 */
	public void setStyle(FMCharacterStyle style, long position, long length, PluginContext context) {
		if (ENVIRONMENT == Environment.WebService) {
			if (styleRanges == null) {
				styleRanges = new ArrayList<>();
			}
			styleRanges.add(new StyleRange(style, position, length));
		} else {
			_setStyle(cToken, style.cToken, position, length, context);
		}
	}
	
	private void _setStyle(long cToken, long styleToken, long position, long length, PluginContext context) {
		context.callback(
				CodeToParent.setCharStyle,
				out -> {
					out.writeLong(cToken);
					out.writeLong(styleToken);
					out.writeLong(position);
					out.writeLong(length);
				}, null);
	}

	/**
	 * Wraps the style token the parent reports for the character at position.
	 */
	public FMCharacterStyle getStyle(long position, PluginContext context) {
		return new FMCharacterStyle(_getStyle(cToken, position, context));
	}

	private long _getStyle(long cToken, long position, PluginContext context) {
		return context.callback(
				CodeToParent.getCharStyle,
				out -> {
					out.writeLong(cToken);
					out.writeLong(position);
				}, DataInputStream::readLong);
	}

	public FMData getFmData() {
		return fmData;
	}

	public FMCharacterStyle getDefaultStyle(PluginContext context) {
		return new FMCharacterStyle(_getDefaultStyle(cToken, context));
	}

	private long _getDefaultStyle(long token, PluginContext context) {
		return context.callback(
				CodeToParent.getDefaultCharStyle, out -> out.writeLong(token), DataInputStream::readLong);
	}

	/**
	 * An immutable record of a style applied to length characters starting at position in
	 * localValue.
	 */
	private static final class StyleRange {
		private final FMCharacterStyle style;
		private final long position;
		private final long length;
		
		StyleRange(FMCharacterStyle style, long position, long length) {
			this.style = style;
			this.position = position;
			this.length = length;
		}
	}
}
