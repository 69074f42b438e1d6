/*
 * Maps URIs with the sk scheme to filesystem locations. uriToPath accepts a URI only if its first
 * path segment is one of three allowed roots, checked both before and after canonicalization, and
 * returns the canonical path without its leading slash. resolveFile handles only URIs whose first
 * segment is data. It resolves them under dataDir when that is set, otherwise under a LanraRia
 * folder on external storage, and returns null for any result that canonicalizes outside that
 * base.
 */
package com.lanraria.core;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SkUriResolver {
	File dataDir;
	
	public SkUriResolver() {
		String dirString = "";
		if (!dirString.isEmpty()) {
			File dir = new File(dirString);
			// dataDir is set only to a directory that already exists or was just created.
			if (dir.exists() && dir.isDirectory() || !dir.exists() && dir.mkdirs()) {
				dataDir=dir;
			}
		}
	}
	
	public String uriToPath(Uri uri) {
		String path = null;
		if (uri.getScheme().equals("sk")) {
			List<String> pathSegements = uri.getPathSegments();
			if (isAllowedRoot(pathSegements)) {
				try {
					// Canonicalizing resolves ".." and symlinks, and substring(1) drops the
					// leading slash. For example, /lanraRia/a/../b becomes the segments lanraRia
					// and b. The second root check then rejects a path such as /lanraRia/../etc
					// that passed the first.
					List<String> canonicalPathSegements = Arrays.asList(
							new File(uri.getPath()).getCanonicalPath().substring(1)
							.split("/"));
					if (isAllowedRoot(canonicalPathSegements)) {
						path = join(canonicalPathSegements, "/");
					}
				} catch (IOException e) {
				}
			}
		}
		return path;
	}
	
	private boolean isAllowedRoot(List<String> pathSegements) {
		// An empty segment list is refused.
		if (pathSegements.size()<1) {
			return false;
		}
		String root = pathSegements.get(0);
		// Roots match without regard to case, so LANRARIA is accepted too.
		return root.equalsIgnoreCase("lanraRia")
				|| root.equalsIgnoreCase("provisio")
				|| root.equalsIgnoreCase("external");
	}
	
	public File resolveFile(Uri uri) {
		if (!uri.getScheme().equals("sk")) {
			return null;
		}
		List<String> path = uri.getPathSegments();
		if (path.size()<1 || !path.get(0).equals("data")) {
			return null;
		}
		
		// A null dataDir sends resolution to the external storage branch below.
		if (dataDir != null) {
			if (path.size()>1) {
				// The segments after data are joined and resolved under dataDir; for example,
				// sk:/data/a/b resolves to dataDir/a/b.
				return insideBase(dataDir, new File(dataDir, join(path.subList(1, path.size()), "/")));	
			}
			return dataDir;
		}
		
		File dir = Environment.getExternalStorageDirectory();
		if (dir == null) {
			return null;
		}

		File baseDir = new File(dir, "LanraRia");
	    // Here the whole URI path, including the data segment, is appended, so sk:/data/x maps to
	    // LanraRia/data/x under external storage.
	    return insideBase(baseDir, new File(baseDir, uri.getPath()));	
	}
	
	private static File insideBase(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Adding the separator stops a sibling such as /base2 from passing as inside /base;
			// the base itself is also accepted.
			if (filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
				return file;
			}
		} catch (IOException e) {
		}
		return null;
	}
	
	static String join(Collection<String> s, String delimiter) {
	     StringBuilder builder = new StringBuilder();
	     Iterator<String> iter = s.iterator();
	     while (iter.hasNext()) {
	         builder.append(iter.next());
	         // The delimiter goes only between items, so an empty collection gives an empty string
	         // and a single item comes back unchanged.
	         if (!iter.hasNext()) {
	           break;                  
	         }
	         builder.append(delimiter);
	     }
	     return builder.toString();
	 } 
}
