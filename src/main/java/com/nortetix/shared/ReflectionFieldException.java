/*
 * Unchecked exception that wraps a NoSuchFieldException as its cause. It records the class, the
 * field name and the optional instance involved in the failed field lookup, and exposes them
 * through getters for whoever handles it.
 */
package com.nortetix.shared;

import org.jetbrains.annotations.Nullable;

public class ReflectionFieldException extends RuntimeException {
    private final Class<?> targetClass;
    private final String fieldName;
    private final Object targetInstance;

    public ReflectionFieldException(String errorMessage, Class<?> targetClass, String fieldName, @Nullable Object targetInstance, NoSuchFieldException noSuchField) {
        super(errorMessage, noSuchField);
        this.targetClass = targetClass;
        this.fieldName = fieldName;
        this.targetInstance = targetInstance;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getTargetInstance() {
        return targetInstance;
    }
}
