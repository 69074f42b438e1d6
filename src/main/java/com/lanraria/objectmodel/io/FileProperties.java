package com.lanraria.objectmodel.io;

/**
 * What io.filesystem.getProperties tells a page about a file.
 */
public class FileProperties {
	public boolean isDirectory;
	public boolean isHidden;
	public long lastModified;
	public long size;

	public FileProperties() {
	}
}
