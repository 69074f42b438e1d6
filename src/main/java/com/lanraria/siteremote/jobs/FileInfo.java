/*
 * A serializable record describing a file by directory, name, version, size and timestamps.
 * Equality and hashing use only name, directory and size, both in a null-tolerant way, so entries
 * that differ only in version or dates compare equal. toString joins directory and name with the
 * platform separator.
 */
package com.lanraria.siteremote.jobs;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class FileInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String directory;
    public String name;
    public String version;
    public long size;
    public DateTime created;
    public DateTime modified;
    
    public boolean equals(Object obj)
    {
    	boolean result = false;
    	if (obj instanceof FileInfo)
    	{
    		FileInfo fi = (FileInfo)obj;
    		// Two null names or two null directories count as equal.
    		if ((name == null ? fi.name == null : name.equals(fi.name))
    				&& (directory == null ? fi.directory == null : directory.equals(fi.directory))
    				&& (size == fi.size))
    			result = true;
    	}
    	return result;
    }
    
    public int hashCode()
    {
    	int result = 17;
    	result = 31 * result + (name == null ? 0 : name.hashCode());
    	result = 31 * result + (directory == null ? 0 : directory.hashCode());
    	// Folds the 64-bit size into an int by XOR-ing its high and low halves, consistent with
    	// equals comparing size.
    	result = 31 * result + (int)(size ^ (size >>> 32));
    	return result;
    }
    
    public FileInfo()
    {
    	
    }
    
    /**
     * size is not set by this constructor and stays 0, which still takes part in equals and
     * hashCode.
     */
    public FileInfo(String directory, String name, String version, DateTime created, DateTime modified)
    {
    	this.directory = directory;
    	this.name = name;
    	this.version = version;
    	this.created = created;
    	this.modified = modified;
    }
    
    public String toString()
    {
    	String result = "";
    	// Example: directory "logs" and name "a.txt" give "logs/a.txt" on Android. An empty
    	// directory gives just the name, and both empty give "".
    	if (StringUtils.isNotEmpty(this.directory))
    		result = this.directory + File.separatorChar;
    	if (StringUtils.isNotEmpty(this.name))
        	result += this.name;
    	return result; 
    }
}
