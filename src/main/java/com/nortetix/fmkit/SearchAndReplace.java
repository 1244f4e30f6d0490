package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SearchAndReplace {

    private static final int PLACEHOLDER_LENGTH = 22;

    /**
    * <p>Adds version information to a .so binary by running an external command (only on Mac).</p>
    * @param file The .so file object of the target
    * @param pluginVersion A string which represents the current stringVersion in the source
    * @param command A File object which represents the file(.sh) to execute from the command line
    * @throws java.io.IOException
    * @throws UserCanceledException Thrown by ProcessUtils
    * @throws ProcessExecutionException Thrown by ProcessUtils
    * 
    */
    public static void addLinuxVersionInfo(final File file,
        final String pluginVersion, final File command)
            throws IOException, UserCanceledException,
            ProcessExecutionException {
        if(Platform.isMac())
                ProcessUtils
                .doShellCommand(new String[]{command.getAbsolutePath(),
                file.toString(), pluginVersion}, null, null);
    }

    /**
     * <p>Writes version information into a .dll binary.</p>
     *
     * @param file The .dll file object of the target
     * @param pluginVersion A string which represents the current stringVersion in the source
     * @throws java.io.IOException
     */
    public static void addWindowsVersionInfo(final File file,
        final String pluginVersion) throws IOException {

        byte[] data = new byte[(int) file.length()];
        try (InputStream istream = new FileInputStream(file)) {
            if (istream.read(data) == -1) throw new IOException("EOF reached while reading file.");
        }

        final String fileVersion = "";
        int x = indexOf(data, fileVersion.getBytes());

        if (x != -1) {
            final byte[] replaceString = toUni(pluginVersion);

            for (int i = 0; i < replaceString.length; i++) {
                data[i+x+fileVersion.length()] = replaceString[i];
            }

            try (FileOutputStream ostream = new FileOutputStream(file)) {
                ostream.write(data);
            }
        }
    }// addWindowsVersionInfo()


    /**
     * Searches for sub-array within the array
     *
     * @param data The byte array to scan
     * @param pattern The search string
     * @return The index within the byte array where the search string was found, or -1
     */
    private static int indexOf(final byte[] data, final byte[] pattern) {
        int[] failure = computeFailure(pattern);
        int j = 0;

        if (data.length == 0) return -1;

        for (int i = 0; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) { j++; }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }// indexOf()


    /**
     * Computes the failure function using a boot-strapping process,
     * where the pattern is matched against itself.
     *
     * @param pattern The byte array of the search string
     * @return the failure value for the byte array passed in as arg
     */
    private static int[] computeFailure(byte[] pattern) {
        int[] failure = new int[pattern.length];
        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) { j = failure[j - 1]; }
            if (pattern[j] == pattern[i]) { j++; }
            failure[i] = j;
        }
        return failure;
    } // computeFailure()

    /**
     * <p>Pads the version text to the placeholder length and returns its bytes.</p>
     * @param text A string to convert to a byte array
     * @return The bytes of the padded text
     * */
    private static byte[] toUni(String text) {

        text = text.replaceAll("", "");

        while(text.length() < PLACEHOLDER_LENGTH) text += "";

        return text.getBytes();
    }

}// class SearchAndReplace
