/*
 * Runs command scripts through the script engine and checks their effects, counts, recorded
 * commands and output. The FTP test first proves that an unlicensed engine refuses to open a
 * connection, then turns the licence back on. Both the FTP and SFTP tests pass their settings to
 * one shared routine, which creates fresh local files and runs the same transfer script, then
 * checks the server home and the local folders. A third test checks parsing alone: comments, blank
 * lines, assignment lines, command substitution and stopping at the first unknown command.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.util.license.License;
import com.nortetix.ftpeek.FtpTestServer;
import com.nortetix.ftpeek.SftpTestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptEngineTest {

    /**
     * A new folder for each test; the shared routine creates "local" inside it, so it can run only
     * once per test.
     */
    @TempDir
    Path dir;

    @Test
    void ftpScriptBehindTheLicenceCheck() throws Exception {
        FtpTestServer server = FtpTestServer.start();
        try {
            // port is given as a bare assignment rather than a set line, and the parser treats it
            // like a setting, as the parser test also shows for prot.
            String settings = "set protocol=ftp\nset host=127.0.0.1\nport=" + server.port + "\n";
            License.setLicensedForTesting(false);
            CommandResult refused = new ScriptEngine().executeScript(settings + "open");
            // Matching "licen" accepts either spelling of licence in the refusal.
            assertTrue(refused.isError() && refused.getTerseMessage().contains("licen"), refused.getTerseMessage());

            License.setLicensedForTesting(true);
            // Only the FTP run adds a site command; the routine checks files directly in the
            // server's home folder.
            runTransferScript(settings, "site help\n", server.home.toPath());
        } finally {
            server.stop();
        }
    }

    @Test
    void sftpScript() throws Exception {
        Path home = Files.createDirectory(dir.resolve("home"));
        String[] hostPort = SftpTestServer.start(home).split(":");
        Path serverKey = dir.resolve("server.pub");
        // The server's host key, fetched and saved in OpenSSH form, is what the script's serverkey
        // setting points at.
        Files.writeString(serverKey, SSHFTPClient.getHostPublicKey(hostPort[0], Integer.parseInt(hostPort[1])).toOpenSSHString());
        runTransferScript("set protocol=sftp\nset host=" + hostPort[0] + "\nport=" + hostPort[1]
            + "\nset serverkey=" + serverKey + "\n", "", home);
    }

    /** Runs the jobs of a script with the given settings and extra commands; checks the files on the server (home) and locally. */
    private void runTransferScript(String settings, String extra, Path home) throws Exception {
        Path local = Files.createDirectory(dir.resolve("local"));
        Files.writeString(local.resolve("a.csv"), "alpha");
        Files.writeString(local.resolve("b.csv"), "beta");
        Files.writeString(local.resolve("c.txt"), "gamma");
        Path down = Files.createDirectory(local.resolve("down"));
        Path recorded = dir.resolve("recorded.txt");
        ScriptEngine engine = new ScriptEngine();
        StringWriter out = new StringWriter();
        engine.setOutput(new PrintWriter(out));

        // One script covers connecting, folders, single and wildcard transfers, rename, delete,
        // the local folder, transfer types, variables, help and stop.
        CommandResult result = engine.executeScript(settings + "set user=user\nset password=secret\nset localdir=" + local + "\n"
            + "record " + recorded + "\n"
            + "open\n"
            + "mkdir in\ncd in\nput a.csv\nput a.csv copy.csv\nmput *.csv\n"
            + "rename copy.csv renamed.csv\ndelete renamed.csv\nget a.csv fetched.csv\n"
            + "lcd down\nmget *.csv\ntype ascii\ntype binary\n"
            + "cd ..\nmkdir gone\nrmdir gone\n"
            + extra
            + "greeting=hello there\necho $greeting\nhelp\nhelp get\nstop\n");

        assertFalse(result.isError(), result.getTerseMessage());
        // Uploads are put a.csv, put to copy.csv, and mput matching a.csv and b.csv, so 4;
        // downloads are get to fetched.csv plus mget of a.csv and b.csv, so 3; only delete
        // renamed.csv counts as a delete, since rmdir is not counted.
        assertEquals(List.of(4, 3, 1), List.of(result.getUploadCount(), result.getDownloadCount(), result.getDeleteCount()));
        assertEquals("alpha", Files.readString(home.resolve("in/a.csv")));
        assertEquals("beta", Files.readString(home.resolve("in/b.csv")));
        // c.txt never matched *.csv, copy.csv was renamed, the renamed copy was deleted, and gone
        // was removed.
        assertFalse(Files.exists(home.resolve("in/c.txt")) || Files.exists(home.resolve("in/renamed.csv"))
            || Files.exists(home.resolve("in/copy.csv")) || Files.exists(home.resolve("gone")));
        assertEquals("alpha", Files.readString(local.resolve("fetched.csv")));
        // After lcd down, mget writes into the down folder.
        assertEquals("alpha", Files.readString(down.resolve("a.csv")));
        assertEquals("beta", Files.readString(down.resolve("b.csv")));
        assertFalse(Files.exists(down.resolve("c.txt")));
        List<String> record = Files.readAllLines(recorded);
        // The recording starts at open, so the setting lines and the record command itself are not
        // written to it.
        assertEquals("open", record.get(0));
        // stop ends the script without being recorded.
        assertTrue(record.contains("mget *.csv") && !record.contains("stop"), record.toString());
        // The output holds the echoed variable, the help list naming mget, and the usage line
        // printed by help get.
        assertTrue(out.toString().contains("hello there") && out.toString().contains("mget")
            && out.toString().contains("get remotefile [localfile]"), out.toString());

        // a command's own error (a missing argument) stops the script; the connection stays open
        CommandResult bad = engine.executeScript("rename a.csv\nclose");
        assertEquals("Two filenames must be supplied\nScript stopped at line 1: rename a.csv", bad.getTerseMessage());
        // get with no file name is also an argument error, even while connected.
        assertTrue(bad.isError() && engine.executeLine("get").isError());
        assertFalse(engine.executeLine("close").isError());
        // After close, a remote command fails because the connection is gone.
        assertTrue(engine.executeLine("cd in").isError());
    }

    @Test
    void parserRoutesSetLinesAndStopsAtFirstError() {
        ScriptEngine engine = new ScriptEngine();
        // The comment and blank line are skipped, prot sets the protocol, the backquoted command
        // makes word equal hello, and the unknown command stops the script before the second echo.
        CommandResult result = engine.executeScript("# a comment\n\nprot = sftp\nword=`echo hello`\necho $word\n"
            + "frobnicate now\necho $word");

        assertTrue(result.isError());
        assertEquals(Protocol.SFTP, engine.getProtocol());
        String[] lines = result.getTerseMessage().split("\n");
        // The check starts at the message's third line: the echo output, the unknown-command
        // error, then the line where the script stopped.
        assertEquals(List.of("hello", "Unknown command 'frobnicate' - type 'help' for a list of commands",
            "Script stopped at line 6: frobnicate now"), List.of(lines).subList(2, lines.length));
        // No open was run, so remote commands report that there is no connection.
        assertTrue(engine.executeLine("cd in").getTerseMessage().contains("not connected"));
        // Echoing an undefined variable, or echoing with no argument, is an error.
        assertTrue(engine.executeLine("echo $nobody").isError());
        assertTrue(engine.executeLine("echo").isError());
    }
}
