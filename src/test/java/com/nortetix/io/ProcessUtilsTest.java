/*
 * Checks that ProcessUtils.doShellCommand returns a command's standard output, and on a nonzero
 * exit throws ProcessExecutionException. The exception carries the exit status, the output
 * captured so far and the error text.
 */
package com.nortetix.io;

import java.nio.charset.StandardCharsets;

import com.nortetix.Platform;
import com.nortetix.fm.FMException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ProcessUtilsTest {

    @Test
    void returnsOutputOrFailsWithExitCodeAndErrorText() throws Exception {
        // The commands run /bin/sh, so the test is skipped on platforms that are not Unix-like.
        assumeTrue(Platform.current.unixLike);
        byte[] out = ProcessUtils.doShellCommand(new String[] {"/bin/sh", "-c", "printf hello"}, null, null);
        assertEquals("hello", new String(out, StandardCharsets.UTF_8));

        ProcessExecutionException e = assertThrows(ProcessExecutionException.class, () -> ProcessUtils.doShellCommand(
                new String[] {"/bin/sh", "-c", "echo partial; printf 'Done.\nError: 401 (No records match the request,)\n' >&2; exit 3"}, null, null));
        assertEquals(3, e.getExitStatus());
        assertEquals("partial\n", new String(e.getData(), StandardCharsets.UTF_8));
        // fm.FMException reads FileMaker's error code from the error text
        assertEquals(401, FMException.getErrorCode(e));
    }
}
