/*
 * Parameter annotation for kind, label, data type, options, inline display and default value. It
 * has no @Retention, so it keeps CLASS retention and cannot be read by reflection at run time.
 */
package com.nortetix.fmkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
public @interface FMParam {
	Type type() default Type.Calc;

	String label() default "";

	DataType dataType() default DataType.Text;

	String[] options() default {""};

	boolean showInline() default false;

	int defaultValue() default 0;


	public enum Type {
		Calc,
		Bool,
		List,
		Target
	}

	public enum DataType {
		Text,
		Number,
		Date,
		Time,
		Timestamp,
		Container
	}
}
