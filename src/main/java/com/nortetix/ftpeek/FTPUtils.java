package com.nortetix.ftpeek;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listings of local directories for the ScanLocalDirectory and ScanLocalDir jobs.
 */
public class FTPUtils
{
    /**
     * @return the files and directories in dir, sorted by name, each directory followed by its contents when recursive;
     * empty if dir is not a readable directory
     */
    public static File[] scanDirectoryFiles(File dir, boolean recursive)
    {
        List<File> result = new ArrayList<File>();
        addFiles(dir, recursive, result);
        return result.toArray(new File[0]);
    }

    /**
     * @return the paths of scanDirectoryFiles relative to dir, one a line
     */
    public static String scanDirectory(File dir, boolean recursive)
    {
        StringBuilder result = new StringBuilder();
        for (File file : scanDirectoryFiles(dir, recursive))
        {
            result.append(dir.toPath().relativize(file.toPath())).append('\n');
        }
        return result.toString();
    }

    private static void addFiles(File dir, boolean recursive, List<File> result)
    {
        File[] files = dir.listFiles();
        if (files == null)
        {
            return;
        }
        Arrays.sort(files);
        for (File file : files)
        {
            result.add(file);
            if (recursive && file.isDirectory())
            {
                addFiles(file, true, result);
            }
        }
    }
}
