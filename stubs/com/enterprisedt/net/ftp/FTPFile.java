/* Replacement for the edtFTPj/PRO class FTPFile, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.util.Date;

/**
 * One entry of a remote directory listing.
 */
public class FTPFile {

    /** the listing line the entry came from */
    private final String raw;

    /**
     * Holds one parsed listing entry: the raw line, name, size, directory flag and date are fixed
     * at construction, while owner, group, path, permissions and link details are filled in later
     * through setters.
     */
    private final String name;

    private final long size;

    private final boolean dir;

    private final Date lastModified;

    private String owner;

    private String group;

    /** directory holding the entry */
    private String path;

    private String permissions;

    private boolean link;

    private String linkedName;

    public FTPFile(String raw, String name, long size, boolean isDir, Date lastModified) {
        this.raw = raw;
        this.name = name;
        this.size = size;
        this.dir = isDir;
        this.lastModified = lastModified;
    }

    public String getRaw() {
        return raw;
    }

    public String getName() {
        return name;
    }

    public long size() {
        return size;
    }

    public boolean isDir() {
        return dir;
    }

    public boolean isFile() {
        return !dir && !link;
    }

    public Date lastModified() {
        return lastModified;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public String getLinkedName() {
        return linkedName;
    }

    public void setLinkedName(String linkedName) {
        this.linkedName = linkedName;
    }

    @Override
    public String toString() {
        return raw != null ? raw : name;
    }
}
