package com.nortetix.fmkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginStartTest {

    /** The plug-in's start: init completes, FTPeek's functions are registered, and FTPeek_Version answers. */
    @Test
    void startsAndAnswersVersion() throws IOException {
        PipeParent plugin = PluginHarness.plugin();

        assertTrue(plugin.getFunctionNames().contains("FTPeek_Version"), plugin.getFunctionNames().toString());
        assertEquals(deployedVersion(), plugin.call("FTPeek_Version"));
    }

    /** The user's start: a child process started by PipeParent answers too, and ends on shutdown. */
    @Test
    void childProcessAnswersVersion() throws IOException {
        PipeParent parent = PipeParent.startChild();
        parent.init();
        assertEquals(deployedVersion(), parent.call("FTPeek_Version"));
        parent.shutdown();
    }

    private static String deployedVersion() throws IOException {
        Properties deployment = new Properties();
        try (InputStream in = PluginStartTest.class.getResourceAsStream("/deployment.properties")) {
            deployment.load(in);
        }
        return deployment.getProperty("version");
    }
}
