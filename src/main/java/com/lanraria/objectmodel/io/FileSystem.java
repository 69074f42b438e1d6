/*
 * Exposes file operations to the object model under the name io.filesystem and reports every
 * outcome through objectModel.sendCallback with the caller's callback id. Copy, rename, remove,
 * list and create-directory requests become AsyncFileAction tasks on the injected ExecutorService.
 * Whole-file text reads and writes run as AsyncTask instances whose completion listener sends the
 * callback. Line-oriented access starts with openFile, which hands back an integer stream id
 * stored in a reader map or a writer map; fileReadLine, fileWrite and fileClose find the stream by
 * that id, so openFile must have called back before they are used. dispose closes whatever streams
 * are still in the maps.
 */
package com.lanraria.objectmodel.io;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.inject.Inject;
import com.lanraria.async.CallbackTask;
import com.lanraria.core.ContextProvider;
import com.lanraria.files.CompletionListener;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

@RPCInterface("io.filesystem")
public class FileSystem implements Disposable
{
	/**
	 * Charset name used by ReadTextFileTask; Java resolves charset names case-insensitively, and
	 * UTF8 is an alias of UTF-8.
	 */
	public static final String ENCODING_UTF_8 = "utf8";
	/**
	 * Buffer size in chars for the writers and readers created here with an explicit size.
	 */
	public static final int STREAM_BUFFER_SIZE = 8192;
	private final ContextProvider contextProvider;

	@Inject
	public FileSystem(ObjectModel objectModel, ExecutorService taskHandler, ContextProvider contextProvider)
	{
		executorService = taskHandler;
		this.objectModel = objectModel;
		this.contextProvider  = contextProvider;
	}

	ExecutorService executorService;
	ObjectModel objectModel;
	private Thread thread;

	/**
	 * Answered directly on the calling thread, unlike the callback-based operations below.
	 */
	public Boolean exists(String path)
	{
		File f = new File(path);
		return f.exists();
	}

	public void copy(String from, String to, int callbackID)
	{
		AsyncFileAction request = new CopyAction(objectModel, callbackID, from, to);
		executorService.submit(request);
	}

	public void rename(String from, String to, int callbackID)
	{
		AsyncFileAction request = new RenameAction(objectModel, callbackID, from, to);
		executorService.submit(request);
	}

	public void remove(String path, int callbackID)
	{
		AsyncFileAction request = new RemoveAction(objectModel, callbackID, path);
		executorService.submit(request);
	}

	public void list(String path, int callbackID)
	{
		AsyncFileAction request = new ListAction(objectModel, callbackID, path);
		executorService.submit(request);
	}

	public void createDirectory(String path, int callbackID)
	{
		AsyncFileAction request = new CreateDirectoryAction(objectModel, callbackID, path);
		executorService.submit(request);
	}

	/**
	 * Read straight from java.io.File on the calling thread; for a missing path lastModified and
	 * length give 0 instead of throwing.
	 */
	public FileProperties getProperties(String path)
	{
		File f = new File(path);
		FileProperties ret = new FileProperties();
		ret.isDirectory = f.isDirectory();
		ret.isHidden = f.isHidden();
		ret.lastModified = f.lastModified();
		ret.size = f.length();

		return ret;
	}

	/**
	 * One counter serves both readers and writers, so a reader and a writer never get the same id,
	 * and closed ids are not handed out again.
	 */
	Integer nextFileStreamID = new Integer(0);
	/**
	 * Entries are added by openFile and removed by fileClose; the map an id sits in decides
	 * whether it can be read or written.
	 */
	HashMap<Integer, BufferedReader> openFileStreamReaders = new HashMap<Integer, BufferedReader>();
	HashMap<Integer, BufferedWriter> openFileStreamWriters = new HashMap<Integer, BufferedWriter>();

	private int getNextFileStreamID()
	{
		// The lock makes read-and-increment a single step when several executor threads open files
		// at once.
		synchronized (this)
		{
			return nextFileStreamID++;
		}
	}

