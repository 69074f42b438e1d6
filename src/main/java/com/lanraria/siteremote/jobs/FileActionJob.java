/*
 * Runs one file-system action, chosen by the "action" argument, on the paths from "path" and
 * "destpath" after Environment expansion. RunMethod parses the flags and the action, resolves the
 * source and destination paths, then performs a move, copy, delete or directory creation through
 * FileUtils. A local result code starts at the action's failure code and may change inside the
 * action, so the JobException for a failure carries the most specific code reached. On success the
 * job is marked Completed and true is returned.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;

import com.lanraria.files.FileUtils;
import com.lanraria.files.PathUtils;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.ArgumentNullException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FileActionJob extends Job {

	public static final String Name = "FileAction";
	
	private static Logger Log = Logger.getLogger("SiteRemote Client");
	
	private Context context;	
	private Environment environment;	
	
	/**
	 * None stands for an unrecognized action string; extractAction turns it into an InvalidAction
	 * error, so the switch in RunMethod never receives it.
	 */
	private enum FileAction
	{
	    Move,
	    Copy,
	    Delete,
	    MakeDir,
	    None
	}
	
	public FileActionJob(Context context, Environment environment){
        super(Name);
        if (context == null){
            throw new ArgumentNullException("context");
        }
        if (environment == null){
            throw new ArgumentNullException("environment");
        }
        this.context = context;
        this.environment = environment;
    }
	
	@Override
	protected Boolean RunMethod(final ISuspendNextJob suspender) throws JobException,
			CommandException {
		// The flags and the action are read outside the try block, so their JobExceptions
		// propagate unchanged. An empty "action" value makes ParseAction throw
		// IllegalArgumentException instead.
		boolean overwrite = extractOverwrite();
        boolean removeReadOnly = extractRemoveReadonly();
        FileAction action = extractAction();

        Result result = getDefaultResult(action);

        try
        {
            String source = extractSourcePath(action);
            // The destination may be empty for Delete, and prepareDestinationPath may append the
            // source file name to it.
            String destination = prepareDestinationPath(action, source, extractTargetPath(action));

            switch (action)
            {
                case Move:
                	File destinationFile = new File(destination);
                    File sourceFile = new File(source);
                    // Without overwrite, any existing destination, file or directory, stops the
                    // move with FileExists.
                    if (!overwrite && destinationFile.exists())
                    {
                        result = Result.FileExists;
                        throw new IOException(String.format("Cannot move to \"%s\" because a file or directory with the same name already exists.", destinationFile));
                    }

                    // Only a regular file is removed beforehand; an existing directory stays, so
                    // renameTo may fail and the copy fallback then runs into that directory.
                    if (destinationFile.exists() && destinationFile.isFile())
                    {
                    	FileUtils.deleteFile(destinationFile, removeReadOnly);
                    }
                    
                    if (!destinationFile.getParentFile().exists()){
                    	destinationFile.getParentFile().mkdirs();
                    }
                    
                    if (sourceFile.isDirectory())
                    {
                        // renameTo is tried first; only when it returns false, for example across
                        // file systems, is the tree copied and the source deleted.
                        if (!sourceFile.renameTo(destinationFile))
                        {
                            // Copy to destination
                            FileUtils.copyDirectory(sourceFile, destinationFile, true, overwrite, removeReadOnly);
                            
                            // Delete source folder and its subfolders
                            FileUtils.deleteDirectory(sourceFile, true, removeReadOnly);
                        }
                    }
                    else
                    {
                        if (!sourceFile.renameTo(destinationFile))
                        {
                            // Copy to destination
                            FileUtils.copyFile(sourceFile, destinationFile, overwrite, removeReadOnly);
                            
                            // Delete source file
                            FileUtils.deleteFile(sourceFile, removeReadOnly);
                        }
                    }
                    break;

                case Copy:
                    destinationFile = new File(destination);
                    sourceFile = new File(source);
                    // Copy uses the same existence rule as Move, but it does not delete an
                    // existing destination file; that is left to FileUtils.copyFile with the
                    // overwrite flag.
                    if (!overwrite && destinationFile.exists())
                    {
                        result =Result.FileExists;
                        throw new IOException(String.format("The file or directory '%s' already exists.", destinationFile));
                    }

                    if (!destinationFile.getParentFile().exists()){
                    	destinationFile.getParentFile().mkdirs();
                    }
                    
                    if (sourceFile.isDirectory())
                    {
                    	FileUtils.copyDirectory(sourceFile, destinationFile, true, overwrite, removeReadOnly);
                    }
                    else
                    {
                    	FileUtils.copyFile(sourceFile, destinationFile, overwrite, removeReadOnly);
                    }
                    break;

                case Delete:
                	File fileToDelete = new File(source);
                	// A source that disappeared after extractSourcePath checked it is treated as
                	// already deleted.
                	if (fileToDelete.exists())
                    {
                        if (fileToDelete.isDirectory())
                        {
                        	FileUtils.deleteDirectory(fileToDelete, true, removeReadOnly);
                        }
                        else
                        {
                        	FileUtils.deleteFile(fileToDelete, removeReadOnly);
                        }
                    }
                    break;

                case MakeDir:
                    destinationFile = new File(destination);
                    
                    // A regular file in the way is reported as FileExists. With overwrite it is
                    // deleted, and the result switches to CreateDirFailed, the code reported if
                    // mkdirs then fails.
                    if (destinationFile.exists() && !destinationFile.isDirectory())
                    {
                        result = Result.FileExists;
                        if (!overwrite)
                        {
                            throw new IOException(String.format("Cannot create '%s' because a file with the same name already exists.", destinationFile));
                        }
                        
                        
                        if (!destinationFile.delete())
                        {
                            throw new IOException(String.format("Cannot create '%s' because a file with the same name already exists and cannot be deleted.", destinationFile));
                        }
                        result = Result.CreateDirFailed;
                    }
                    
                    // An existing directory counts as success, so repeating MakeDir does not fail.
                    if (!destinationFile.exists())
                    {
                        // create new directory
                        if (!destinationFile.mkdirs())
                        {
                            throw new IOException(String.format("Cannot create a directory '%s'", destinationFile));
                        }
                    }
                    break;

                default:
                    throw new Exception("Unknown action");
            }
        }
        catch (JobException ex)
        {
            // JobExceptions, such as the one from prepareDestinationPath, pass through with their
            // own result instead of being wrapped again.
            throw ex;
        }
        catch (Exception ex)
        {
            // Every other failure is reported with the action name and the current result code.
            // Only the original message is kept.
            throw new JobException(getName(), action.toString() + " failed: " + ex.getMessage(), 0, result);
        }

        // Reached only when the action finished without throwing.
        setState(ExecutionState.Completed);
        return true;
	}
	
	 /**
	  * Gives the code reported when an action fails without a more specific one: MoveFailed for
	  * Move, CopyFailed for Copy, DeleteFailed for Delete and CreateDirFailed for MakeDir.
	  */
	 private Result getDefaultResult(FileAction action) {
	        Result result;
	        switch (action)
	        {
	            case Move:
	                result = Result.MoveFailed;
	                break;

	            case Copy:
	                result = Result.CopyFailed;
	                break;

	            case Delete:
	                result = Result.DeleteFailed;
	                break;

	            case MakeDir:
	                result = Result.CreateDirFailed;
	                break;

	            default:
	                result = Result.IncompleteJobInfo;
	                break;
	        }
	        return result;
	    }

	 /**
	  * For Move and Copy of a file, a destination that is an existing directory, or whose
	  * PathUtils file name is empty, gets the source file name appended. For example, source
	  * /a/b.txt with the existing directory /c gives /c/b.txt. Directory sources and the other
	  * actions return the destination unchanged, and errors from the path helpers become
	  * CreateDirFailed.
	  */
	 private String prepareDestinationPath(FileAction action, String source, String destination) throws JobException
	 {
		 Boolean sourceIsDirectory = false, destinationIsDirectory = false;

         // MakeDir has no source and Delete has no destination, so those checks are skipped and
         // the flags stay false.
         if (action != FileAction.MakeDir)
         {
        	 File dir = new File(source);
             sourceIsDirectory = dir.exists() && dir.isDirectory();         	
         }

         if (action != FileAction.Delete)
         {        	 
             File dir = new File(destination);
             destinationIsDirectory = dir.exists() && dir.isDirectory();         	 
         }

         try
         {
             if ((action == FileAction.Move || action == FileAction.Copy) && !sourceIsDirectory)
             {
                 // If moving a file to a folder, use its source file name for the destination file
                 if (!destinationIsDirectory)
                 {
                     destinationIsDirectory = StringUtils.isEmpty(PathUtils.getFileName(destination));
                 }

                 if (destinationIsDirectory)
                 {
                	 String sourceFileName = PathUtils.getFileName(source);
                     if (!StringUtils.isEmpty(sourceFileName))
                     {
                         destination = PathUtils.joinPaths(destination, sourceFileName);
                     }
                 }
             }
         }
         catch (Exception ex)
         {
             throw new JobException(getName(), "Cannot create destination directory: " + ex.getMessage(), Result.CreateDirFailed, ex);
         }
         return destination;
	 }
	 
	/**
	 * Recursively copies sourceDir into destDir. With overwrite, a regular file at destDir is
	 * deleted first; without overwrite, an existing destDir throws IOException. Entries that are
	 * regular files go through copyFile, and every other entry is recursed into. File.list returns
	 * null when sourceDir is not a readable directory, and then nothing is copied.
	 */
	private static void copyDirectory(File sourceDir, File destDir, boolean overwrite, boolean removeReadOnly) throws IOException
	{
        if (destDir.exists() && overwrite)
        {
            // Ensure that it is a folder and not a regular file. If the destination is a
            // regular file then this file will be deleted.
            if (destDir.isFile())
            {
            	FileUtils.deleteFile(destDir, removeReadOnly);
            }
        }


        if (!destDir.exists())
        {
            destDir.mkdirs();
        }
        else if (!overwrite)
        {
            throw new IOException(String.format("File '%s' already exists", destDir));
        }


        // With removeReadOnly, a destination directory that is not writable is made writable so
        // that its children can be created.
        if (removeReadOnly && !destDir.canWrite()){
        	destDir.setWritable(true);
        }
        

        String[] files = sourceDir.list();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++) {
				String file = files[i];
				File subSourceFile = new File(sourceDir, file);
				File subDestFile = new File(destDir, file);
				if (subSourceFile.isFile())
	            {
	                // copy file to destination
					copyFile(subSourceFile,
	                		subDestFile,
	                		overwrite, removeReadOnly);
	            }
	            else
	            {
	                // recurse
					copyDirectory(subSourceFile,
	                		subDestFile,
	                		overwrite,
	                		removeReadOnly);
	            }
			}
        }
        
    }
    
	/**
	 * When overwrite is set, an existing destination that is a regular file is deleted first, then
	 * the copy goes to the two-argument FileUtils.copyFile. A destination directory is left as it
	 * is.
	 */
	private static void copyFile(File sourceFile, File destFile, boolean overwrite, boolean removeReadOnly) throws IOException
	{
        if (sourceFile == null)
        {
            throw new IllegalArgumentException("sourceFile");
        }

        if (destFile == null)
        {
            throw new IllegalArgumentException("targetFile");
        }

        if (destFile.exists() &&           // Destination file exists
            destFile.isFile() &&        // and destination is a file (and not a directory)
            overwrite)                  // and we allow overwrite
        {
            // then overwrite destination file
        	FileUtils.deleteFile(destFile, removeReadOnly);
        }
        FileUtils.copyFile(sourceFile, destFile);
    }
	
	/**
	 * A missing action gives IncompleteJobInfo, and an unrecognized one gives InvalidAction.
	 */
	private FileAction extractAction() throws JobException
	{
		Map<String, String> args = this.getArguments();
		String actionStr = args.get("action");
        if (actionStr == null)
        {
            throw new JobException(getName(), "Argument \"action\" missing", Result.IncompleteJobInfo);
        }
        FileAction action = ParseAction(actionStr);
        if (action == FileAction.None)
        {
            throw new JobException(getName(), "Unknown \"action\"=[" + actionStr + "] in job arguments", Result.InvalidAction);
        }
        return action;
	}
	
	/**
	 * Returns the expanded "path", or an empty string when it is absent or blank. Every action
	 * except MakeDir requires it to name an existing file or directory; otherwise it throws
	 * FileNotFound with a FileNotFoundException as the cause.
	 */
	private String extractSourcePath(FileAction action) throws JobException
	{
		Map<String, String> args = this.getArguments();
		String source = args.get("path");
        if (source != null && !StringUtils.isBlank(source))
        {
            source = environment.expandPath(source);
        }
        else
        {
            source = "";
        }

        if (action != FileAction.MakeDir)
        {
            if (StringUtils.isBlank(source))
            {
                throw new JobException(getName(), "Argument \"path\" missing", Result.IncompleteJobInfo);
            }

            File sourceFile = new File(source);
            
            if (!sourceFile.exists() || (!sourceFile.isFile() && !sourceFile.isDirectory()))
            {
                throw new JobException(getName(), String.format("Could not find file '%s'", source), Result.FileNotFound, new FileNotFoundException(source));
            }
        }
        return source;
	}
	
	/**
	 * Returns the expanded "destpath", or an empty string. Only Delete may leave it empty; every
	 * other action gets IncompleteJobInfo.
	 */
	private String extractTargetPath(FileAction action) throws JobException
	{
		Map<String, String> args = this.getArguments();
		String destination = args.get("destpath");
        if (destination != null && !StringUtils.isBlank(destination))
        {
            destination = environment.expandPath(destination);
        }
        else
        {
            destination = "";
        }

        if (action != FileAction.Delete && StringUtils.isBlank(destination))
        {
            throw new JobException(getName(), "Argument \"destpath\" missing", Result.IncompleteJobInfo);
        }
        
        return destination;
	}

	/**
	 * Defaults to false; "true" in any letter case enables it, and every other value disables it.
	 */
	private boolean extractOverwrite()
	{
		boolean result = false;
		Map<String, String> args = this.getArguments();
		String overwriteStr = args.get("overwrite");
        if (overwriteStr != null)
        {
            result = overwriteStr.toLowerCase().equals("true");
        }
        return result;
	}

	/**
	 * Unlike overwrite, this defaults to true, so only an explicit value other than "true" turns
	 * it off.
	 */
	private boolean extractRemoveReadonly()
	{
		boolean result = true;
		Map<String, String> args = this.getArguments();
		String removeReadonlyStr = args.get("RemoveReadOnly");
        if (removeReadonlyStr != null)
        {
            result = removeReadonlyStr.toLowerCase().equals("true");
        }
        return result;
	}
	
	/**
	 * Matches the aliases exactly and with case, e.g. "ren" gives Move and "rm" gives Delete;
	 * anything else gives None. An empty string throws IllegalArgumentException.
	 */
	private FileAction ParseAction(String action)
	{
		if (StringUtils.isEmpty(action))
		{
            throw new IllegalArgumentException("action");
		}

        if (action.equals("cp") || action.equals("copy"))
        {
            return FileAction.Copy;
        }

        if (action.equals("mv") || action.equals("rename") || action.equals("ren") || action.equals("move"))
        {
            return FileAction.Move;
        }

        if (action.equals("del") || action.equals("rm") || action.equals("remove") || action.equals("delete"))
        {
            return FileAction.Delete;
        }

        if (action.equals("md") || action.equals("mkdir"))
        {
            return FileAction.MakeDir;
        }
        return FileAction.None;
	}

}
