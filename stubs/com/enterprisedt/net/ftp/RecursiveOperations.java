/* Replacement for the edtFTPj/PRO class RecursiveOperations, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.debug.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Operations on many files at once (mget, mput, mdelete, recursive rmdir), built on the
 * client interface. Filters are applied to file names only; directories are always
 * entered when recursing. It can pause after every so many files, to spare busy servers.
 */
public class RecursiveOperations {

    private static Logger log = Logger.getLogger("RecursiveOperations");

    private int countBeforeSleep = 100;

    private boolean sleepEnabled = false;

    /** pause in ms */
    private int sleepTime = 30000;

    /** files handled since the last pause */
    private int count;

    public int getCountBeforeSleep() {
        return countBeforeSleep;
    }

    public void setCountBeforeSleep(int countBeforeSleep) {
        this.countBeforeSleep = countBeforeSleep;
    }

    public boolean isSleepEnabled() {
        return sleepEnabled;
    }

    public void setSleepEnabled(boolean sleepEnabled) {
        this.sleepEnabled = sleepEnabled;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * Deletes the files of the current remote directory that the filter accepts.
     */
    public void deleteFilesCurrentDir(ProFTPClientInterface client, FileFilter filter)
        throws IOException, FTPException, ParseException {
        for (FTPFile f : list(client)) {
            if (!f.isDir() && filter.accept(new File(f.getName()))) {
                client.delete(f.getName());
                counted();
            }
        }
    }

    /**
     * Deletes the accepted files of a remote directory, and of its subdirectories if asked.
     */
    public void deleteFiles(ProFTPClientInterface client, String remoteDir, FileFilter filter, boolean recurse)
        throws IOException, FTPException, ParseException {
        String cwd = enter(client, remoteDir);
        try {
            deleteFilesCurrentDir(client, filter);
            if (recurse) {
                for (FTPFile f : list(client)) {
                    if (f.isDir()) {
                        deleteFiles(client, f.getName(), filter, true);
                    }
                }
            }
        } finally {
            client.chdir(cwd);
        }
    }

    /**
     * Removes a remote directory with everything in it.
     */
    public void delete(ProFTPClientInterface client, String remoteDir)
        throws IOException, FTPException, ParseException {
        String cwd = client.pwd();
        client.chdir(remoteDir);
        try {
            for (FTPFile f : list(client)) {
                if (f.isDir() && !f.isLink()) {
                    delete(client, f.getName());
                } else {
                    client.delete(f.getName());
                    counted();
                }
            }
        } finally {
            client.chdir(cwd);
        }
        client.rmdir(remoteDir);
    }

    /**
     * Downloads the accepted files of the current remote directory into a local directory.
     */
    public void getFilesFromCurrentDir(ProFTPClientInterface client, String localDir, FileFilter filter)
        throws IOException, FTPException, ParseException {
        File dir = new File(localDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create local directory " + dir);
        }
        for (FTPFile f : list(client)) {
            if (!f.isDir() && filter.accept(new File(f.getName()))) {
                client.get(new File(dir, f.getName()).getPath(), f.getName());
                counted();
            }
        }
    }

    /**
     * Downloads the accepted files of a remote directory into a local one, and its
     * subdirectories into local subdirectories if asked.
     */
    public void get(ProFTPClientInterface client, String localDir, String remoteDir, FileFilter filter,
                    boolean recurse) throws IOException, FTPException, ParseException {
        String cwd = enter(client, remoteDir);
        try {
            getFilesFromCurrentDir(client, localDir, filter);
            if (recurse) {
                for (FTPFile f : list(client)) {
                    if (f.isDir()) {
                        get(client, new File(localDir, f.getName()).getPath(), f.getName(), filter, true);
                    }
                }
            }
        } finally {
            client.chdir(cwd);
        }
    }

    /**
     * Uploads the accepted files of a local directory into the current remote directory.
     */
    public void putFilesIntoCurrentDir(ProFTPClientInterface client, String localDir, FileFilter filter)
        throws IOException, FTPException {
        for (File f : localFiles(localDir)) {
            if (f.isFile() && filter.accept(f)) {
                client.put(f.getPath(), f.getName());
                counted();
            }
        }
    }

    /**
     * Uploads the accepted files of a local directory into a remote one (made if missing),
     * and its subdirectories into remote subdirectories if asked.
     */
    public void put(ProFTPClientInterface client, String localDir, String remoteDir, FileFilter filter,
                    boolean recurse) throws IOException, FTPException {
        if (remoteDir != null && remoteDir.length() > 0 && !client.exists(remoteDir)) {
            client.mkdir(remoteDir);
        }
        String cwd = enter(client, remoteDir);
        try {
            putFilesIntoCurrentDir(client, localDir, filter);
            if (recurse) {
                for (File f : localFiles(localDir)) {
                    if (f.isDirectory()) {
                        put(client, f.getPath(), f.getName(), filter, true);
                    }
                }
            }
        } finally {
            client.chdir(cwd);
        }
    }

    /**
     * Changes into a remote directory; null or "" stays in the current one.
     *
     * @return the directory to return to
     */
    private static String enter(ProFTPClientInterface client, String remoteDir) throws IOException, FTPException {
        String cwd = client.pwd();
        if (remoteDir != null && remoteDir.length() > 0) {
            client.chdir(remoteDir);
        }
        return cwd;
    }

    private static File[] localFiles(String localDir) throws IOException {
        File[] files = new File(localDir).listFiles();
        if (files == null) {
            throw new IOException("Not a local directory: " + localDir);
        }
        return files;
    }

    /** the entries of the current remote directory, without "." and ".." */
    private static FTPFile[] list(ProFTPClientInterface client) throws IOException, FTPException, ParseException {
        FTPFile[] all = client.dirDetails(".");
        List<FTPFile> files = new ArrayList<FTPFile>();
        for (FTPFile f : all) {
            if (!f.getName().equals(".") && !f.getName().equals("..")) {
                files.add(f);
            }
        }
        return files.toArray(new FTPFile[files.size()]);
    }

    /** counts one file, pausing when the count is reached */
    private void counted() {
        count++;
        if (sleepEnabled && count >= countBeforeSleep) {
            count = 0;
            log.debug("Sleeping for " + sleepTime + " ms");
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
