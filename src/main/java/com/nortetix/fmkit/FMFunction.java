/*
 * Runtime-retained method annotation holding function registration metadata: prototype, minimum
 * version, a 30-second default timeout, GUI mode, type-ahead text, description, visibility in
 * calculations and script steps, result name and compatibility flags, which default to all
 * devices.
 */
package com.nortetix.fmkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface FMFunction {
	String prototype() default "";

	String minimumVersion() default "0";

	int timeoutSeconds() default 30;

	GuiMode gui() default GuiMode.None;

	String[] typeAheadText() default {};

	String description() default "";

	boolean showInCalcs() default true;

	boolean showInScriptSteps() default true;

	String resultName() default "Result";

	Compatibility[] compatibility() default Compatibility.ALL_DEVICE_COMPATIBLE;
}
