/*
 * Sends a "getFile" command whose only data is the job id, and when the reply arrives decodes the
 * base64 "bytes" field of the JSON result and writes it to the file given at construction.
 * complete first hands the reply to the base class, then parses it with Gson, then writes the
 * bytes. A missing body or an I/O error surfaces as CommandException.
 */
package com.lanraria.siteremote.jobs;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

public class FileDownloadCommand extends Command
{
	private File dstFile;
	private String jobId;
	
	public FileDownloadCommand(String jobId, File dstFile)
	{
		super("getFile", 1);
		
		if (dstFile == null)
			throw new IllegalArgumentException("dstFile is null");
		
		this.dstFile = dstFile;
		this.jobId = jobId;
	}
	
	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.jobs.Command#getData()
	 */
	@Override
	public JSONArray getData() throws CommandException
	{
		JSONArray result = new JSONArray();
		result.put(jobId);
		return result;
	}
	
	@Override
	public void complete(Object result, Object error) throws CommandException
	{
		super.complete(result, error);
	
		// Save the file
		Gson gson = new Gson();
		
		DownloadResult dl = gson.fromJson(result.toString(), DownloadResult.class);
		
		// This check runs before the stream is opened, so a reply without a "bytes" field fails
		// without creating or truncating dstFile.
		if (dl.bytesAsBase64String == null)
			throw new CommandException(getName(), "File body is null");
	
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(dstFile);
			fos.write(dl.getBytes());
			fos.flush();
			fos.close();
		}
		catch (IOException e)
		{
			throw new CommandException(getName(), e.getMessage());
		}
		finally
		{
			// When write or flush threw, the stream is still open, so it is closed here; a second
			// close on an already closed FileOutputStream has no effect.
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch(IOException ex) {}
			}
		}
	}
	
	private class DownloadResult
	{
		/**
		 * Maps the JSON key "bytes" onto this field; getBytes decodes it with Base64.DEFAULT,
		 * which also accepts line breaks in the text.
		 */
		@SerializedName("bytes")
		public String bytesAsBase64String;
		
		public byte[] getBytes()
		{
			return Base64.decode(bytesAsBase64String, Base64.DEFAULT);
		}
	}
}
