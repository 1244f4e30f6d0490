/* Replacement for the edtFTPj/PRO class DirectoryOperation, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh;

import com.enterprisedt.net.j2ssh.sftp.SftpFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a directory copy did, or would do: files new, updated, unchanged
 * and deleted (local File or remote SftpFile objects).
 */
public class DirectoryOperation {

    private final List<Object> newFiles = new ArrayList<Object>();

    private final List<Object> updatedFiles = new ArrayList<Object>();

    private final List<Object> unchangedFiles = new ArrayList<Object>();

    private final List<Object> deletedFiles = new ArrayList<Object>();

    public void addNewFile(File f) {
        newFiles.add(f);
    }

    public void addNewFile(SftpFile f) {
        newFiles.add(f);
    }

    public void addUpdatedFile(File f) {
        updatedFiles.add(f);
    }

    public void addUpdatedFile(SftpFile f) {
        updatedFiles.add(f);
    }

    public void addUnchangedFile(File f) {
        unchangedFiles.add(f);
    }

    public void addUnchangedFile(SftpFile f) {
        unchangedFiles.add(f);
    }

    public void addDeletedFile(File f) {
        deletedFiles.add(f);
    }

    public void addDeletedFile(SftpFile f) {
        deletedFiles.add(f);
    }

    /**
     * Adds the operations of a sub-directory, and the sub-directory itself.
     */
    public void addDirectoryOperation(DirectoryOperation op, File dir) {
        newFiles.addAll(op.newFiles);
        updatedFiles.addAll(op.updatedFiles);
        unchangedFiles.addAll(op.unchangedFiles);
        deletedFiles.addAll(op.deletedFiles);
        unchangedFiles.add(dir);
    }

    /**
     * @return true if a file of this name is new, updated or unchanged
     */
    public boolean containsFile(File f) {
        return contains(f.getName());
    }

    public boolean containsFile(SftpFile f) {
        return contains(f.getFilename());
    }

    private boolean contains(String name) {
        List<Object> all = new ArrayList<Object>(newFiles);
        all.addAll(updatedFiles);
        all.addAll(unchangedFiles);
        for (Object o : all) {
            String n = o instanceof File ? ((File) o).getName() : ((SftpFile) o).getFilename();
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
