/*
 * Static file-system helpers for deleting, copying, resolving app data paths and reporting storage
 * space. The public delete methods check the argument and its type, then share the recursive
 * deleteFileOrDirectory. copyFile and copyDirectory first clear or prepare the target, using those
 * delete methods when overwriting is allowed, and then copy. copyDirectory recurses into itself
 * and calls copyFile for each file. A null argument raises ArgumentNullException, a missing path
 * raises FileNotFoundException, and other failures raise IOException naming the path. Space
 * figures are StatFs block counts multiplied by block size.
 */
package com.lanraria.files;

import android.content.Context;
import android.os.StatFs;

import com.lanraria.core.AssetProvider;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.ArgumentNullException;
import com.lanraria.siteremote.ArgumentNullOrBlankException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class FileUtils 
{
    /**  Deletes a file */
    public static void deleteFile(File file, boolean overrideReadOnly) throws IOException 
    {
        if (file == null)
            throw new ArgumentNullException("file");
        
        // A missing path passes this check and is reported as FileNotFoundException by
        // deleteFileOrDirectory.
        if (file.exists() && !file.isFile())
            throw new IOException(String.format("The element '%s' is not a file", file));
           
        // The recursive flag has no effect when the target is a plain file.
        deleteFileOrDirectory(file, true, overrideReadOnly);
    }

    /** Deletes a directory and all its items */
    public static void deleteDirectory(File directory, boolean recursive, boolean overrideReadOnly) throws IOException 
    {
        if (directory == null)
            throw new ArgumentNullException("directory");
 
        // A missing directory passes here and fails in deleteFileOrDirectory, after the type
        // check.
        if (directory.exists() && !directory.isDirectory())
            throw new IOException(String.format("The element '%s' is not a directory", directory));
        
        deleteFileOrDirectory(directory, recursive, overrideReadOnly);
    }

    /** Deletes all items from a directory */
    public static void deleteDirectoryContents(File directory, boolean recursive, boolean overrideReadOnly) throws IOException 
    {
        if (directory == null)
            throw new ArgumentNullException("directory");
        
        // Unlike the other public deletes, existence is checked before the type, and the directory
        // itself is never removed.
        if (!directory.exists())
            throw new FileNotFoundException(String.format("Could not find file or directory '%s'", directory));
        
        // Write permission is forced only when the entry is not writable and the override is
        // requested; if forcing fails, the call stops with an IOException.
        if (!directory.canWrite() && overrideReadOnly && !directory.setWritable(true))
            throw new IOException(String.format("Could not remove 'read only' from the file '%s'", directory));
        
        if (!directory.isDirectory())
            throw new IOException(String.format("It's not a directory '%s'", directory));
            
        String[] list = directory.list();

        if (list != null) 
        {
            for (int i = 0; i < list.length; i++) 
            {
                File element = new File(directory, list[i]);
                
                if (recursive || element.isFile()) // if not recursive, only the files are deleted, subdirectories stay
                    deleteFileOrDirectory(element, recursive, overrideReadOnly);
            }
        } // if
    } // deleteDirectoryContents

    /**
     * Shared worker: re-checks existence and write permission for every entry it visits, deletes
     * files directly, and empties a directory before deleting it.
     */
    private static void deleteFileOrDirectory(File file, boolean recursive, boolean overrideReadOnly) throws IOException 
    {
        if (file == null)
            throw new ArgumentNullException("file");
        
        if (!file.exists())
            throw new FileNotFoundException(String.format("Could not find file or directory '%s'", file));
        
        // Without overrideReadOnly, a read-only entry is still attempted, so the failure then
        // comes from delete itself.
        if (!file.canWrite() && overrideReadOnly && !file.setWritable(true))
            throw new IOException(String.format("Could not remove 'read only' from the file '%s'", file));
            
        if (file.isFile())
        {
            if (!file.delete())
                throw new IOException(String.format("Could not delete the file '%s'", file));
        }
        else 
        {
            // A null listing is treated as an empty directory, so the directory itself is still
            // deleted.
            String[] list = file.list();
            boolean allDeleted = true;

            if (list != null) 
            {
                for (int i = 0; i < list.length; i++) 
                {
                    File element = new File(file, list[i]);
                    if (recursive || element.isFile())
                        deleteFileOrDirectory(element, recursive, overrideReadOnly);
                    else
                        allDeleted = false;
                    
                }
            }
            
            if (allDeleted && !file.delete())
                throw new IOException(String.format("Could not delete the file '%s'", file));
        }
    } // deleteFileOrDirectory
    
    /** Copies a file to the specified location */
    public static void copyFile(File sourceFile, File targetFile) throws IOException 
    {
        // Defaults to failing on an existing target and leaving read-only attributes alone.
        copyFile(sourceFile, targetFile, false, false);
    }
    
    /** Copies a file to the specified location */
    public static void copyFile(File sourceFile, File targetFile, boolean overrideExisting, boolean overrideReadOnly) throws IOException 
    {
        if (sourceFile == null)
            throw new ArgumentNullException("sourceFile");
        
        if (targetFile == null)
            throw new ArgumentNullException("targetFile");
        
        if (!sourceFile.exists())
            throw new FileNotFoundException(String.format("Could not find file '%s'", sourceFile));
            
        // An existing target is an error unless overrideExisting is set; a file or directory found
        // there is removed entirely, the directory with all its contents.
        if (targetFile.exists())
        {
            if (!overrideExisting)
                throw new IOException(String.format("The file '%s' already exists", targetFile));
            
            if (!targetFile.canWrite() && overrideReadOnly && !targetFile.setWritable(true))
                throw new IOException(String.format("Cannot remove 'read only' from '%s'", targetFile));
        
            if (targetFile.isFile())
                deleteFile(targetFile, overrideReadOnly);
            
            if (targetFile.isDirectory())
                deleteDirectory(targetFile, true, overrideReadOnly);
        } 
        
        if (!targetFile.exists())
        {
            File parentDirectory = targetFile.getParentFile();
            
            // The parent is never created here; it must already exist.
            if (parentDirectory != null && !parentDirectory.exists())
                throw new IOException(String.format("Could not find a part of the path '%s'", parentDirectory));
            
            targetFile.createNewFile();
        }
        
        FileChannel in = null, out = null;
        FileInputStream stream1 = null;
        FileOutputStream stream2 = null;
        
        try 
        {
            stream1 = new FileInputStream(sourceFile);
            stream2 = new FileOutputStream(targetFile);            
            
            in = stream1.getChannel();
            out = stream2.getChannel();
           
            if (in == null)
                throw new IOException("Failed to get source channel");
            if (out == null)
                throw new IOException("Failed to get destination channel");
                
            // A single transferFrom call from position 0 is expected to move the whole source. A
            // shorter count raises IOException, and the target may then hold a partial copy.
            long bytesTransferred = out.transferFrom(in, 0, in.size());
            
            if (bytesTransferred != in.size())
                throw new IOException("Failed to copy the file '" + sourceFile.getName() + "'");
        }           
        finally 
        {
            if (in != null)
                in.close();
            if (out != null)
                out.close();                
            if (stream1 != null)
                stream1.close();
            if (stream2 != null)
                stream2.close();
        }
    }

    /** Copies all items from a directory to the specified location */
    public static void copyDirectory(File sourceLocation , File targetLocation, boolean recursive, boolean overrideExisting, boolean overrideReadOnly) throws IOException 
    {
        if (sourceLocation == null)
            throw new ArgumentNullException("sourceLocation");
        
        if (targetLocation == null)
            throw new ArgumentNullException("targetLocation");
        
        if (!sourceLocation.exists())
            throw new FileNotFoundException(String.format("Could not find directory '%s'", sourceLocation));
        
        if (!sourceLocation.isDirectory())
            throw new IOException(String.format("The element '%s' is not a directory", sourceLocation));
        
        // An existing directory is kept and copied into as a merge target, while an existing file
        // at that path is replaced by a new directory.
        if (targetLocation.exists())
        {
            if (!overrideExisting)
                throw new IOException(String.format("The directory or file '%s' already exists", targetLocation));
            
            if (!targetLocation.canWrite() && overrideReadOnly && !targetLocation.setWritable(true))
                throw new IOException(String.format("Could not remove 'read only' from '%s'", targetLocation));
                                
            if (targetLocation.isFile())
                deleteFile(targetLocation, overrideReadOnly);
            
            // Note: directory with the same name is considered to be a target for copying to
        }
        
        if (!targetLocation.exists())
        {
            File parentDirectory = targetLocation.getParentFile();
            
            if (parentDirectory != null && !parentDirectory.exists())
                throw new IOException(String.format("Could not find a part of the path '%s'", parentDirectory));
            
            // mkdir creates one level only, which is enough because the parent was checked above;
            // the message adds a note when the parent is not writable.
            if (!targetLocation.mkdir())
            	throw new IOException(String.format("Could not create the directory '%s'." + ((parentDirectory == null || parentDirectory.canWrite())?"":"Parent directory is readonly"), targetLocation));
        }
        
        String[] list = sourceLocation.list();
        
        for (int i = 0; i < list.length; i++) 
        {
            File child = new File(sourceLocation, list[i]);
            
            // Without recursive, subdirectories are skipped entirely and only files at this level
            // are copied.
            if (child.isDirectory()) 
            {
                if (recursive)
                    copyDirectory(child, new File(targetLocation, list[i]), true, overrideExisting, overrideReadOnly);
            }
            else
            {
                copyFile(child, new File(targetLocation, list[i]), overrideExisting, overrideReadOnly);
            }
        } // for
    } // copyDirectory
    
    /**
     * Maps "a/b.txt" to file "b.txt" inside the private directory that Context.getDir returns for
     * "a", creating that directory if needed; a blank path raises ArgumentNullOrBlankException.
     */
    public static File getFileInDataDir(Context context, String filePath)
    {
        if (org.apache.commons.lang3.StringUtils.isBlank(filePath))
            throw new ArgumentNullOrBlankException("filePath");

        File asset = new File(filePath);
        
        // todo: validation that folder is relative and points to correct folder
        // a/b/../../c
        
        File dataDir = context.getDir(asset.getParent(), Context.MODE_PRIVATE); 
        return new File(dataDir, asset.getName());
    }
    
    public static File resolveAssetDirectory(AssetProvider assetProvider, String folder) {
        return assetProvider.getDir2(folder, Context.MODE_PRIVATE); 
    }
    
    public static File createTempFileInDataDir(Context context) throws IOException
    {
        File dataDir = context.getDir("", Context.MODE_PRIVATE); 
        // The "SK_" prefix with a null suffix yields names such as "SK_123.tmp", since
        // createTempFile uses ".tmp" when no suffix is given.
        return File.createTempFile("SK_", null, dataDir);
    }
    
    public static long getDataFreeSpace(Environment environment)
    {
        File data = environment.getDataDirectory() ;
        return getFreeSpace(data.getAbsolutePath());
    }
    
    public static long getDataTotalSpace(Environment environment)
    {
        File data = environment.getDataDirectory() ;
        return getTotalSpace(data.getAbsolutePath());
    }
    
    public static long getExternalFreeSpace(Environment environment)
    {
        File mnt = environment.getExternalStorageDirectory();
        return getFreeSpace(mnt.getPath());
    }
    
    public static long getExternalTotalSpace(Environment environment)
    {
        File mnt = environment.getExternalStorageDirectory();
        return getTotalSpace(mnt.getAbsolutePath());
    }
    
    /** In bytes */
    public static long getTotalSpace(String path) 
    {
        StatFs stat = new StatFs(path);
        @SuppressWarnings("deprecation")
        long memory = (long) stat.getBlockCount() * (long) stat.getBlockSize();
        return memory;
    }
    
    /** In bytes */
    public static long getFreeSpace(String path) 
    {
        StatFs stat = new StatFs(path);
        @SuppressWarnings("deprecation")
        long free_memory = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return free_memory;
    }
    
    public static boolean isSeparator(char ch) 
    {
        // A backslash counts as a separator on every platform, and '/' counts too when it is the
        // platform separator.
        return (ch == '\\' || ch == File.separatorChar);
    }

    /**
     * Creates or truncates the file and copies the stream through a 512-byte buffer until the
     * stream ends.
     */
    public static void copyStreamToFile(InputStream is, File file) throws IOException 
    {
        ReadableByteChannel in = null;
        FileChannel out = null;
        
        try 
        {
          in = Channels.newChannel(is);
          out = new FileOutputStream(file).getChannel();
          ByteBuffer buf = ByteBuffer.allocate(512);
          
          // The loop runs while input remains or while the buffer still holds bytes not yet
          // written, so a final partial buffer is flushed after end of stream.
          while (in.read(buf) >= 0 || buf.position() > 0) 
          {
            ((Buffer) buf).flip();
            out.write(buf);
            buf.compact();    // In case of partial write
          }
        }
        finally
        {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }
}
