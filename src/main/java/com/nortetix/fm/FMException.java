package com.nortetix.fm;

import com.nortetix.io.ProcessExecutionException;
import com.nortetix.shared.StringUtils;

public class FMException extends Exception {
    private final int errorCode;

    public FMException(int errorCode) {
        super("Error code " + errorCode);
        this.errorCode = errorCode;
    }

    public FMException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpCode() {
        if (errorCode == 201)
            return 403;
        if (errorCode >= 100 && errorCode < 200)
            return 400;
        if (errorCode >= 200 && errorCode < 300) // access errors
            return 401;
        if (errorCode >= 300 && errorCode < 306)
            return 409;
        if (errorCode == 306)
            return 412;     // precondition failed
        if (errorCode == 401) // no records match the request
            return 404;
        return 400;
        // TODO: make this complete
    }

    /**
     * Get the FileMaker error code from a ProcessExecutionException.
     * command-line access to FileMaker prints something like this in a ProcessExecutionException
     * Opening channel... Executing 'findall;index'... Closing channel... Done.
     * Error: 0 (No error,)
     *
     * or:
     * Opening channel... Executing 'find;index'... Closing channel... Done.
     * Error: 401 (No records match the request,)
     *
     * If the error message in the exception is not in this form, this method returns null.
     * If it is in this form, it returns an extracted Integer
     */
    public static Integer getErrorCode(ProcessExecutionException e) {
        String errorCodeString = StringUtils.textBetween(e.getMessage(), "Error: ", StringUtils.CR).orElse(null);
        if (errorCodeString == null) return null;
        // strip off the part after a space
        int spaceIndex = errorCodeString.indexOf(' ');
        if (spaceIndex != -1)
            errorCodeString = errorCodeString.substring(0, spaceIndex).trim();
        try {
            return Integer.valueOf(errorCodeString);
        } catch (NumberFormatException ex) {
            throw new IllegalStateException("Unparseable error code: " + e.getMessage());
        }
    }
}
