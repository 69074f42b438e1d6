/*
 * Unzips an archive, opened through AssetOrFileOpener, into a destination folder on the injected
 * ExecutorService. It then sends objectModel.sendCallback a success flag and an error message.
 */
package com.lanraria.objectmodel.io;

import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.files.AssetOrFileOpener;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.util.Unzipper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

@RPCInterface("io.zip")
public class Zip
{
	private ExecutorService executorService;
	private ObjectModel objectModel;
	private AssetOrFileOpener fileStreamProvider;

	@Inject
	public void Zip(ExecutorService executorService, ObjectModel objectModel, AssetOrFileOpener fileStreamProvider)
	{
		this.executorService = executorService;
		this.objectModel = objectModel;
		this.fileStreamProvider = fileStreamProvider;
	}

	public void unzip(final String sourceFilePath, final String destinationLocation, final int callbackId)
	{
		executorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// Stays at this literal unless a catch block replaces it with the exception's
				// message.
				String errorMessage = "";
				InputStream zipFileInputStream = null;
				try
				{
					zipFileInputStream = fileStreamProvider.openStream(sourceFilePath);
					Unzipper.unzip(zipFileInputStream, destinationLocation);
				}
				catch (FileNotFoundException e)
				{
					errorMessage = e.getMessage();
				}
				catch (IOException e)
				{
					errorMessage = e.getMessage();
				}
				finally
				{
					// The stream is closed whether or not unzip threw; a failure to close is only
					// logged.
					if (zipFileInputStream != null)
					{
						try
						{
							zipFileInputStream.close();
						}
						catch (IOException e)
						{
							Log.w("ObjectModel", "Error when closing zip stream: " + e.getMessage());
						}
					}
				}
				// The flag is true while errorMessage still holds the initial literal, meaning
				// neither catch block ran.
				objectModel.sendCallback(callbackId, null, errorMessage == "", errorMessage);
			}
		});
	}
}
