/*
 * Checked exception signalling that a value could not be converted; it keeps both the offending
 * value and the underlying cause.
 */
package com.nortetix.database;

public class InconvertibleValueException extends Exception {

    private final Object valueToConvert;

    public InconvertibleValueException(Object valueToConvert, Throwable cause) {
        // Builds a default message that quotes the value.
        this("Could not convert '" + valueToConvert + "' to desired type.", valueToConvert, cause);
    }

    public InconvertibleValueException(String message, Object valueToConvert, Throwable cause) {
        super(message, cause);
        this.valueToConvert = valueToConvert;
    }

    public Object getValueToConvert() {
        return valueToConvert;
    }
}
