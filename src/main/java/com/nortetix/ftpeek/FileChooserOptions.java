/*
 * Holds the settings for a file chooser: an initial directory, a title, an integer file-selection
 * mode and whether to use the native dialog. The three-argument constructor sets only the first
 * three.
 */
package com.nortetix.ftpeek;

import java.io.File;

public final class FileChooserOptions {

    private File initialDir;
    private String title;
    private int fileSelectionMode;
    /**
     * Starts true, and neither constructor changes it, so native use stays on unless
     * setUseNative(false) is called.
     */
    private boolean useNative = true;

    public FileChooserOptions() {
    }

    public FileChooserOptions(File initialDir, int fileSelectionMode, String title) {
        this.initialDir = initialDir;
        this.title = title;
        this.fileSelectionMode = fileSelectionMode;
    }

    public File getInitialDir() {
        return initialDir;
    }

    public void setInitialDir(File initialDir) {
        this.initialDir = initialDir;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getFileSelectionMode() {
        return fileSelectionMode;
    }

    public void setFileSelectionMode(int fileSelectionMode) {
        this.fileSelectionMode = fileSelectionMode;
    }

    public boolean isUseNative() {
        return useNative;
    }

    public void setUseNative(boolean useNative) {
        this.useNative = useNative;
    }

}
