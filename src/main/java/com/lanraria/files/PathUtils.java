package com.lanraria.files;

import java.io.File;

public class PathUtils
{
    /**
     * Checks if the path is absolute. Both "/" and "\\" are accepted as path separator. This is general version that
     * will work on both Windows and Linux platforms.
     */
    public static boolean isAbsolutePath(final String path)
    {
        boolean result = false;

        if (path != null)
        {
            final String normalizedPath = normalizePath(path);
            // Only a leading separator counts, so a drive-letter path such as "C:\\x" is not
            // absolute. Empty or null paths give false.
            result = (normalizedPath.length() >= 1 && normalizedPath.charAt(0) == File.separatorChar);
        }

        return result;
    }

    /**
     * Joins two paths. If the path2 is an absolute path, it will be returned (not combined with path1).
     */
    public static String joinPaths(final String path1, final String path2)
    {
        String x = normalizePath(path1);
        String y = normalizePath(path2);

        // For example, on a '/' system ("a/b", "c") gives "a/b/c" and ("a", "/c") gives "/c". A
        // null or empty second path returns the first.
        if (y == null || y.length() == 0)
        {
            return x;
        }
        else if (x == null || x.length() == 0 || isAbsolutePath(y))
        {
            return y;
        }
        else
        {
            final char xEnd = x.charAt(x.length() - 1);

            return (xEnd == File.separatorChar) ? (x + y) : (x + File.separatorChar + y);
        }
    }

    /**
     * Returns file name without path portion in it.
     *
     * @return fileName
     */
    public static String getFileName(final String path)
    {
        String result = path;

        if (path != null)
        {
            final String normalizedPath = normalizePath(path);
            if (org.apache.commons.lang3.StringUtils.endsWith(normalizedPath, File.separator))
            {
                result = "";
            }
            else
            {
                int lastIndex = normalizedPath.lastIndexOf(File.separatorChar);
                // With no separator the whole path is the name; a trailing separator yields "".
                result = lastIndex != -1 ? normalizedPath.substring(lastIndex + 1) : normalizedPath;
            }
        }

        return result;
    }

    /**
     * Normalizes paths by replacing both forward and backslash by File.Separator.
     */
    public static String normalizePath(String path)
    {
        String normalizedPath = path;

        if (path != null)
        {
        	// Only the foreign separator is replaced: on '/' systems "a\\b" becomes "a/b". Null is
        	// returned as null.
        	if(File.separatorChar == '\\')
        		normalizedPath = path.replace('/', File.separatorChar);
            else
        		normalizedPath = path.replace('\\', File.separatorChar);
        }

        return normalizedPath;
    }
}
