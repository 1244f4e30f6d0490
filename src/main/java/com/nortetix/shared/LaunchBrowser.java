package com.nortetix.shared;

import com.nortetix.Platform;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LaunchBrowser {

    private static final Logger log = Logger.getLogger(LaunchBrowser.class.getName());
//    Characters that make a Windows path need escaping

    private static final Pattern WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS = Pattern.compile("[&()^;]");//compiled once
//    Perform the following escaping for Windows paths:
//    @For '&', replace with '^&'
//    @For '(', replace with '^('
//    @For ')', replace with '^)'
//    @For '^', replace with '^^'
//    @For ';', replace with '^;' (caret semicolon)
//    @For ',', replace with '^,' (caret comma)
//    @For ' ', replace with '^ ' (caret space)
    private static final Pattern WIN_ESCAPE_PATTERN = Pattern.compile("([&^();, ])");


    private boolean runInBackground;

    public LaunchBrowser() {
        this(false);
    }

    /**
     * @param runInBackground if true, then it will not wait for the launched application to exit
     * and returns 0, assuming it was successful.
     */
    public LaunchBrowser(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    public int launch(String urlString) throws IEProcessLaunchException {
        log.info("Opening URL: " + urlString);
        String[] cmd;
        if (Platform.current == Platform.windows) {
            cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler",
                    urlString};
        } else {
            // Passed as a separate argument, so no shell escaping is needed
            cmd = new String[]{"/usr/bin/open", urlString};
        }
        return runCommand(cmd);
    }

    private int runCommand(String[] cmd) throws IEProcessLaunchException {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            if (runInBackground) {
                return 0;
            }
            process.waitFor();
            int result = process.exitValue();
            if (result != 0) {
                //Windows 1 seems to be okay...
                //iexplorer.exe returns an error code of -1
                if (result == 1 || result == -1) {
                    if (Platform.current == Platform.windows) {
                        log.log(Level.WARNING, "URL launch failed with error code " + result + ", using args " + Arrays.asList(cmd));
                        return result;
                    }
                }
                throw new IEProcessLaunchException("URL launch failed with error code " + result + ", using args: " + Arrays.asList(cmd));
            }
            return result;
        } catch (IOException e) {
            if (e.getMessage().contains("error=5")) {
                throw new IEProcessLaunchException("Error launching file: IE is using Protected Mode, turn OFF, or add page to trusted sites. Check Tools-->Internet Options-->Security.");
            } else {
                throw new RuntimeException(e); //no idea what it is
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int launch(File localFile) throws IEProcessLaunchException {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(localFile);
                return 0;
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, "Could not open " + localFile + " using Desktop, falling back to runCommand", e);
        }
        log.info(Platform.current == Platform.windows ?
                "Opening Windows path: " + localFile.getAbsolutePath() :
                "Opening path: " + localFile.getAbsolutePath()
        );
        if (Platform.current == Platform.windows) {

            String[] cmd;
            if (localFile.isDirectory()) {
                //Due to the strange undocumented behavior of cmd.exe, we need to do some escaping in some cases, but not others.
                cmd = new String[]{"explorer.exe", localFile.getAbsolutePath()};
            } else {
                cmd = new String[]{"cmd.exe", "/C", _escapeCharsForWindowsPath(localFile.getAbsolutePath())};
            }
            log.log(Level.INFO, Arrays.asList(cmd).toString());
            return runCommand(cmd);
        } else {
            return launch(localFile.getAbsolutePath());
        }
    }

    /*
    If the path contains any of & ( ) ^ ;
    then & ^ ( ) ; , and space are each escaped with a caret.

    So filename(); becomes filename^(^)^;
        */
    private String _escapeCharsForWindowsPath(String path) {
        log.info("Escaping path: " + path);
        Matcher matcher = WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS.matcher(path);
        if (matcher.find()) {
            path = WIN_ESCAPE_PATTERN.matcher(path).replaceAll("^$1"); //prefix each matched character with a caret
        }
        log.info("Escaped result: " + path);
        return path;
    }

    static void main(String[] args) {
        String path = "C:\\DOCUME~1\\user\\LOCALS~1\\Temp\\supercontainer_downloads\\test\\Doe, Jane - Activation&HTE().PDF";
        LaunchBrowser lb = new LaunchBrowser();
        String result = lb._escapeCharsForWindowsPath(path);
        log.info(result);
    }

    /**
     * Opens the URL in the default browser, falling back to a platform command if Desktop is not available.
     * @param url the url to open
     * @return 0 for success, otherwise the exit value of the launch command
     * @throws IEProcessLaunchException for certain errors, mostly deduced by parsing exit values and return messages for specific case from Windows.
     */
    public int launch(URL url) throws IEProcessLaunchException {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(url.toURI());
                return 0;
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, "Could not open " + url + " using Desktop, falling back to runCommand", e);
        }
        return launch(url.toExternalForm());
    }
}
