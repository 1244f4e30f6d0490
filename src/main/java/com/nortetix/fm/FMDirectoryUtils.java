/*
 * Finds the server's installation directory by trying candidate paths in a fixed order and
 * accepting the first one that holds the server binary. The FMS_HOME environment variable is tried
 * first. On a Mac, fixed paths and the fmserver user's home are tried next. On other systems,
 * Program Files folders are tried, then registry entries. checkResult is the shared test for every
 * candidate, and getHtdocsDir builds its path on top of the lookup.
 */
package com.nortetix.fm;

import com.nortetix.Platform;
import com.nortetix.io.ProcessUtils;
import com.nortetix.windows.WindowsRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class FMDirectoryUtils {
    private static final Logger log = Logger.getLogger(FMDirectoryUtils.class.getName());
    /**
     * Evaluated once when the class loads; both the lookup and checkResult use it to pick Mac or
     * Windows path layouts.
     */
    private static final boolean isMac = Platform.current == Platform.mac;

    @NotNull
    public static File getFmsHome() throws FileNotFoundException {
        // The environment variable is consulted before any guess so it overrides them, but it must
        // still pass the binary check.
        File result = checkResult(System.getenv("FMS_HOME"));
        if (result != null) return result;
        if (isMac) {
            result = checkResult("/Library/FileMaker Server/");
            if (result == null) {
                try {
                    // Bash expands ~fmserver to that user's home directory; -n suppresses the
                    // trailing newline, which would otherwise end up in the path.
                    String fmserverHomePath = new String(ProcessUtils.doShellCommand(new String[] { "/bin/bash" , "-c", "/bin/echo -n ~fmserver"}, null, null), "utf-8");
                    result = checkResult(fmserverHomePath);
                } catch (Exception e) {
                    // A failing shell call is only logged, so the search falls through to the last
                    // Mac candidate.
                    log.log(Level.WARNING, "Couldn't use echo ~fmserver to get home directory", e);
                }
            }

            if (result == null) {
                result = checkResult("/Library/FileMaker Server 7");
            }
        } else {
            result = checkResult(System.getenv("ProgramFiles") + "\\FileMaker\\FileMaker Server");

            if (result == null) {
                result = checkResult(System.getenv("ProgramFiles(x86)") + "\\FileMaker\\FileMaker Server");
            }

            if (result == null) {
                // Listed newest first, so when several versions are registered the newest valid
                // install wins; the loop breaks on the first valid one.
                String[] versions = { "19.0", "18.0", "17.0", "16.0", "15.0", "14.0", "13.0", "12.0", "11.0", "10.0", "9.0", "8.0", "7.0" };
                for (String version : versions) {
                    String registryKey = "HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\" + version + "\\Services";
                    try {
                        String registryHome = WindowsRegistry.readRegistry(registryKey, "InstallLocation");
                        result = checkResult(registryHome);
                        if (result != null) break;
                    } catch (Exception e) {
                        // Messages about a missing key or entry are expected for versions that
                        // aren't installed and let the loop continue; any other error ends the
                        // registry scan.
                        if (e.getMessage().contains("unable to find the specified registry key") || e.getMessage().contains("not find registry entry")) {
                            log.fine("Could not query registry for location of FileMaker Server using registry key " + registryKey);
                        } else {
                            log.log(Level.WARNING, "Unexpected error while querying registry", e);
                            break;
                        }
                    }
                }
            }
        }

        if (result == null) throw new FileNotFoundException("Could not locate FileMaker Server directory; it may not be installed on this computer");
        return result;
    }

    public static String getFMSVersion(File fmsHome) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Returns null for a null path, a missing directory, or a directory without the binary under
     * "Database Server", so callers can chain fallbacks with null checks.
     */
    private static File checkResult(String home) {
        if (home == null) return null;
        File result = new File(home);
        if (result.exists()) {
            File fmsBinary;
            if (isMac) {
                fmsBinary = new File(result, "Database Server/bin/fmserverd");
            } else {
                fmsBinary = new File(result, "Database Server\\fmserver.exe");
            }
            if (fmsBinary.exists()) {
                return result;
            }
        }
        return null;
    }

    /**
     * Existence of the returned directory is not checked; on a Mac this gives HTTPServer/htdocs,
     * elsewhere HTTPServer\Conf.
     */
    public static File getHtdocsDir() throws FileNotFoundException {
        File fmsHome = getFmsHome();
        File result = new File(fmsHome, "HTTPServer");

        if (isMac) {
            result = new File(result, "htdocs");
        } else {
            result = new File(result, "Conf");
        }

        return result;
    }
}
