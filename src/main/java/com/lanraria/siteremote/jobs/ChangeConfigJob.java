/*
 * Replaces the app's settings file with a configuration file named by the job arguments. RunMethod
 * requires "path" and "configmethod", expands path through the Environment, and resolves a
 * relative result inside the app's data directory. A "diffpath" argument always ends in a
 * JobException with Result.MoveFailed. Otherwise the file must exist and parse as a configuration
 * document before it is copied over the SettingsManager's settings file and the job is marked
 * Completed. Every failure is raised as a JobException rather than returned as false.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;

import com.lanraria.config.SettingsManager;
import com.lanraria.files.FileUtils;
import com.lanraria.objectmodel.system.Environment;

import java.io.File;

public class ChangeConfigJob extends Job {

	private Context context;
	private Environment environment;
	private SettingsManager configurations;

	/**
	 * All three dependencies are required; a null one fails construction with
	 * IllegalArgumentException.
	 */
	public ChangeConfigJob(Context context, Environment env, SettingsManager configurations)
	{
		super("ChangeConfig");
		if (context == null){
			throw new IllegalArgumentException("context is null");
		}
		if (env == null){
			throw new IllegalArgumentException("environment is null");
		}
		if (configurations == null){
			throw new IllegalArgumentException("configurations is null");
		}
		this.context = context;
		this.environment = env;
		this.configurations = configurations;
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob suspender) throws JobException {
		if (!getArguments().containsKey("path"))
        {
            throw new JobException("ChangeConfig", "Argument \"path\" missing.", 0, Result.IncompleteJobInfo);
        }

        // configmethod is only checked for presence; its value is not read anywhere below.
        if (!getArguments().containsKey("configmethod"))
        {
            throw new JobException("ChangeConfig", "Argument \"configmethod\" missing.", 0, Result.IncompleteJobInfo);
        }

        String sourceFilePath = environment.expandPath(getArguments().get("path"));
        if (getArguments().containsKey("diffpath"))
        {
        	try {
				throw new Exception("Diffset not implemented.");
            } 
        	catch (Exception x)
        	{
        		throw new JobException("ChangeConfig", "Error merging diffset to XML configuration file: "+x.getMessage(), 0, Result.MoveFailed);
            }
        }
        else
        {
        	File sourceFile = new File(sourceFilePath);
            if (!sourceFile.isAbsolute()){
            	sourceFile = FileUtils.getFileInDataDir(context, sourceFilePath);
            }            
            
            if (!sourceFile.exists())
            {
                throw new JobException("ChangeConfig", "File '"+sourceFilePath+"' not downloaded / deleted", 0, Result.OpenFileFailed);
            }

            try
            {
                // Parsing runs first, so a file that SettingsManager cannot read throws before the
                // copy is reached, and the current settings file stays as it was.
                SettingsManager.parseConfigDocument(sourceFile);
                FileUtils.copyFile(sourceFile, this.configurations.getSettingsFile(), true, true);
                setState(ExecutionState.Completed);
            }
            catch (Exception x)
            {
        		// Both parse errors and copy errors end up here, with Result.CommandFailed and the
        		// exception's message.
        		throw new JobException("ChangeConfig", "Could not change config. Exception: " + x.getMessage(), 0, Result.CommandFailed);
            }
        }

        return true;
    }

}
