/*
 * Maps values between Java types and the host's FM types. getAsJavaType reads the value at a given
 * position of a native data object through the native _getAs accessors. getAsFMType wraps plain
 * Java values in the matching FM type. As a Converter, it accepts only the FMType target class and
 * hands the conversion to FMData.getFMType.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMDate;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTime;
import com.nortetix.fmkit.types.FMTimestamp;
import com.nortetix.fmkit.types.FMType;

import java.util.Date;

public class FMTypeConverter implements Converter {

	/**
	 * Returns null for any class other than String, Date or FMText. For String, the value is read
	 * as FMText and then turned into a String using the context.
	 */
	public static Object getAsJavaType(PluginContext context, Class whichClass, Object nativeData, int position) {
		Object result = null;

		if (whichClass == String.class) {
			result = FMTypeConverter._getAsText(nativeData, position).getAsString(context);
		}
		else if (whichClass == Date.class) {
			result = FMTypeConverter._getAsDate(nativeData, position);
		}
		else if (whichClass == FMText.class) {
			result = FMTypeConverter._getAsText(nativeData, position);
		}

		return result;
	}

	/**
	 * Strings become FMText, any Number becomes FMNumber and a Date becomes FMTimestamp.
	 * Everything else falls back to FMText of toString(), so a null argument throws
	 * NullPointerException.
	 */
	public static FMType getAsFMType(PluginContext context, Object o) {
		FMType result = null;

		if (o instanceof String) {
			result = new FMText(context, (String) o);
		}
		else if (o instanceof Number) {
			result = new FMNumber((Number) o);
		}
		else if (o instanceof Date) {
			result = new FMTimestamp((Date) o);
		}
		// TODO: make this use closed container?
		else {
			result = new FMText(context, o.toString());
		}

		return result;
	}

	// These are all implemented in native code
	public static native FMText _getAsText(Object nativeData, int position);
	/**
	 * These accessors read the value at the given position of nativeData through the native
	 * library. That library must be loaded before any of them is called, or the call throws
	 * UnsatisfiedLinkError.
	 */
	public static native FMNumber _getAsNumber(Object nativeData, int position);
	public static native FMDate _getAsDate(Object nativeData, int position);
	public static native FMTime _getAsTime(Object nativeData, int position);
	public static native FMTimestamp _getAsTimestamp(Object nativeData, int position);
	public static native boolean _getAsBoolean(Object nativeData, int position);
	public static native FMBinary _getAsBinary(Object nativeData, int position);

	/**
	 * This is an identity check, so only FMType itself qualifies; subclasses such as FMText do
	 * not.
	 */
	public boolean canConvertTo(Class targetClass) {
		return targetClass == FMType.class;
	}

	public Object convertData(FMData param, Class targetClass, PluginContext context) {
		return param.getFMType(context);
	}

}
