package com.nortetix.ftpeek;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Test helper: an Apache FtpServer on a free localhost port, with the user "user" (password
 * "secret") whose home is a new temporary folder.
 */
public final class FtpTestServer {

    public static final String USER = "user";

    public static final String PASSWORD = "secret";

    /** "127.0.0.1:port" */
    public final String hostPort;

    /**
     * The port the listener actually bound, read after the server started.
     */
    public final int port;

    /** the user's home folder */
    public final File home;

    private final FtpServer server;

    /**
     * Private, so instances come only from start(), once the server is already running.
     */
    private FtpTestServer(FtpServer server, int port, File home) {
        this.server = server;
        this.port = port;
        this.hostPort = "127.0.0.1:" + port;
        this.home = home;
    }

    public static FtpTestServer start() throws Exception {
        File home = Files.createTempDirectory("ftphome").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; listener.getPort() gives the real one only
        // after server.start().
        listenerFactory.setPort(0);
        Listener listener = listenerFactory.createListener();
        factory.addListener("default", listener);
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Passwords are stored and compared as plain text, so setPassword(PASSWORD) works without
        // hashing.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // Without WritePermission the user could only read, and uploads, MakeDir, Rename and
        // deletes would be refused.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);
        FtpServer server = factory.createServer();
        server.start();
        return new FtpTestServer(server, listener.getPort(), home);
    }

    public void stop() {
        server.stop();
    }
}
