/*
 * Runs a file download job. It reads the filename and location arguments and the optional skip,
 * overwrite and modified arguments, builds the destination path with environment path expansion,
 * and applies the skip and overwrite rules. It then creates a temp file in the data directory and
 * has FileDownloadCommand fill it over the connection. The temp file is moved to the destination
 * by rename, or by copy and delete when the rename fails, and then the modified timestamp is set.
 * Failures become a JobException carrying a Result such as IncompleteJobInfo, FileExists or
 * CouldNotMoveFile.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;

import com.lanraria.files.FileUtils;
import com.lanraria.objectmodel.system.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class FileDownloadJob extends Job 
{
	private static Logger Log = Logger.getLogger("SiteRemote Client");
	
	private Context context;
	private Environment environment;
	
	public FileDownloadJob(Context context, Environment environment)
	{
		super("FileDownload");
		
		if (context == null)
			throw new IllegalArgumentException("context is null");
		if (environment == null)
			throw new IllegalArgumentException("environment is null");
		
		this.context = context;
		this.environment = environment;
	}
	
	@Override
	protected Boolean RunMethod(ISuspendNextJob suspendNextJob) throws JobException, CommandException
	{
        // Job.Run calls CheckForParameters before RunMethod, so getArguments() is non-null here
        // and only the keys need checking. A key with an empty value passes this check; for
        // filename that case is caught below.
        if (getArguments().containsKey("filename") == false)
            throw new JobException(getName(), "Argument \"filename\" missing.", 0, Result.IncompleteJobInfo);

        if (getArguments().containsKey("location") == false)
            throw new JobException(getName(), "Argument \"location\" missing.", 0, Result.IncompleteJobInfo);

        boolean skip = false;
        if (getArguments().containsKey("skip"))
        {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
            // mean false.
            skip = Boolean.parseBoolean(getArguments().get("skip"));
        }

        boolean overwrite = false;
        if (getArguments().containsKey("overwrite"))
        {
            overwrite = Boolean.parseBoolean(getArguments().get("overwrite"));
        }
        
        DateTime modified = null;
        if (getArguments().containsKey("modified"))
        {
            // Expects "yyyy-MM-dd HH:mm:ss". A malformed value makes Joda throw
            // IllegalArgumentException outside the try blocks, and Job.Run records that as
            // Result.JobException.
            modified = DateTimeFromString(getArguments().get("modified"));
        }

        String filename = getArguments().get("filename");
        String location = getArguments().get("location");

        if (StringUtils.isEmpty(filename))
            throw new JobException("FileDownload", "File name not set.", 0, Result.IncompleteJobInfo);

        // Location is optional, so an empty one is left as it is and not expanded.
        if (!StringUtils.isEmpty(location))
        	location = environment.expandPath(location);
        filename = environment.expandPath(filename);
        
        // Without a location the file name alone is the path (new File("", name) is "/name").
        java.io.File dstFile = StringUtils.isEmpty(location) ? new java.io.File(filename) : new java.io.File(location, filename);

        try
        {
            File fi = dstFile;
            // A relative path such as "sub/a.txt" is resolved through FileUtils.getFileInDataDir,
            // and the result replaces dstFile so that the move below uses it. Parent directories
            // are created here only for absolute paths.
            if (!fi.isAbsolute())
            {
                fi = FileUtils.getFileInDataDir(context, fi.getPath());
                // relative paths are resolved inside the data directory
                dstFile = fi;
            }
            else
            {
                if (!fi.getParentFile().exists())
                {
                    // The mkdirs outcome is only logged, not checked.
                    boolean success = fi.getParentFile().mkdirs();
                    Log.debug(String.format("Creating dir (Success = %s): %s.", Boolean.toString(success), fi.getParent()));
                }
            }

            // Skip wins over overwrite: when skip is true and the file exists, the job completes
            // without contacting the server, whatever overwrite says.
            if (skip && fi.exists())
            {
                setState(ExecutionState.Completed);
                return true;
            }

            // Example: with skip=false and overwrite=false, an existing file ends the job with
            // Result.FileExists.
            if (fi.exists() && !overwrite)
                throw new JobException(getName(), "File already exists.", 0, Result.FileExists);
            
            if (overwrite && fi.exists())
            {
            	// Write permission is granted to all users before the delete; neither return value
            	// is checked.
            	fi.setWritable(true, false);
            	fi.delete();
            }
        }
        catch (JobException ex)
        {
            // The JobException is rethrown unchanged so its Result survives; the generic catch
            // below would otherwise turn it into Result.JobException.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new JobException(getName(), ("Error opening file: " + ex.getMessage()), 0, Result.JobException);
        }

        File tmpFile = null;
        try
        {
            // The download goes into a temp file first, so the destination is changed only after
            // the whole body has been written.
            tmpFile = FileUtils.createTempFileInDataDir(context);
        }
        catch (IOException e1)
        {
        	Log.debug("FileDownloadJob failed. Exception: " + e1.getMessage(), e1);
            throw new JobException(getName(), "Could not create temp file: " + e1.getMessage(), 0, Result.JobException);
        }
        try
        {
            // The command writes into tmpFile in its complete method, which runs during
            // sendCommand.
            FileDownloadCommand command = new FileDownloadCommand(this.getJobIdx(), tmpFile);
            connection.sendCommand(command);

            // move tmp-file to destination folder
            if (!tmpFile.renameTo(dstFile))
            {
                try
                {
                	FileUtils.copyFile(tmpFile, dstFile);
                }
                catch (IOException e)
                {
                    tmpFile.delete();
                    throw new JobException(getName(), "Could not copy file to destination folder: " + e.getMessage(), 0, Result.CouldNotMoveFile);
                }
                tmpFile.delete();
            }

            if (modified != null)
            {
                // The time comes from the "modified" argument in epoch milliseconds; the return
                // value of setLastModified is not checked.
                dstFile.setLastModified(modified.getMillis());
            }
        }
        catch (CommandException e)
        {
            // The temp file is removed and the CommandException is rethrown, and Job.Run maps it
            // to Result.CommandFailed.
            tmpFile.delete();
            throw e;
        }

        setState(ExecutionState.Completed);
		
		return true;
	}
}