	public void openFile(final String path, final boolean write, final int callbackID)
	{
		executorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				if (write)
				{
					BufferedWriter writer;
					try
					{
						// FileOutputStream(path) truncates an existing file or creates a new one,
						// so streamed writes always start from an empty file.
						writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "utf8"), STREAM_BUFFER_SIZE);
						// An id is taken only after the stream has opened, so a failed open uses
						// up no id.
						Integer id = getNextFileStreamID();
						openFileStreamWriters.put(id, writer);
						// The stream id travels as the result, with null in the error position
						// that the catch blocks fill with the exception message.
						objectModel.sendCallback(callbackID, null, null, id);
					}
					catch (UnsupportedEncodingException e)
					{
						objectModel.sendCallback(callbackID, null, e.getMessage(), null);
					}
					catch (FileNotFoundException e)
					{
						objectModel.sendCallback(callbackID, null, e.getMessage(), null);
					}
				}
				else
				{
					BufferedReader reader;
					try
					{
						// This reader uses BufferedReader's default buffer size rather than
						// STREAM_BUFFER_SIZE.
						reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(new FileInputStream(path).getChannel()), "utf8"));
						Integer id = getNextFileStreamID();
						openFileStreamReaders.put(id, reader);
						objectModel.sendCallback(callbackID, null, null, id);
					}
					catch (UnsupportedEncodingException e)
					{
						objectModel.sendCallback(callbackID, null, e.getMessage(), null);
					}
					catch (FileNotFoundException e)
					{
						objectModel.sendCallback(callbackID, null, e.getMessage(), null);
					}
				}
			}
		});
	}

	public void fileReadLine(final int fileStreamID, final int callbackID)
	{
		executorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// An id never issued, already closed, or belonging to a writer all lead to the
					// null branch.
					BufferedReader reader = openFileStreamReaders.get(fileStreamID);
					if (reader == null)
					{
						objectModel.sendCallback(callbackID, null, "file is not opened (or was opened in write mode)");
					}
					else
					{
						// readLine drops the line terminator and returns null at end of file; that
						// null is sent as the result so the caller can detect the end.
						String line = reader.readLine();
						objectModel.sendCallback(callbackID, null, "", line);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					objectModel.sendCallback(callbackID, null, e.getMessage(), null);
				}
			}
		});
	}

	public void fileWrite(final int fileStreamID, final String text, final int callbackID)
	{
		executorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					BufferedWriter writer = openFileStreamWriters.get(fileStreamID);
					if (writer == null)
					{
						objectModel.sendCallback(callbackID, null, "file is not opened (or was opened in read mode)");
					}
					else
					{
						// Flushing after each write pushes the text through to the file stream
						// before the callback fires, so data reaches the file even if fileClose is
						// never called.
						writer.write(text);
						writer.flush();
						objectModel.sendCallback(callbackID, null, new Object[] { null });
					}
				}
				catch (IOException e)
				{
					objectModel.sendCallback(callbackID, null, e.getMessage());
				}
			}
		});
	}

	public void fileClose(final int fileStreamID, final int callbackID)
	{
		executorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A stream opened for writing is closed as well.
					Closeable stream = openFileStreamReaders.containsKey(fileStreamID) ? openFileStreamReaders.remove(fileStreamID) : openFileStreamWriters.remove(fileStreamID);
					// Neither map held the id, so it was never issued or has already been closed.
					if (stream == null)
					{
						objectModel.sendCallback(callbackID, null, "file is not opened");
						return;
					}
					// The entry is already out of its map, so even a close that throws leaves the
					// id unusable.
					stream.close();
					objectModel.sendCallback(callbackID, null, new Object[] { null });
				}
				catch (IOException e)
				{
					objectModel.sendCallback(callbackID, null, e.getMessage());
				}
			}
		});
	}

	public void readTextFile(String path, final int callbackID)
	{
		// The task is an AsyncTask, so the listener, and with it the callback, runs in
		// onPostExecute on the main thread.
		ReadTextFileTask task = new ReadTextFileTask(new CompletionListener()
		{

			@Override
			public void Completed(Exception exception, Object... result)
			{
				// On failure result[0] is the empty string returned by doInBackground, so the
				// callback carries the message plus an empty text.
				objectModel.sendCallback(callbackID, null, exception == null ? "" : exception.getMessage(), (String)result[0]);
			}
		});
		task.execute(path);
	}

	public void writeTextFile(String path, String contents, Boolean append, final int callbackID)
	{
		WriteTextFileTask task = new WriteTextFileTask(new CompletionListener()
		{

			@Override
			public void Completed(Exception exception, Object... result)
			{
				objectModel.sendCallback(callbackID, null, exception == null ? "" : exception.getMessage());
			}
		});
		// AsyncTask params share one type, so append travels as "true" or "false" and is parsed
		// back in WriteTextFileTask.
		task.execute(path, contents, append.toString());
	}

	/**
	 * Holds the request's paths in call order: paths[0] is the file acted on or the source, and
	 * paths[1], used by copy and rename, is the destination.
	 */
	private abstract class AsyncFileAction extends CallbackTask
	{
		protected String[] paths;

		public AsyncFileAction(ObjectModel caller, int callbackID, String... paths)
		{
			super(caller, callbackID);
			this.paths = paths;
		}

		@Override
		public Object[] perform() throws Exception
		{
			Object performResult = performFileAction();
			// A null action result becomes a null array rather than a one-element array holding
			// null.
			return performResult == null ? null : new Object[] { performResult };
		}

		public abstract Object performFileAction() throws IOException, URISyntaxException;
	}

	private class CopyAction extends AsyncFileAction
	{
		public CopyAction(ObjectModel caller, int callbackID, String... paths)
		{
			super(caller, callbackID, paths);
		}

		/**
		 * Copies in 1 KB chunks and closes both streams in nested finally blocks, so out is still
		 * closed when closing in throws.
		 */
		private void copyStream(InputStream in, OutputStream out) throws IOException
		{
			byte[] buf = new byte[1024];
			int len;
			try
			{
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				try
				{
					in.close();
				}
				finally
				{
					out.close();
				}
			}
		}

		@Override
		public Object performFileAction() throws IOException, URISyntaxException
		{
			String fromString = paths[0];
			String toString = paths[1];
			InputStream in;
			OutputStream out;

			if (fromString.toLowerCase().startsWith("content://"))
			{
				File to = new File(toString);

				in = contextProvider.getContext().getContentResolver().openInputStream(Uri.parse(fromString));
				// If the target cannot be opened, in is closed here because copyStream, which
				// closes both streams, is never reached.
				try
				{
					out = new FileOutputStream(to);
				}
				catch (IOException e)
				{
					in.close();
					throw e;
				}
				copyStream(in, out);
			}
			else
			{
				if (URLUtil.isFileUrl(fromString))
				{
					Uri f = Uri.parse(fromString);
					fromString = f.getPath();
				}
				File from = new File(fromString);
				File to = new File(toString);
				copyDirectory(from, to);
			}
			// Every successful action returns a non-null value, so perform always wraps it in a
			// one-element array.
			return "";
		}

		/**
		 * Recurses through the tree, creating each missing target directory with mkdir, which
		 * works because its parent was created one level up; a file source is copied over the
		 * target, replacing its contents.
		 */
		private void copyDirectory(File sourceLocation, File targetLocation) throws IOException
		{
			if (sourceLocation.isDirectory())
			{
				if (!targetLocation.exists())
				{
					targetLocation.mkdir();
				}

				String[] children = sourceLocation.list();
				for (int i = 0; i < children.length; i++)
				{
					copyDirectory(new File(sourceLocation, children[i]),
 new File(targetLocation, children[i]));
				}
			}
			else
			{
				InputStream in = new FileInputStream(sourceLocation);
				OutputStream out;
				try
				{
					out = new FileOutputStream(targetLocation);
				}
				catch (IOException e)
				{
					in.close();
					throw e;
				}
				copyStream(in, out);
			}
		}
	}

	private class RenameAction extends AsyncFileAction
	{
		public RenameAction(ObjectModel caller, int callbackID, String... paths)
		{
			super(caller, callbackID, paths);
		}

		@Override
		public Object performFileAction() throws IOException, URISyntaxException
		{
			File from = new File(paths[0]);
			File to = new File(paths[1]);
			// renameTo signals failure only by returning false, so it is turned into an
			// IOException with no message.
			if (!from.renameTo(to))
			{
				throw new IOException();
			}
			return "";
		}
	}

	private class RemoveAction extends AsyncFileAction
	{
		public RemoveAction(ObjectModel caller, int callbackID, String... paths)
		{
			super(caller, callbackID, paths);
		}

		@Override
		public Object performFileAction() throws IOException, URISyntaxException
		{
			File f = new File(paths[0]);
			// File.delete removes only empty directories, so the contents are deleted first.
			if (f.isDirectory())
			{
				if (!deleteFolder(f))
				{
					throw new IOException();
				}
			}
			else
			{
				if (!f.delete())
				{
					throw new IOException();
				}
			}
			return "";
		}

		/**
		 * Deletes depth first and stops at the first entry that cannot be deleted, leaving the
		 * remaining entries in place; when listFiles returns null only the folder itself is tried.
		 */
		private Boolean deleteFolder(File folder)
		{
			File[] files = folder.listFiles();
			if (files != null)
			{
				for (File f : files)
				{
					if (f.isDirectory())
					{
						if (!deleteFolder(f))
						{
							return false;
						}
					}
					else
					{
						if (!f.delete())
						{
							return false;
						}
					}
				}
			}
			return folder.delete();
		}
	}

	private class ListAction extends AsyncFileAction
	{
		public ListAction(ObjectModel caller, int callbackID, String... paths)
		{
			super(caller, callbackID, paths);
		}

		@Override
		public Object performFileAction() throws IOException, URISyntaxException
		{
			File folder = new File(paths[0]);
			// list returns null for a missing path, a plain file or a read error, and all three
			// are reported as not a directory.
			String[] files = folder.list();
			if (files == null)
			{
				throw new IOException("not a directory: " + paths[0]);
			}
			// The array holds bare names, not full paths, for example ["a.txt","sub"].
			return new JSONArray(Arrays.asList(files));
		}
	}

	private class CreateDirectoryAction extends AsyncFileAction
	{
		public CreateDirectoryAction(ObjectModel caller, int callbackID, String... paths)
		{
			super(caller, callbackID, paths);
		}

		@Override
		public Object performFileAction() throws IOException, URISyntaxException
		{
			File folder = new File(paths[0] + "/");
			// mkdirs also creates missing parent directories, and it returns false when the
			// directory already exists, so that case also ends in an IOException.
			if (!folder.mkdirs())
			{
				throw new IOException();
			}
			return "";
		}
	}

	/**
	 * Stores the listener and the exception caught in doInBackground, which onPostExecute then
	 * passes on.
	 */
	private abstract class AsyncIOTask<PARAM, PROGRESS, RETURN> extends AsyncTask<PARAM, PROGRESS, RETURN>
	{
		protected CompletionListener completedHandler;
		protected Exception exception;

		public AsyncIOTask(CompletionListener completedHandler)
		{
			this.completedHandler = completedHandler;
		}
	}

	private class ReadTextFileTask extends AsyncIOTask<String, Void, String>
	{
		public ReadTextFileTask(CompletionListener completedHandler)
		{
			super(completedHandler);
		}

		@Override
		protected String doInBackground(String... params)
		{
			String path = params[0];
			final String lineEnd = System.getProperty("line.separator");
			StringBuffer sb = new StringBuffer();

			BufferedReader br = null;
			try
			{
				br = new BufferedReader(new InputStreamReader(new FileInputStream(path), ENCODING_UTF_8), STREAM_BUFFER_SIZE);
				char[] buf = new char[4096];
				int read = 0;
				// Reads the whole file in 4096-char chunks, keeping its line endings exactly as
				// stored.
				while ((read = br.read(buf)) > 0)
				{
					sb.append(new String(buf, 0, read));
				}
				return sb.toString();
			}
			catch (IOException e)
			{
				// The exception is stored rather than thrown so that onPostExecute can pass it on;
				// any text read before the failure is discarded.
				exception = e;
				return "";
			}
			finally
			{
				if (br != null)
				{
					try
					{
						br.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			completedHandler.Completed(exception, result);
		}
	}

	private class WriteTextFileTask extends AsyncIOTask<String, Void, Void>
	{
		public WriteTextFileTask(CompletionListener completedHandler)
		{
			super(completedHandler);
		}

		@Override
		protected Void doInBackground(String... params)
		{
			String path = params[0];
			String contents = params[1];
			// Parses the text from writeTextFile: "true" in any letter case gives true, and
			// anything else gives false.
			Boolean append = new Boolean(params[2]);

			Writer out = null;
			try
			{
				// With append true, text is added after the existing contents; with false, the
				// file is truncated first. A missing file is created either way.
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, append), "UTF8"));
				out.write(contents);
			}
			catch (UnsupportedEncodingException e)
			{
				exception = e;
			}
			catch (IOException e)
			{
				exception = e;
			}
			finally
			{
				if (out != null)
				{
					try
					{
						// Closing flushes the buffered text; an error here is ignored, so the
						// listener sees only exceptions from opening or writing.
						out.close();
					}
					catch (IOException e)
					{
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// writeTextFile's listener reads only the exception; the array holds a single null
			// result.
			completedHandler.Completed(exception, new Object[] { null });
		}
	}

	@Override
	public void dispose()
	{
		// close all open readers and writers
		closeStreams(openFileStreamReaders);
		// Only the streams are closed; the map entries stay as they are.
		closeStreams(openFileStreamWriters);
	}
	
	/**
	 * A failure closing one stream is logged with its id and does not stop the loop over the rest.
	 */
	private void closeStreams(HashMap<Integer, ? extends Closeable> streams)
	{
		for (Integer key : streams.keySet())
		{
			Closeable stream = streams.get(key);
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				Log.e("FileSystem", "Error when closing file with id: " + key);
			}
		}
	}
}
