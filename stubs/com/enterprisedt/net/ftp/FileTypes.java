/* Replacement for the edtFTPj/PRO class FileTypes, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File name extensions that say a file is text (ASCII) or not (BINARY), for choosing
 * the transfer type automatically.
 */
public class FileTypes {

    public static final FileTypes ASCII = new FileTypes("asp", "bat", "c", "cfg", "cpp", "css", "csv", "h",
        "htm", "html", "ini", "java", "js", "json", "log", "md", "php", "pl", "properties", "py", "sh", "sql",
        "txt", "xml");

    public static final FileTypes BINARY = new FileTypes("7z", "bin", "bmp", "class", "dll", "doc", "docx",
        "exe", "fmp12", "gif", "gz", "jar", "jpeg", "jpg", "mov", "mp3", "mp4", "pdf", "png", "so", "tar",
        "tgz", "tif", "tiff", "xls", "xlsx", "zip");

    private final Set<String> extensions;

    private FileTypes(String... extensions) {
        this.extensions = new HashSet<String>(Arrays.asList(extensions));
    }

    /**
     * @param fileName a file name or path
     * @return true if its extension is one of this type's
     */
    public boolean matches(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && extensions.contains(fileName.substring(dot + 1).toLowerCase(Locale.US));
    }
}
