package com.nortetix.io;

import com.nortetix.exception.UserCanceledException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs external commands.
 */
public class ProcessUtils {
    private static final Logger log = Logger.getLogger(ProcessUtils.class.getName());

    /**
     * Runs a command and waits for it to finish, collecting its output.
     *
     * @param command    the program and its arguments
     * @param env        environment as <code>name=value</code> entries, or null to inherit this process's environment
     * @param workingDir the working directory, or null for this process's one
     * @return everything the command wrote to its standard output
     * @throws ProcessExecutionException if the command exits with a code other than 0; it holds the output, the
     *                                   error output as message, and the exit code
     * @throws UserCanceledException     if this thread is interrupted while waiting; the command is then destroyed
     */
    public static byte[] doShellCommand(String[] command, String[] env, File workingDir)
            throws IOException, UserCanceledException, ProcessExecutionException {
        log.log(Level.FINE, "Running command " + Arrays.toString(command));
        Process process = Runtime.getRuntime().exec(command, env, workingDir);
        process.getOutputStream().close();
        StreamReaderThread stdout = new StreamReaderThread(process.getInputStream(), "Process stdout reader");
        StreamReaderThread stderr = new StreamReaderThread(process.getErrorStream(), "Process stderr reader");
        stdout.start();
        stderr.start();
        int exitCode;
        try {
            exitCode = process.waitFor();
            stdout.join();
            stderr.join();
        } catch (InterruptedException e) {
            process.destroy();
            stdout.interrupt();
            stderr.interrupt();
            throw new UserCanceledException("Command was canceled: " + command[0], e);
        }
        byte[] output = stdout.getOutput();
        if (exitCode != 0) {
            String errorText = new String(stderr.getOutput(), StandardCharsets.UTF_8);
            throw new ProcessExecutionException(output, errorText, exitCode);
        }
        return output;
    }
}
