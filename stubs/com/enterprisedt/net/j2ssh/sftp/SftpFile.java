/* Replacement for the edtFTPj/PRO class SftpFile, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.sftp;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A remote file or directory, by absolute path. When opened by
 * {@link SftpSubsystemClient} it has a handle, which for a directory
 * means its listing has not been read yet.
 */
public class SftpFile {

    private final String absolutePath;

    private final FileAttributes attrs;

    private final SftpSubsystemClient client;

    private String longname;

    private byte[] handle;

    public SftpFile(String absolutePath, FileAttributes attrs) {
        this(absolutePath, attrs, null);
    }

    public SftpFile(String absolutePath, FileAttributes attrs, SftpSubsystemClient client) {
        this.absolutePath = absolutePath;
        this.attrs = attrs;
        this.client = client;
    }

    SftpFile(String absolutePath, FileAttributes attrs, SftpSubsystemClient client, String longname) {
        this(absolutePath, attrs, client);
        this.longname = longname;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    /**
     * @return the last part of the path
     */
    public String getFilename() {
        return absolutePath.substring(absolutePath.lastIndexOf('/') + 1);
    }

    /**
     * @return the server's "ls -l" line, or one made from the attributes
     */
    public String getLongname() {
        if (longname == null && attrs != null) {
            String date = new SimpleDateFormat("MMM dd HH:mm", Locale.US)
                .format(new Date(attrs.getModifiedTime().longValue() * 1000L));
            longname = attrs.getPermissionsString() + " 1 " + attrs.getUID() + " " + attrs.getGID() + " "
                + attrs.getSize() + " " + date + " " + getFilename();
        }
        return longname;
    }

    public FileAttributes getAttributes() {
        return attrs;
    }

    public boolean isDirectory() {
        return attrs != null && attrs.isDirectory();
    }

    public boolean isFile() {
        return attrs != null && attrs.isFile();
    }

    public byte[] getHandle() {
        return handle;
    }

    void open() {
        handle = absolutePath.getBytes(StandardCharsets.UTF_8);
    }

    SftpSubsystemClient getClient() {
        return client;
    }

    public void close() {
        handle = null;
    }
}
