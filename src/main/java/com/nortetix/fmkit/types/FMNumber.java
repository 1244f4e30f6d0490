/*
 * FMNumber wraps a Java Number so it can be handed to the parent as a value, and it registers the
 * converters that turn an incoming FMData parameter into Java numeric and boolean types. Outgoing
 * values travel as text: writeToData stores the number's decimal string in the destination.
 * Incoming values are read through the FMData long, double or string accessors, depending on the
 * target type. Each converter answers canConvertTo for its types and builds the result in
 * convertData.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Holds a single Number, which may be null; a null value is written as an empty string but
 * reported as a null string.
 */
public class FMNumber extends FMType {
	private Number value;

	public FMNumber(Number value) {
		this.value = value;
	}

	public FMNumber(int value) {
		this.value = value;
	}

	public FMNumber(long value) {
		this.value = value;
	}

	/**
	 * Stores an Integer 1 for true and 0 for false, so a boolean leaves as the text "1" or "0".
	 */
	public FMNumber(boolean value) {
		this.value = value ? 1 : 0;
	}
	
	@Override
	public void writeToData(PluginContext context, FMData destination) {
		// The parent receives the number's toString form, e.g. 2.5 becomes "2.5"; null becomes an
		// empty string rather than no value.
		String stringValue = value == null ? "" : value.toString();
		destination.setStringData(context, stringValue);
	}
	
	@Override
	public String getAsString(final PluginContext context) {
		return value == null ? null : value.toString();
	}
	
	public Number getAsNumber() {
		return value;
	}
	
	/**
	 * The specific converters are added before GenericNumberConverter, which accepts every Number
	 * subclass, and the boolean converter comes last.
	 */
	protected static void registerConverters() {
		addConverter(new IntegerConverter());
		addConverter(new LongConverter());
		addConverter(new BigDecimalConverter());
		addConverter(new DoubleConverter());
		addConverter(new FloatConverter());
		addConverter(new ShortConverter());
		addConverter(new BigIntegerConverter());
		addConverter(new ByteConverter());

		addConverter(new GenericNumberConverter());

		addConverter(new BooleanConverter());
	}
	
	private static class IntegerConverter implements Converter {
		@Override
		public boolean canConvertTo(Class targetClass) {
			return Integer.class == targetClass || int.class == targetClass;
		}

		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			long longData = param.getLongData(context);
			if (longData == 0) {
				if (param.getStringData(context).length() == 0) {
					return targetClass == int.class ? new Integer(0) : null;
				}
			}
			return new Integer((int) longData);
		}
	}

	private static class LongConverter implements Converter {
		@Override
		public boolean canConvertTo(Class targetClass) {
			return Long.class == targetClass || long.class == targetClass;
		}

		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			long longData = param.getLongData(context);
			if (longData == 0) {
				if (param.getStringData(context).length() == 0) {
					return targetClass == long.class ? new Long(0) : null;
				}
			}
			return new Long(longData);
		}
	}

	private static class BigDecimalConverter implements Converter {
		@Override
		public boolean canConvertTo(Class targetClass) {
			return BigDecimal.class == targetClass;
		}
		
		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			double doubleData = param.getDoubleData(context);
			if (doubleData == 0) {
				if (param.getStringData(context).length() == 0) {
					return null;
				}
			}
			return new BigDecimal(doubleData);
		}
	}

	private static class DoubleConverter implements Converter {
		@Override
		public boolean canConvertTo(Class targetClass) {
			return Double.class == targetClass || double.class == targetClass;
		}
		
		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			double doubleData = param.getDoubleData(context);
			if (doubleData == 0) {
				if (param.getStringData(context).length() == 0) {
					return targetClass == double.class ? new Double(0) : null;
				}
			}
			return new Double(doubleData);
		}
	}

	private static class FloatConverter implements Converter {
		@Override
		public boolean canConvertTo(Class targetClass) {
			return Float.class == targetClass || float.class == targetClass;
		}
		
		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			double doubleData = param.getDoubleData(context);
			if (doubleData == 0) {
				if (param.getStringData(context).length() == 0) {
					return targetClass == float.class ? new Float(0) : null;
				}
			}
			return new Float(doubleData);
		}
	}

	private static class ShortConverter implements Converter {
		@Override
		public boolean canConvertTo(Class targetClass) {
			return Short.class == targetClass || short.class == targetClass;
		}
		
		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			long longData = param.getLongData(context);
			if (longData == 0) {
				if (param.getStringData(context).length() == 0) {
					return targetClass == short.class ? new Short((short) 0) : null;
				}
			}
			return new Short((short) longData);
		}
	}
	
	private static class BigIntegerConverter implements Converter {
		@Override
		public boolean canConvertTo(Class targetClass) {
			return BigInteger.class == targetClass;
		}
		
		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			long longData = param.getLongData(context);
			if (longData == 0) {
				if (param.getStringData(context).length() == 0) {
					return targetClass == long.class ? new Long(0) : null;
				}
			}
			return new BigInteger(String.valueOf(longData));
		}
	}
	
	private static class ByteConverter implements Converter {
		@Override
		public boolean canConvertTo(Class targetClass) {
			return Byte.class == targetClass || byte.class == targetClass;
		}
		
		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			long longData = param.getLongData(context);
			if (longData == 0) {
				if (param.getStringData(context).length() == 0) {
					return targetClass == byte.class ? new Byte((byte) 0) : null;
				}
			}
			return new Byte((byte) longData);
		}
	}

	private static class GenericNumberConverter implements Converter {
		@Override
		public boolean canConvertTo(Class targetClass) {
			// Matches any Number subclass, including those the specific converters already cover.
			return Number.class.isAssignableFrom(targetClass);
		}

		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			try {
				// Check for a string first.
				String stringData = param.getStringData(context);
				if (stringData.length() == 0) {
					return null;
				}
				Constructor c = targetClass.getConstructor(String.class);
				return c.newInstance(stringData);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static class BooleanConverter implements Converter {
		@Override
		public boolean canConvertTo(Class targetClass) {
			return targetClass == Boolean.class || targetClass == boolean.class;
		}

		@Override
		public Object convertData(FMData param, Class targetClass, PluginContext context) {
			double doubleData = param.getDoubleData(context);
			if (doubleData != 0) {
				return Boolean.TRUE;
			}
			if (targetClass == boolean.class) {
				return Boolean.FALSE;
			}
			return param.isEmpty(context) ? null : Boolean.FALSE;
		}
	}

	public String toString() {
		return super.toString();
	}
}
