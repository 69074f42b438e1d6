/*
 * Extracts a zip stream into a target directory, creating folders as needed and rejecting any
 * entry whose canonical path falls outside it. Entries are handled in stream order, each file
 * copied through one reused buffer.
 */
package com.lanraria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {

	/**
	 * Creates dir and missing parents recursively; null counts as success, and an existing
	 * non-directory returns false.
	 */
	private static boolean ensureDirectory(File dir) {
		if (dir == null) {
            return true;
        }
		if (!dir.exists()) {
			File parent = dir.getParentFile();
			if (parent != null && !ensureDirectory(parent)) {
                return false;
            }
			return dir.mkdirs();
		}
		return dir.isDirectory();
	}

	public static void unzip(InputStream in, String targetDirectoryPath) throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		try {
		ZipEntry ze = null;
		byte[] buf = new byte[100 * 1024];
		String basePath = new File(targetDirectoryPath).getCanonicalPath();
		while ((ze = zin.getNextEntry()) != null) {
			File target = new File(targetDirectoryPath, ze.getName());
			// reject entries that would end up outside of the target directory
			String targetPath = target.getCanonicalPath();
			// The added separator stops a sibling such as "outbox" passing as inside "out".
			if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
				throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
			}
			Log.logDebug(Log.Facility.kioskAndroid, 0, "Unzipping " + target.getAbsolutePath());
			if (ze.isDirectory()) {
				ensureDirectory(target);
			} else {
				// If the parent cannot be created, the entry is skipped without error.
				if (ensureDirectory(target.getParentFile())) {
					FileOutputStream fout = new FileOutputStream(target);
					try {
					while (true) {
						int readBytes = zin.read(buf, 0, buf.length);
						// read returns -1 at the end of the current entry.
						if (readBytes <= 0) {
							break;
						}
						fout.write(buf, 0, readBytes);
					}
					zin.closeEntry();
					} finally {
					fout.close();
					}
				}
			}
		}
		} finally {
		// Closing zin also closes the caller's stream.
		zin.close();
		}
	}

}
