/*
 * Exception for a failed process run, keeping its exit status and the raw output bytes.
 */
package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("WeakerAccess")
public class ProcessExecutionException extends Exception {

    private final byte[] data;
    private final int exitStatus;

    public ProcessExecutionException(byte[] data, String errorMessage, int exitStatus) {
        // When StringUtils judges the message empty, a text such as "Exit code 1" is used instead.
        super(StringUtils.isEmpty(errorMessage, true) ? "Exit code " + exitStatus : errorMessage);
        this.data = data;
        this.exitStatus = exitStatus;
    }

    public byte[] getData() {
        return data;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    @Override
    public String getMessage() {
        String result = super.getMessage();
        if (StringUtils.isEmpty(result)) {
            // Falls back to decoding the stored bytes as UTF-8 text.
            result = new String(data, StandardCharsets.UTF_8);
        }
        return result;
    }

}
