/* Replacement for the edtFTPj/PRO class FileAttributes, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.sftp;

import com.enterprisedt.net.j2ssh.io.UnsignedInteger32;
import com.jcraft.jsch.SftpATTRS;

/**
 * The attributes of a remote file. Attributes read from the server are all
 * present (zero when the server sent none); the setters mark what
 * {@link SftpSubsystemClient#setAttributes} changes on the server.
 */
public class FileAttributes {

    private static final int S_IFMT = 0170000;

    private long size;

    private UnsignedInteger32 uid = new UnsignedInteger32(0);

    private UnsignedInteger32 gid = new UnsignedInteger32(0);

    private UnsignedInteger32 permissions = new UnsignedInteger32(0);

    private UnsignedInteger32 atime = new UnsignedInteger32(0);

    private UnsignedInteger32 mtime = new UnsignedInteger32(0);

    /** which attributes the setters changed */
    boolean uidSet, gidSet, permissionsSet, timesSet;

    public FileAttributes() {
    }

    FileAttributes(SftpATTRS attrs) {
        size = attrs.getSize();
        uid = new UnsignedInteger32(attrs.getUId());
        gid = new UnsignedInteger32(attrs.getGId());
        permissions = new UnsignedInteger32(attrs.getPermissions());
        atime = new UnsignedInteger32(attrs.getATime());
        mtime = new UnsignedInteger32(attrs.getMTime());
    }

    /**
     * @return the size in bytes
     */
    public Long getSize() {
        return size;
    }

    public UnsignedInteger32 getPermissions() {
        return permissions;
    }

    /**
     * @param permissions the mode bits, or null to leave them as they are
     */
    public void setPermissions(UnsignedInteger32 permissions) {
        permissionsSet = permissions != null;
        this.permissions = permissions != null ? permissions : new UnsignedInteger32(0);
    }

    public UnsignedInteger32 getUID() {
        return uid;
    }

    public void setUID(UnsignedInteger32 uid) {
        this.uid = uid;
        uidSet = true;
    }

    public UnsignedInteger32 getGID() {
        return gid;
    }

    public void setGID(UnsignedInteger32 gid) {
        this.gid = gid;
        gidSet = true;
    }

    /**
     * @return the last access time in seconds since 1970
     */
    public UnsignedInteger32 getAccessedTime() {
        return atime;
    }

    /**
     * @return the last modification time in seconds since 1970
     */
    public UnsignedInteger32 getModifiedTime() {
        return mtime;
    }

    public void setTimes(UnsignedInteger32 atime, UnsignedInteger32 mtime) {
        this.atime = atime;
        this.mtime = mtime;
        timesSet = true;
    }

    public boolean isDirectory() {
        return (permissions.intValue() & S_IFMT) == 0040000;
    }

    public boolean isFile() {
        return (permissions.intValue() & S_IFMT) == 0100000;
    }

    public boolean isLink() {
        return (permissions.intValue() & S_IFMT) == 0120000;
    }

    /**
     * @return the permissions as in "ls -l", e.g. "drwxr-xr-x"
     */
    public String getPermissionsString() {
        StringBuilder sb = new StringBuilder(isDirectory() ? "d" : isLink() ? "l" : "-");
        String rwx = "rwx";
        for (int bit = 8; bit >= 0; bit--) {
            sb.append((permissions.intValue() & (1 << bit)) != 0 ? rwx.charAt(2 - bit % 3) : '-');
        }
        return sb.toString();
    }
}
