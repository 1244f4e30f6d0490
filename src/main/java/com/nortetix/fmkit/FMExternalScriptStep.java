/*
 * Runtime-retained method annotation for an external script step: minimum version, compatibility
 * flags (all devices by default), target label and inline setting.
 */
package com.nortetix.fmkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface FMExternalScriptStep {
	String minimumVersion() default "0";

	Compatibility[] compatibility() default Compatibility.ALL_DEVICE_COMPATIBLE;

	String targetLabel() default "";

	boolean targetInline() default false;
}
