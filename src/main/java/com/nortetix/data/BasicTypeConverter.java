package com.nortetix.data;

import com.nortetix.format.FlexibleDateFormat;
import com.nortetix.shared.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicTypeConverter {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final Logger log = Logger.getLogger(BasicTypeConverter.class.getName());

	/**
	 * Converts the input value to the native Java class type represented by toClass. The condition of accepting null
	 * values in the result is indicated by {@code nullable}: {@code false} causes it not to return {@code null}, while
	 * {@code true} allows it to return {@code null}.
	 *
	 * If the type cannot be converted to a valid native type representation, it will throw an
	 * {@code IllegalArgumentException}.
	 *
	 * @param value The input value to be converted to the native Java type supported by this method represented by {@code toClass}.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 * @param toClass The conversion target.
	 * @param <T> The type being converted to.
	 *
	 * @return A representation of {@code value} in the native Java class type represented by {@code toClass}.
	 */
	@Contract("_,false,_ -> !null")
	public static <T> T convertObjectToClass(Object value, boolean nullable, Class<T> toClass) {
		if (toClass == String.class)
			return (T)convertObjectToString(value, nullable);
		else if (toClass == Integer.class || toClass == int.class)
			return (T)convertObjectToInteger(value, nullable);
		else if (toClass == Float.class || toClass == float.class)
			return (T)convertObjectToFloat(value, nullable);
		else if (toClass == Long.class || toClass == long.class)
			return (T)convertObjectToLong(value, nullable);
		else if (toClass == Double.class || toClass == double.class)
			return (T)convertObjectToDouble(value, nullable);
		else if (toClass == Number.class)
			if (!(value instanceof byte[])) {
				return (T)convertObjectToNumber(value, nullable);
			} else {
				return (T)convertByteArrayToNumber((byte[])value);
			}
		else if (toClass == BigDecimal.class)
			return (T)convertObjectToBigDecimal(value, nullable);
		else if (toClass == Boolean.class || toClass == boolean.class)
			return (T)convertObjectToBoolean(value, nullable);
		else if (toClass == Byte.class || toClass == byte.class)
			return (T)convertObjectToByte(value, nullable);
		else if (toClass == Short.class)
			return (T)convertObjectToShort(value, nullable);
		else if (toClass == Time.class)
			return (T)convertObjectToTime(value, nullable);
		else if (toClass == LocalTime.class) {
			Time sqlTime = convertObjectToTime(value, nullable);
			return sqlTime == null ? null : (T)sqlTime.toLocalTime();
		}
		else if (toClass == Date.class)
			return (T)convertObjectToDate(value, nullable);
		else if (toClass == LocalDate.class) {
			Date sqlDate = convertObjectToDate(value, nullable);
			return sqlDate == null ? null : (T)sqlDate.toLocalDate();
		} else if (toClass == Reader.class)
			return (T)convertObjectToCharacterStream(value, nullable);
		else if (toClass == Timestamp.class)
			return (T)convertObjectToTimestamp(value, nullable);
		else if (toClass == LocalDateTime.class) {
			Timestamp timestampValue = convertObjectToTimestamp(value, nullable);
			return timestampValue == null ? null : (T)timestampValue.toLocalDateTime();
		} else if (toClass == XMLGregorianCalendar.class)
			return (T)convertObjectToXMLGregorianCalendar(value, nullable);
		else if (toClass == InputStream.class)
			return (T)convertObjectToBinaryStream(value, nullable);
		else {
			throw new IllegalArgumentException("There is no converter that supports the target class " + toClass.toString());
		}
	}

	/**
	 * Convert the input value to a String using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, empty string.</li>
	 *     <li>If it is a {@code String}, returns the input.</li>
	 *     <li>If it is a {@code Clob}, the function returns the contents of the CLOB as a string.</li>
	 *     <li>If it is a {@code Time}, returns its {@code toString()} value.</li>
	 *     <li>If it is a {@code java.sql.Date}, returns a string representation of it in UTC using the format
	 *     "yyyy-MM-dd".</li>
	 *     <li>If it is any other {@code java.util.Date}, returns a string representation of it using the format
	 *     "yyyy-MM-dd HH:mm:ss".</li>
	 *     <li>If it is an {@code Integer}, returns it formatted without grouping or decimals.</li>
	 *     <li>If it is a byte array, it is converted to a number; 0 returns "false", 1 returns "true", and any other
	 *     value returns the number as a string, because byte arrays are often used to represent boolean values.</li>
	 *     <li>For everything else, returns {@code String.valueOf(input)}.</li>
	 * </ul>
	 *
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A string representing {@code input}.
	 */
	public static String convertObjectToString(Object input, boolean nullable) {
		if (input == null) {
			if (nullable)
				return null;
			else
				return "";
		} else if (input instanceof String) {
			return (String)input;
		} else if (input instanceof Clob) {
			Clob clob = (Clob)input;
			try {
				int length = (int)clob.length();
				return clob.getSubString(1, length);
			} catch (Exception e) {
				log.log(Level.SEVERE, "Could not get contents of CLOB " + input);
				return String.valueOf(input);
			}
		} else if (input instanceof Time) {
			return String.valueOf(input);
		} else if (input instanceof Date) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			df.setTimeZone(UTC);
			return df.format(input);
		} else if (input instanceof java.util.Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(input);
		} else if (input instanceof Integer) {
			return new DecimalFormat("#").format(input);
		} else if (input instanceof byte[]) {
			Number number = convertByteArrayToNumber((byte[])input);
			if (number.intValue() == 0)
				return "false";
			else if (number.intValue() == 1)
				return "true";
			else
				return String.valueOf(number);
		} else {
			return String.valueOf(input);
		}
	}

	/**
	 * Convert the input value to an Integer using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, {@code 0}.</li>
	 *     <li>If it is already an Integer, it returns the input.</li>
	 *     <li>If the input is another Number, it calls {@code Number.intValue()} to retrieve it.</li>
	 *     <li>If the input is a String, it is trimmed and a leading '+' is removed. An empty string returns null if
	 *     {@code nullable} is true and otherwise throws an {@code IllegalArgumentException}. The string is then parsed
	 *     with {@code Integer.valueOf()}, and if that fails, with the default locale's {@code NumberFormat}. If both
	 *     fail, 1 is returned for "true" and 0 for anything else.</li>
	 *     <li>If the input is a boolean, an Integer representation of {@code input} will be returned.</li>
	 * </ul>
	 *
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return An Integer representation of {@code input}.
	 */
	public static Integer convertObjectToInteger(Object input, boolean nullable) {
		if (input == null)
			return nullable ? null : 0;
		else if (input instanceof Integer)
			return (Integer)input;
		else if (input instanceof Number)
			return ((Number)input).intValue();
		else if (input instanceof Boolean)
			return (Boolean)input ? 1 : 0;
		else if (input instanceof String) {
			String trimmedInput = formatStringAsNumeric((String) input, nullable);

			if (StringUtils.isEmpty(trimmedInput)) {
				if (nullable)
					return null;
				else
					throw new IllegalArgumentException("Received an empty string as input to convert to a integer, but nullable is false");
			}

			try {
				return Integer.valueOf(trimmedInput);
			} catch (NumberFormatException e) {
				try {
					return NumberFormat.getNumberInstance().parse(trimmedInput).intValue();
				} catch (ParseException e1) {
					boolean aBoolean = Boolean.parseBoolean(trimmedInput);

					return aBoolean ? 1 : 0;
				}
			}
		} else {
			throw new IllegalArgumentException("Could not convert " + input + " to an integer.");
		}
	}

	/**
	 * Convert the input value to a Float using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, {@code 0}.</li>
	 *     <li>If it is already an Float, it returns the input.</li>
	 *     <li>If the input is another Number, it calls {@code Number.floatValue()} to retrieve it.</li>
	 *     <li>If the input is a String, it is trimmed and a leading '+' is removed. An empty string returns null if
	 *     {@code nullable} is true and otherwise throws an {@code IllegalArgumentException}. The string is then parsed
	 *     with {@code Float.valueOf()}, and if that fails, with the default locale's {@code NumberFormat}. If both
	 *     fail, 1 is returned for "true" and 0 for anything else.</li>
	 *     <li>If the input is a boolean, an Float representation of {@code input} will be returned.</li>
	 * </ul>
	 *
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return a Float representation of {@code input}.
	 */
	public static Float convertObjectToFloat(Object input, boolean nullable) {
		if (input == null)
			return nullable ? null : 0f;
		else if (input instanceof Float)
			return (Float)input;
		else if (input instanceof Number)
			return ((Number)input).floatValue();
		else if (input instanceof Boolean)
			return (Boolean)input ? 1f : 0f;
		else if (input instanceof String) {
			String trimmedInput = formatStringAsNumeric((String) input, nullable);

			if (StringUtils.isEmpty(trimmedInput)) {
				if (nullable)
					return null;
				else
					throw new IllegalArgumentException("Received an empty string as input to convert to a float, but nullable is false");
			}

			try {
				return Float.valueOf(trimmedInput);
			} catch (NumberFormatException e) {
				try {
					return NumberFormat.getNumberInstance().parse(trimmedInput).floatValue();
				} catch (ParseException e1) {
					boolean aBoolean = Boolean.parseBoolean(trimmedInput);

					return aBoolean ? 1f : 0f;
				}
			}
		} else {
			throw new IllegalArgumentException("Could not convert " + input + " to a float.");
		}
	}

	/**
	 * Convert the input value to a Long using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, {@code 0}.</li>
	 *     <li>If it is already an Long, it returns the input.</li>
	 *     <li>If the input is another Number, it calls {@code Number.longValue()} to retrieve it.</li>
	 *     <li>If the input is a String, it is trimmed and a leading '+' is removed. An empty string returns null if
	 *     {@code nullable} is true and otherwise throws an {@code IllegalArgumentException}. The string is then parsed
	 *     with {@code Long.valueOf()}, and if that fails, with the default locale's {@code NumberFormat}. If both
	 *     fail, 1 is returned for "true" and 0 for anything else.</li>
	 *     <li>If the input is a boolean, a Long representation of {@code input} will be returned.</li>
	 *     <li>If the input is a {@code java.util.Date} value, the time as milliseconds is returned.</li>
	 * </ul>
	 *
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return a Long representation of {@code input}.
	 */
	public static Long convertObjectToLong(Object input, boolean nullable) {
		if (input == null)
			return nullable ? null : 0L;
		else if (input instanceof Long)
			return (Long)input;
		else if (input instanceof Number)
			return ((Number)input).longValue();
		else if (input instanceof Boolean)
			return (Boolean)input ? 1L : 0L;
		else if (input instanceof String) {
			String trimmedInput = formatStringAsNumeric((String) input, nullable);

			if (StringUtils.isEmpty(trimmedInput)) {
				if (nullable)
					return null;
				else
					throw new IllegalArgumentException("Received an empty string as input to convert to a long, but nullable is false");
			}

			try {
				return Long.valueOf(trimmedInput);
			} catch (NumberFormatException e) {
				try {
					return NumberFormat.getNumberInstance().parse(trimmedInput).longValue();
				} catch (ParseException e1) {
					boolean aBoolean = Boolean.parseBoolean(trimmedInput);

					return aBoolean ? 1L : 0L;
				}
			}
		} else if (input instanceof java.util.Date) {
			return ((java.util.Date)input).getTime();
		} else {
			throw new IllegalArgumentException("Could not convert " + input + " to a long.");
		}
	}

	/**
	 * Convert the input value to a Double using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, {@code 0}.</li>
	 *     <li>If it is already a Double, it returns the input.</li>
	 *     <li>If the input is another Number, it calls {@code Number.doubleValue()} to retrieve it.</li>
	 *     <li>If the input is a String, it is trimmed and a leading '+' is removed. An empty string returns null if
	 *     {@code nullable} is true and otherwise throws an {@code IllegalArgumentException}. The string is then parsed
	 *     with {@code Double.valueOf()}, and if that fails, with the default locale's {@code NumberFormat}. If both
	 *     fail, 1 is returned for "true" and 0 for anything else.</li>
	 *     <li>If the input is a boolean, a Double representation of {@code input} will be returned.</li>
	 *     <li>If the input is a {@code java.util.Date} value, the time as milliseconds is returned.</li>
	 * </ul>
	 *
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A Double representation of {@code input}.
	 */
	public static Double convertObjectToDouble(Object input, boolean nullable) {
		if (input == null)
			return nullable ? null : 0.0D;
		else if (input instanceof Double)
			return (Double)input;
		else if (input instanceof Number)
			return ((Number)input).doubleValue();
		else if (input instanceof Boolean)
			return (Boolean)input ? 1D : 0D;
		else if (input instanceof String) {
			String trimmedInput = formatStringAsNumeric((String) input, nullable);

			if (StringUtils.isEmpty(trimmedInput)) {
				if (nullable)
					return null;
				else
					throw new IllegalArgumentException("Received an empty string as input to convert to a double, but nullable is false");
			}

			try {
				return Double.valueOf(trimmedInput);
			} catch (NumberFormatException e) {
				try {
					return NumberFormat.getNumberInstance().parse(trimmedInput).doubleValue();
				} catch (ParseException e1) {
					boolean aBoolean = Boolean.parseBoolean(trimmedInput);

					return aBoolean ? 1D : 0D;
				}
			}
		} else if (input instanceof java.util.Date) {
			return (double)((java.util.Date)input).getTime();
		} else {
			throw new IllegalArgumentException("Could not convert " + input + " to a double.");
		}
	}

	/**
	 * Convert the input value to a Number using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, {@code 0}.</li>
	 *     <li>If it is already a Number, it returns the input.</li>
	 *     <li>If the input is a String, it calls {@link #convertObjectToBigDecimal(Object, boolean)} to
	 *     attempt to represent the string as a number, and returns that.</li>
	 *     <li>If the input is a boolean, an Integer representation of {@code input} will be returned.</li>
	 *     <li>If the input is a byte[], the number is created as follows: next smallest of Byte, Short,
	 *     Integer (Int.), Long, or BigInteger.</li>
	 * </ul>
	 *
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A Number representation of {@code input}.
	 */
	public static Number convertObjectToNumber(Object input, boolean nullable) {
		if (input == null)
			return nullable ? null : 0;
		else if (input instanceof Number)
			return (Number)input;
		else if (input instanceof String)
			return convertObjectToBigDecimal(input, nullable);
		else if (input instanceof Boolean)
			return (Boolean)input ? 1 : 0;
		else if (input instanceof byte[]) {
			return convertByteArrayToNumber((byte[])input);
		} else {
			throw new IllegalArgumentException("Could not convert " + input + " to a Number.");
		}
	}

	@NotNull
	private static Number convertByteArrayToNumber(byte[] input) {
		if (input.length == 1)
			return input[0];

		ByteBuffer byteBuffer = ByteBuffer.wrap(input);

		if (input.length == 2) {
			return byteBuffer.getShort();
		} else if (input.length <= 4) {
			return padToLength(input, 4).getInt();
		} else if (input.length <= 8) {
			return padToLength(input, 8).getLong();
		} else {
			return new BigInteger(input);
		}
	}

	/** Wraps the bytes in a big-endian buffer of the given length, with leading zero bytes filling the rest. */
	private static ByteBuffer padToLength(byte[] input, int length) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.position(length - input.length);
		buffer.put(input);
		buffer.flip();
		return buffer;
	}

	/**
	 * Convert the input value to a BigDecimal using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, {@code 0}.</li>
	 *     <li>If it is already a BigDecimal, it returns the input.</li>
	 *     <li>If the input is a boolean, 1 or 0 is returned.</li>
	 *     <li>If the input is a String, "true" or "yes" return 1 and "false" or "no" return 0, ignoring case. Otherwise
	 *     the string is trimmed and a leading '+' is removed. An empty string returns null if {@code nullable} is true
	 *     and otherwise throws an {@code IllegalArgumentException}. The string is then parsed with the
	 *     {@code BigDecimal} constructor, and if that fails, with the default locale's {@code NumberFormat}. If both
	 *     fail, an {@code IllegalArgumentException} is thrown.</li>
	 *     <li>If the input is a Double or a Long, {@code BigDecimal.valueOf()} is used with its value. Any other
	 *     Number is converted using its double value.</li>
	 * </ul>
	 *
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A BigDecimal representation of {@code input}.
	 */
	public static BigDecimal convertObjectToBigDecimal(Object input, boolean nullable) {
		if (input == null)
			return nullable ? null : BigDecimal.ZERO;
		else if (input instanceof BigDecimal)
			return (BigDecimal)input;
		else if (input instanceof Boolean)
			return (Boolean)input ? BigDecimal.ONE : BigDecimal.ZERO;
		else if (input instanceof String) {
			String trimmedInput = ((String) input).trim();
			if ("true".equalsIgnoreCase(trimmedInput) || "yes".equalsIgnoreCase(trimmedInput))
				return BigDecimal.ONE;
			else if ("false".equalsIgnoreCase(trimmedInput) || "no".equalsIgnoreCase(trimmedInput))
				return BigDecimal.ZERO;

			trimmedInput = formatStringAsNumeric((String)input, nullable);
			if (trimmedInput == null) {
				return nullable ? null : BigDecimal.ZERO;
			}

			try {
				return new BigDecimal(trimmedInput);
			} catch (NumberFormatException e) {
				NumberFormat numberFormat = NumberFormat.getNumberInstance();

				try {
					Number number = numberFormat.parse(trimmedInput);
					return new BigDecimal(number.toString());
				} catch (ParseException e1) {
					throw new IllegalArgumentException("Could not convert " + input + " to a BigDecimal.");
				}
			}
		} else if (input instanceof Double) {
			return BigDecimal.valueOf(((Double)input).doubleValue());
		} else if (input instanceof Long) {
			return BigDecimal.valueOf(((Long)input).longValue());
		} else if (input instanceof Number) {
			return BigDecimal.valueOf(((Number)input).doubleValue());
		} else {
			throw new IllegalArgumentException("Could not convert " + input + " to a BigDecimal.");
		}
	}

	@Nullable
	private static String formatStringAsNumeric(String input, boolean nullable) {
		String trimmedInput = input.trim();

		if (trimmedInput.length() == 0) {
			if (nullable)
				return null;
			else
				throw new IllegalArgumentException("Received an empty string as input to convert to a BigDecimal, but nullable is false");
		}

		if (trimmedInput.startsWith("+")) {
			trimmedInput = trimmedInput.substring(1).trim();
		}

		return trimmedInput;
	}

	/**
	 * Convert the input value to a Boolean using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, false.</li>
	 *     <li>If it is already a Boolean, it returns the input.</li>
	 *     <li>If the input is a Number, it returns {@code Number.intValue() != 0}.</li>
	 *     <li>If the input is a String, it is trimmed; an empty string returns null if {@code nullable} is true and
	 *     otherwise throws an {@code IllegalArgumentException}. "yes" and "no" are treated as "true" and "false", and
	 *     {@code Boolean.valueOf(string)} is used to convert it.</li>
	 * </ul>
	 *
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A Boolean representation of {@code input}.
	 */
	public static Boolean convertObjectToBoolean(Object input, boolean nullable) {
		if (input == null)
			return nullable ? null : false;
		else if (input instanceof Boolean)
			return (Boolean)input;
		else if (input instanceof Number) {
			return ((Number)input).intValue() != 0;
		} else if (input instanceof String) {
			String trimmedString = ((String)input).trim();
			if (trimmedString.length() == 0)
				if (nullable)
					return null;
				else
					throw new IllegalArgumentException("Received an empty string as input to convert to a boolean, but nullable is false");

			if ("yes".equalsIgnoreCase(trimmedString)) {
				trimmedString = "true";
			} else if ("no".equalsIgnoreCase(trimmedString)) {
				trimmedString = "false";
			}

			return Boolean.valueOf(trimmedString);
		} else {
			throw new IllegalArgumentException("Could not convert " + input + " to a boolean.");
		}
	}

	/**
	 * Convert the input value to a Byte using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, {@code 0}.</li>
	 *     <li>If it is already a Byte, it returns the input.</li>
	 *     <li>If the input is another Number, it calls {@code Number.byteValue()} to retrieve it.</li>
	 *     <li>If the input is a String, it attempts to interpret the string as a number, and uses that to
	 *     parse the value into a byte.</li>
	 * </ul>
	 *
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A Byte representation of {@code input}.
	 */
	public static Byte convertObjectToByte(Object input, boolean nullable) {
		if (input == null)
			return nullable ? null : (byte)0;
		else if (input instanceof Byte)
			return (Byte)input;
		else if (input instanceof Number) {
			return ((Number)input).byteValue();
		} else if (input instanceof String) {
			String trimmedString = ((String)input).trim();
			if (trimmedString.length() == 0)
				if (nullable)
					return null;
				else
					throw new IllegalArgumentException("Received an empty string as input to convert to a byte, but nullable is false");

			return convertObjectToNumber(trimmedString, nullable).byteValue();
		} else {
			throw new IllegalArgumentException("Could not convert " + input + " to a byte.");
		}
	}

	/**
	 * Convert the input value to a Short using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, {@code 0}.</li>
	 *     <li>If it is already a Short, it returns the input.</li>
	 *     <li>If the input is another Number, it calls {@code Number.shortValue()} to retrieve it.</li>
	 *     <li>If the input is a String, it is trimmed and a leading '+' is removed. An empty string returns null if
	 *     {@code nullable} is true and otherwise throws an {@code IllegalArgumentException}. The string is then parsed
	 *     with {@code Short.valueOf()}, and if that fails, with the default locale's {@code NumberFormat}. If both
	 *     fail, 1 is returned for "true" and 0 for anything else.</li>
	 *     <li>If the input is a boolean, a Short representation of {@code input} will be returned.</li>
	 * </ul>
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A Short representation of {@code input}.
	 */
	public static Short convertObjectToShort(Object input, boolean nullable) {
		if (input == null)
			return nullable ? null : (short)0;
		else if (input instanceof Short)
			return (Short)input;
		else if (input instanceof Number)
			return ((Number)input).shortValue();
		else if (input instanceof Boolean)
			return (Boolean)input ? (short)1 : (short)0;
		else if (input instanceof String) {
			String trimmedInput = formatStringAsNumeric((String) input, nullable);

			if (StringUtils.isEmpty(trimmedInput)) {
				if (nullable)
					return null;
				else
					throw new IllegalArgumentException("Received an empty string as input to convert to a short, but nullable is false");
			}

			try {
				return Short.valueOf(trimmedInput);
			} catch (NumberFormatException e) {
				try {
					return NumberFormat.getNumberInstance().parse(trimmedInput).shortValue();
				} catch (ParseException e1) {
					boolean aBoolean = Boolean.parseBoolean(trimmedInput);

					return aBoolean ? (short)1 : (short)0;
				}
			}
		} else {
			throw new IllegalArgumentException("Could not convert " + input + " to a short.");
		}
	}

	/**
	 * Convert the input value to a java.sql.Time using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise,
	 *     {@code new Time(0)}.</li>
	 *     <li>If it is already a Time, it returns the input.</li>
	 *     <li>If the input is a Number, it is used as milliseconds since the epoch for the result.</li>
	 *     <li>If the input is a String, it attempts to interpret the string in a number of formats: HH:mm, HH:mm:ss,
	 *     or HH, in the default time-zone. It returns the time on January 1, 1970, with the same hours, minutes, and
	 *     seconds as indicated by the string.</li>
	 *     <li>If the input is a {@code java.util.Date} value, its date part is set to January 1, 1970 in the default
	 *     time-zone, keeping the time of day.</li>
	 * </ul>
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A Time representation of {@code input}.
	 */
	public static Time convertObjectToTime(Object input, Boolean nullable) {
		if (input == null) {
			return nullable ? null : new Time(0L);
		} else if (input instanceof Time) {
			return (Time)input;
		} else if (input instanceof Number) {
			return new Time(((Number)input).longValue());
		} else if (input instanceof java.util.Date) {
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
			cal.setTimeInMillis(((java.util.Date)input).getTime());
			cal.set(1970, Calendar.JANUARY, 1);
			return new Time(cal.getTimeInMillis());
		} else if (input instanceof String) {
			String trimmedString = ((String) input).trim();
			if (trimmedString.length() == 0) {
				if (nullable)
					return null;
				else
					throw new IllegalArgumentException("Received an empty string as input to convert to a Time, but nullable is false");
			}

			try {
				java.util.Date date;
				int count = StringUtils.patternCount(trimmedString, ":");

				if (count == 0) {
					date = new SimpleDateFormat("HH").parse(trimmedString);
				} else if (count == 1) {
					date = new SimpleDateFormat("HH:mm").parse(trimmedString);
				} else {
					date = new SimpleDateFormat("HH:mm:ss").parse(trimmedString);
				}

				return new Time(date.getTime());
			} catch (ParseException e) {
				throw new IllegalArgumentException("Could not parse string value '" + input + "' as a time value");
			}
		} else {
			throw new IllegalArgumentException("Could not convert " + input + " to a time.");
		}
	}

	/**
	 * Convert the input value to a java.sql.Date using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise,
	 *     {@code new Date(0)}.</li>
	 *     <li>If it is already a {@code java.sql.Date} the function returns the input.</li>
	 *     <li>If the input is a Number, it is used as milliseconds since the epoch for the result.</li>
	 *     <li>If the input is a {@code java.util.Date} value, it creates a new object constructed around the date's time.</li>
	 *     <li>If it is a {@code javax.xml.datatype.XMLGregorianCalendar}, the time of its {@code GregorianCalendar}
	 *     minus the raw offset of the default time-zone is used to construct a {@code java.sql.Date}.</li>
	 *     <li>If the input is a String, FlexibleDateFormat is invoked to parse it.</li>
	 * </ul>
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A Date representation of {@code input}.
	 */
	public static Date convertObjectToDate(Object input, Boolean nullable) {
		if (input == null) {
			return nullable ? null : new Date(0L);
		} else if (input instanceof Date) {
			return (Date)input;
		} else if (input instanceof java.util.Date) {
			return new Date(((java.util.Date)input).getTime());
		} else if (input instanceof XMLGregorianCalendar) {
			return new Date(((XMLGregorianCalendar)input).toGregorianCalendar().getTime().getTime() + (TimeZone.getDefault()).getRawOffset() * -1);
		} else if (input instanceof Number) {
			return new Date(((Number)input).longValue());
		} else if (input instanceof String) {
			String trimmedString = ((String)input).trim();
			if (trimmedString.length() == 0) {
				if (nullable)
					return null;
				else
					throw new IllegalArgumentException("Received an empty string as input to convert to a Date, but nullable is false");
			}

			try {
				return new Date(new FlexibleDateFormat().parse(trimmedString).getTime());
			} catch (ParseException e) {
				throw new IllegalArgumentException("Could not parse string value '" + input + "' as a date value");
			}
		} else {
			throw new IllegalArgumentException("Could not convert value '" + input + "' as a date value");
		}
	}

	/**
	 * Convert the input value to a Reader using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, {@code new
	 *     StringReader("")}.</li>
	 *     <li>If it is already a Reader, the function returns the input.</li>
	 *     <li>If the input is a Clob, then the result of {@code getCharacterStream} is returned.</li>
	 *     <li>If it is anything else, the input is converted to a String with
	 *     {@link #convertObjectToString(Object, boolean)} and a {@code new StringReader} around that string is
	 *     returned.</li>
	 * </ul>
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A Reader representation of {@code input}.
	 */
	public static Reader convertObjectToCharacterStream(Object input, Boolean nullable) {
		if (input == null) {
			return nullable ? null : new StringReader("");
		} else if (input instanceof Reader) {
			return (Reader)input;
		} else if (input instanceof Clob) {
			try {
				return ((Clob)input).getCharacterStream();
			} catch (SQLException e) {
				throw new IllegalArgumentException("Error occurred while attempting to convert " + input + " to a Reader.", e);
			}
		} else {
			String stringVersion = convertObjectToString(input, nullable);
			return new StringReader(stringVersion);
		}
	}

	/**
	 * Convert the input value to a java.sql.Timestamp using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise,
	 *     {@code new Timestamp(0)}.</li>
	 *     <li>If it is already a Timestamp, it returns the input.</li>
	 *     <li>If the input is a Number, it is used as milliseconds since the epoch for the result.</li>
	 *     <li>If the input is a {@code java.util.Date} value, it creates a new object constructed around the date's time.</li>
	 *     <li>If it is a {@code javax.xml.datatype.XMLGregorianCalendar}, a Timestamp is constructed from its
	 *     GregorianCalendar value.</li>
	 *     <li>If the input is a String, a DateFormat with the format "yyyy-MM-dd HH:mm:ss" is used to parse the
	 *     string into a Timestamp. If this parse fails, FlexibleDateFormat is invoked to parse the input string.</li>
	 * </ul>
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A Timestamp representation of {@code input}.
	 */
	public static Timestamp convertObjectToTimestamp(Object input, Boolean nullable) {
		if (input == null) {
			return nullable ? null : new Timestamp(0L);
		} else if (input instanceof Timestamp) {
			return (Timestamp)input;
		} else if (input instanceof java.util.Date) {
			return new Timestamp(((java.util.Date)input).getTime());
		} else if (input instanceof Number) {
			return new Timestamp(((Number)input).longValue());
		} else if (input instanceof XMLGregorianCalendar) {
			return new Timestamp(((XMLGregorianCalendar)input).toGregorianCalendar().getTimeInMillis());
		} else if (input instanceof String) {
			String trimmedString = ((String)input).trim();
			if (trimmedString.length() == 0) {
				if (nullable)
					return null;
				else
					throw new IllegalArgumentException("Received an empty string as input to convert to a Timestamp, but nullable is false");
			}

			try {
				return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(trimmedString).getTime());
			} catch (ParseException e) {
				try {
					return new Timestamp(new FlexibleDateFormat().parse(trimmedString).getTime());
				} catch (ParseException e1) {
					throw new IllegalArgumentException("Could not parse string value '" + input + "' as a timestamp value");
				}
			}
		} else {
			throw new IllegalArgumentException("Could not convert value '" + input + "' as a timestamp value");
		}
	}

	/**
	 * Convert the input value to a XMLGregorianCalendar using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, a calendar
	 *     at the epoch.</li>
	 *     <li>If it is already a XMLGregorianCalendar, it returns the input.</li>
	 *     <li>Any other input is first converted to a java.sql.Timestamp, using the logic of
	 *     {@link #convertObjectToTimestamp(Object, Boolean)}, and a calendar with the Timestamp's time is returned.</li>
	 * </ul>
	 * @param input A input value.
	 * @param nullable If it is {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return a XMLGregorianCalendar representation of {@code input}.
	 */
	public static XMLGregorianCalendar convertObjectToXMLGregorianCalendar(Object input, Boolean nullable) {
		if (input == null && nullable)
			return null;
		else if (input instanceof XMLGregorianCalendar)
			return (XMLGregorianCalendar)input;

		Timestamp timestamp = convertObjectToTimestamp(input, nullable);
		if (timestamp == null) {
			if (nullable)
				return null;
			else
				timestamp = new Timestamp(System.currentTimeMillis());
		}

		GregorianCalendar result = new GregorianCalendar();
		result.setTimeInMillis(timestamp.getTime());

		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(result);
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Convert the input value to a java.io.InputStream using the conventions below.
	 *
	 * <ul>
	 *     <li>If the input is null, and {@code nullable} is true, the function returns null. Otherwise, an empty
	 *     stream.</li>
	 *     <li>If input is already an InputStream, the function returns the input.</li>
	 *     <li>If it is a byte[], a new ByteArrayInputStream is used to wrap it.</li>
	 *     <li>If it is a java.sql.Blob, the result returned by getBinaryStream() is used as the result.</li>
	 * </ul>
	 * @param input A input value.
	 * @param nullable If {@code true}, the function can return {@code null} values. If false, it attempts to convert the value
	 *                 to a non-null representation.
	 *
	 * @return A InputStream representation of {@code input}.
	 */
	public static InputStream convertObjectToBinaryStream(Object input, boolean nullable) {
		try {
			if (input == null) {
				return nullable ? null : new ByteArrayInputStream(new byte[0]);
			} else if (input instanceof InputStream) {
				return (InputStream)input;
			} else if (input instanceof byte[]) {
				return new ByteArrayInputStream((byte[])input);
			} else if (input instanceof Blob) {
				return ((Blob)input).getBinaryStream();
			} else {
				throw new IllegalArgumentException("Could not convert " + input + " to an InputStream.");
			}
		} catch (SQLException e) {
			throw new IllegalArgumentException("Error occurred while attempting to convert " + input + " to an InputStream.", e);
		}
	}

}
