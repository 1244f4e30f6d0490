/* Replacement for the edtFTPj/PRO class SftpSubsystemClient, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.sftp;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.j2ssh.connection.ChannelEventListener;
import com.enterprisedt.util.debug.Logger;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The SFTP subsystem of an SSH connection, handed on to jsch's ChannelSftp.
 * Paths are absolute. Server status codes travel as the reply code of
 * FTPException (2 = no such file).
 */
public class SftpSubsystemClient {

    private static Logger log = Logger.getLogger("SftpSubsystemClient");

    private final ChannelSftp channel;

    public SftpSubsystemClient(ChannelSftp channel) {
        this.channel = channel;
    }

    static FTPException error(SftpException ex) {
        return new FTPException(ex.getMessage(), ex.id);
    }

    /**
     * @return the directory the server starts in
     */
    public String getDefaultDirectory() throws FTPException {
        try {
            return channel.pwd();
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    /**
     * @param encoding character set of file names
     */
    public void setControlEncoding(String encoding) throws FTPException {
        try {
            channel.setFilenameEncoding(Charset.forName(encoding));
        } catch (IllegalArgumentException ex) {
            throw new FTPException("Unsupported encoding: " + encoding);
        }
    }

    /**
     * The SSH connection's socket timeout bounds every response; nothing more to set.
     */
    public void setServerResponseTimeout(long timeout) {
    }

    /**
     * @return the directory, with its absolute path
     * @throws FTPException if it is missing or not a directory
     */
    public SftpFile openDirectory(String path) throws FTPException {
        try {
            String absolute = channel.realpath(path);
            SftpFile dir = new SftpFile(absolute, getAttributes(absolute), this);
            openDirectory(dir);
            return dir;
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    public void openDirectory(SftpFile dir) throws FTPException {
        FileAttributes attrs = dir.getAttributes() != null ? dir.getAttributes() : getAttributes(dir.getAbsolutePath());
        if (!attrs.isDirectory()) {
            throw new FTPException("Not a directory: " + dir.getAbsolutePath());
        }
        dir.open();
    }

    /**
     * Reads the entries of an opened directory ("." and ".." included) that pass the filter,
     * adding them to the list and handing them to the callback.
     *
     * @return the number of entries, or -1 once the listing has been read
     */
    public int listChildren(SftpFile dir, List children, FileFilter filter, DirectoryListCallback callback)
        throws IOException, FTPException {
        if (dir.getHandle() == null) {
            return -1;
        }
        dir.close();
        final String parent = dir.getAbsolutePath().endsWith("/") ? dir.getAbsolutePath() : dir.getAbsolutePath() + "/";
        final List<SftpFile> entries = new ArrayList<SftpFile>();
        try {
            channel.ls(parent, entry -> {
                entries.add(new SftpFile(parent + entry.getFilename(), new FileAttributes(entry.getAttrs()),
                    this, entry.getLongname()));
                return ChannelSftp.LsEntrySelector.CONTINUE;
            });
        } catch (SftpException ex) {
            throw error(ex);
        }
        int count = 0;
        for (SftpFile file : entries) {
            if (filter != null && !filter.accept(new File(file.getFilename()))) {
                continue;
            }
            if (children != null) {
                children.add(file);
            }
            if (callback != null) {
                callback.listDirectoryEntry(file);
            }
            count++;
        }
        return count;
    }

    public void closeHandle(byte[] handle) {
    }

    public String getAbsolutePath(String path) throws FTPException {
        try {
            return channel.realpath(path);
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    public FileAttributes getAttributes(String path) throws FTPException {
        try {
            return new FileAttributes(channel.stat(path));
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    /**
     * Applies the attributes changed through the setters of attrs.
     */
    public void setAttributes(String path, FileAttributes attrs) throws FTPException {
        try {
            if (attrs.timesSet) {
                channel.setMtime(path, attrs.getModifiedTime().intValue());
            }
            if (attrs.permissionsSet) {
                channel.chmod(attrs.getPermissions().intValue(), path);
            }
            if (attrs.uidSet) {
                channel.chown(attrs.getUID().intValue(), path);
            }
            if (attrs.gidSet) {
                channel.chgrp(attrs.getGID().intValue(), path);
            }
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    public void makeDirectory(String path) throws FTPException {
        try {
            channel.mkdir(path);
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    public void removeFile(String path) throws FTPException {
        try {
            channel.rm(path);
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    public void removeDirectory(String path) throws FTPException {
        try {
            channel.rmdir(path);
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    public void renameFile(String from, String to) throws FTPException {
        try {
            channel.rename(from, to);
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    public void createSymbolicLink(String target, String link) throws FTPException {
        try {
            channel.symlink(target, link);
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    public String getSymbolicLinkTarget(String link) throws FTPException {
        try {
            return channel.readlink(link);
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    public void changePermissions(String path, int permissions) throws FTPException {
        try {
            channel.chmod(permissions, path);
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    /**
     * Opens a file by name; the transfer starts with the stream made on it
     * ({@link SftpFileInputStream} reads, {@link SftpFileOutputStream} writes).
     *
     * @param flags SSH_FXF_* flags (1 read, 2 write, 8 create, 16 truncate)
     */
    public SftpFile openFile(String path, int flags) throws FTPException {
        return openFile(path, flags, null);
    }

    /**
     * @param attrs attributes for a new file; SftpClient sets its permissions after the upload
     */
    public SftpFile openFile(String path, int flags, FileAttributes attrs) throws FTPException {
        SftpFile file = new SftpFile(path, attrs, this);
        file.open();
        return file;
    }

    InputStream get(String path, long skip) throws FTPException {
        try {
            return channel.get(path, null, skip);
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    OutputStream put(String path, boolean append) throws FTPException {
        try {
            return channel.put(path, append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
        } catch (SftpException ex) {
            throw error(ex);
        }
    }

    public boolean isClosed() {
        return channel.isClosed() || !channel.isConnected();
    }

    public boolean isOpen() {
        return channel.isConnected();
    }

    public void close() throws IOException {
        log.debug("Closing the SFTP channel");
        channel.disconnect();
    }

    /**
     * Channel events are not reported; the listener is not kept.
     */
    public void addEventListener(ChannelEventListener l) {
    }
}
