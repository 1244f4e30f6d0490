/*
 * Drives FTPeek's plug-in functions through a PipeParent from PluginHarness and, where they open
 * Swing windows, works those windows as a user would. Calls that block on a modal dialog run on
 * another thread through CompletableFuture. Meanwhile the test thread polls Window.getWindows()
 * with await, walks component trees with find, and clicks buttons later on the event thread. Error
 * text is read back with FTPeek_LastError, and an AfterEach hook disposes any dialog a test left
 * showing.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.util.license.License;
import com.nortetix.fmkit.BugReporter;
import com.nortetix.fmkit.NortetixPluginConfigDialog2;
import com.nortetix.fmkit.PipeParent;
import com.nortetix.fmkit.PluginHarness;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * FTPeek's windows, driven through PipeParent in this JVM: the test finds each window with Window.getWindows() and
 * works it as a user would. All but the first test need a display (run them under Xvfb); they are skipped without one.
 */
class DialogsTest {
    /**
     * Taken once per test instance; every call below goes through it.
     */
    private final PipeParent plugin = PluginHarness.plugin();

    /**
     * JUnit creates this directory for each test and deletes it afterwards.
     */
    @TempDir
    Path local;

    @AfterEach
    void closeLeftWindows() {
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && window.isShowing()) {
                SwingUtilities.invokeLater(window::dispose); // a failed test must not leave a modal dialog open
            }
        }
    }

    @Test
    void chooseFileRefusesAnUnknownType() throws Exception {
        // "pictures" is not an accepted type, so the call fails before any chooser opens; that is
        // why this test runs without a display.
        assertEquals("ERROR", plugin.call("FTPeek_ChooseFile(\"/tmp\"; \"pictures\")"));
        assertEquals("java.lang.IllegalArgumentException: fileType must be one of \"files\", \"directories\", "
            + "or \"files + directories\"", plugin.call("FTPeek_LastError"));
    }

    @Test
    void chooseFileTypesAndCancel() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File file = Files.writeString(local.resolve("a.txt"), "a").toFile();
        File dir = Files.createDirectory(local.resolve("sub")).toFile();
        // Holds the function name and the initial path; each call appends the type and,
        // optionally, a title.
        String start = "FTPeek_ChooseFile(\"" + local + "\"; ";

        // A chosen file comes back with "/" put in front of its path; a directory also gets a
        // trailing "/".
        assertEquals("/" + file, choose(start + "\"files\")", JFileChooser.FILES_ONLY, "Select File", file));
        assertEquals("/" + dir + "/", choose(start + "\"directories\")", JFileChooser.DIRECTORIES_ONLY,
            "Select Directory", dir));
        // The third argument replaces the default title.
        assertEquals("/" + file, choose(start + "\"files + directories\"; \"Pick\")",
            JFileChooser.FILES_AND_DIRECTORIES, "Pick", file));
        // A null selection cancels the chooser: the call returns "ERROR" and records why.
        assertEquals("ERROR", choose(start + "\"files\")", JFileChooser.FILES_ONLY, "Select File", null));
        assertEquals("User cancelled File Chooser", plugin.call("FTPeek_LastError"));
    }

    /** Runs ChooseFile, checks the chooser it opens, and approves the file (null: cancels). */
    private String choose(String call, int mode, String title, File selection) throws Exception {
        // Runs off the test thread, because ChooseFile does not return while its modal chooser is
        // open.
        CompletableFuture<String> result = callLater(call);
        JFileChooser chooser = await(JFileChooser.class, c -> true);
        assertEquals(mode, chooser.getFileSelectionMode());
        assertEquals(title, chooser.getDialogTitle());
        // The chooser must start in the initial path given as the first argument.
        assertEquals(local.toFile(), chooser.getCurrentDirectory());
        // Swing components are changed only on the event thread.
        SwingUtilities.invokeLater(() -> {
            if (selection == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(selection);
                chooser.approveSelection();
            }
        });
        // Fails with a TimeoutException if the call has not returned within 10 s.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void errorDialogOnlyWithoutErrorCapture() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        String failing = "FTPeek_ChooseFile(\"/tmp\"; \"pictures\")";
        // With error capture off (0), a failure leaves a message for the host to show;
        // getErrorToShow returns it, and it must match FTPeek_LastError.
        plugin.call("FTPeek_SetErrorCapture(0)");
        assertEquals("ERROR", plugin.call(failing));
        String message = plugin.getErrorToShow();
        assertEquals(plugin.call("FTPeek_LastError"), message);

        // showErrorDialog blocks until the dialog is dismissed, so it runs on another thread.
        CompletableFuture<Boolean> shown = CompletableFuture.supplyAsync(this::showErrorDialog);
        JOptionPane pane = await(JOptionPane.class, p -> message.equals(p.getMessage()));
        assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
        // b -> true takes the first button found in the pane's tree.
        click(find(pane, JButton.class, b -> true));
        assertTrue(shown.get(10, TimeUnit.SECONDS));

        // With capture on (1), the same failure leaves nothing to show.
        plugin.call("FTPeek_SetErrorCapture(1)");
        assertEquals("ERROR", plugin.call(failing));
        assertNull(plugin.getErrorToShow());
    }

    @Test
    void configurationDialogRefusesAWrongKeyAndOpensTheProblemReport() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // configure blocks while the configuration dialog is open; the future completes with
        // "closed" once it returns, and wraps any exception.
        CompletableFuture<String> configure = CompletableFuture.supplyAsync(() -> {
            try {
                plugin.configure();
                return "closed";
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Window config = await(NortetixPluginConfigDialog2.class, d -> true);
        // An unregistered plug-in says "Demo version" in its text pane.
        assertTrue(find(config, JTextPane.class, p -> true).getText().contains("Demo version"));
        // invokeAndWait makes sure both fields hold their text before Register is clicked.
        SwingUtilities.invokeAndWait(() -> {
            field(config, "License Key:").setText("ABCD-EFGH-1234");
            field(config, "Registered To:").setText("Someone");
        });
        click(find(config, JButton.class, b -> "Register".equals(b.getText())));
        // The refused key raises a message pane whose text starts with this prefix; closing it
        // returns to the configuration dialog.
        JOptionPane refused = await(JOptionPane.class,
            p -> String.valueOf(p.getMessage()).startsWith("Error During Registration: "));
        click(find(refused, JButton.class, b -> true));

        // The problem report opens as its own BugReporter dialog and is cancelled without sending.
        click(find(config, JButton.class, b -> "Send Problem Report".equals(b.getText())));
        BugReporter report = await(BugReporter.class, d -> true);
        click(find(report, JButton.class, b -> "Cancel".equals(b.getText())));
        // OK closes the dialog, which lets configure return.
        click(find(config, JButton.class, b -> "OK".equals(b.getText())));
        assertEquals("closed", configure.get(10, TimeUnit.SECONDS));
        // The license text is still the demo one, so the refused key was not stored.
        assertTrue(plugin.call("FTPeek_LicenseInfo").contains("Demo version"), "no key was taken");
    }

    @Test
    void progressDialogShowsAndClosesDuringTransfers() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        License.setLicensedForTesting(true);
        FtpTestServer server = FtpTestServer.start();
        List<String> opened = new CopyOnWriteArrayList<>();
        // Records the title of every dialog that opens, since a progress dialog can open and close
        // too fast for await to catch it.
        AWTEventListener listener = event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof Dialog) {
                opened.add(((Dialog) event.getSource()).getTitle());
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
        try {
            File file = Files.writeString(local.resolve("up.txt"), "progress").toFile();
            Files.createDirectory(local.resolve("sub"));
            // Each of these functions returns "" on success.
            assertEquals("", plugin.call("FTPeek_ConnectFTP(\"" + server.hostPort + "\"; \"user\"; \"secret\")"));
            // With progress on, each transfer opens a dialog titled "Uploading <name>" or
            // "Downloading <name>".
            assertEquals("", plugin.call("FTPeek_SetShowProgress(1)"));
            assertEquals("", plugin.call("FTPeek_UploadFile(\"up.txt\"; \"" + file + "\")"));
            assertEquals("", plugin.call("FTPeek_DownloadFile(\"up.txt\"; \"" + local.resolve("sub") + "\")"));
            // The downloaded copy in sub must hold the uploaded text.
            assertEquals("progress", Files.readString(local.resolve("sub/up.txt")));
            assertTrue(opened.containsAll(List.of("Uploading up.txt", "Downloading up.txt")), opened.toString());
            for (Window window : Window.getWindows()) {
                // The "loading up.txt" ending matches both titles, so neither progress dialog may
                // still be showing.
                assertFalse(window instanceof Dialog && window.isShowing()
                    && ((Dialog) window).getTitle().endsWith("loading up.txt"), "the progress dialog closed");
            }
        } finally {
            // Undone even when an assertion fails: listener removed, progress off, connection
            // closed, server stopped, so later tests start clean.
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
            plugin.call("FTPeek_SetShowProgress(0)");
            plugin.call("FTPeek_Disconnect");
            server.stop();
        }
    }

    /**
     * Wraps checked exceptions so the method can serve as a Supplier.
     */
    private boolean showErrorDialog() {
        try {
            return plugin.showErrorDialog();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same wrapping for plug-in calls run on another thread.
     */
    private CompletableFuture<String> callLater(String call) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return plugin.call(call);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static JTextField field(Container root, String label) {
        // The text field is the component the label names with setLabelFor; the label text must
        // match exactly.
        return (JTextField) find(root, JLabel.class, l -> label.equals(l.getText())).getLabelFor();
    }

    /** Clicks later: a click that opens a modal dialog returns only when that dialog closes. */
    private static void click(JButton button) {
        // Returns at once without waiting for the click to run.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits up to 10 s for a showing window that is, or holds, a matching component. */
    private static <T extends Component> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                // Hidden windows are skipped, since disposed windows can still be listed by
                // getWindows.
                T found = window.isShowing() ? find(window, type, test) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No " + type.getSimpleName() + " showed");
    }

    private static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        // Depth-first: the root is tested before its children, and the first match in component
        // order wins.
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when nothing in the tree matches; await then keeps polling.
        return null;
    }
}
