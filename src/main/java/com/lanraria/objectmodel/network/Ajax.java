/*
 * Reads a URL, or for file URLs under /android_asset/ an app asset, on the executor and hands the
 * content to a callback object as Base64 text. load only builds a Request, which parses the path
 * into a URL right away, so a malformed path throws before anything is queued. perform returns the
 * encoded text as the single element of its result array.
 */
package com.lanraria.objectmodel.network;

import android.util.Base64;

import com.google.inject.Inject;
import com.lanraria.async.CallbackTask;
import com.lanraria.core.AssetProvider;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;

/**
 * Loads the content of a URL or an app asset and returns it Base64 encoded.
 */
@RPCInterface("network.ajax")
public class Ajax {

	private final AssetProvider assetsProvider;
	private final ExecutorService taskHandler;
	private final ObjectModel objectModel;

    @Inject
    public Ajax(AssetProvider assetsProvider, ObjectModel objectModel, ExecutorService taskHandler) {        
        this.assetsProvider = assetsProvider;
        this.taskHandler = taskHandler;
        this.objectModel = objectModel;
    }

	public void load(String path, int callbackObjectId) throws IOException {
        Request request = new Request(this, callbackObjectId, path);
        taskHandler.submit(request);
	}
	
	private class Request extends CallbackTask {

		private Ajax ajax;
		private URL url;

		public Request(Ajax ajax, int callbackObjectId, String path) throws IOException {
			super(ajax.objectModel, callbackObjectId);
			this.ajax = ajax;
			this.url = new URL(path);
		}
		
		@Override
		public Object[] perform() throws Exception {
			return new Object[] { getContent() };
		}

        
		public String getContent() throws IOException {
			long bufferSize = 1024;

			InputStream stream;
			if (url.getProtocol().equals("file")) {
				if (url.getPath().startsWith("/android_asset/")) {
					String file = url.getPath().replace("/android_asset/", "");
					stream = assetsProvider.getAssets2().open(file);
					// Only asset streams use their reported available byte count as the buffer
					// size; every other stream keeps 1024.
					bufferSize = stream.available();
				} else {
					stream = url.openStream();
				}
			} else {
				stream = url.openStream();
			}

			try {
				
				BufferedInputStream bis = new BufferedInputStream(stream);
				// Sizes above 2 MiB or not positive fall back to a 1 KiB buffer; an asset
				// reporting 5000 bytes gets a 5000-byte buffer, one reporting 3,000,000 gets 1024.
				int bufferLen = (bufferSize > 0x200000 || bufferSize <= 0) ? 0x400 : (int)bufferSize;
				byte[] data = new byte[bufferLen];
				
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				
				
				int bytesRead = -1;
				while ((bytesRead = bis.read(data))  != -1) {
					buf.write(data, 0, bytesRead);
				}
				
				// Decoding here and getBytes before encoding both use the platform default
				// charset.
				String content = buf.toString();
				
				// remove BOM 0xEF, 0xBB, 0xBF
				if (content.startsWith("\uFEFF")) {
					content = content.substring(1);
				}
				
				// NO_WRAP keeps the Base64 result free of line breaks.
				return Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
			} finally {
				stream.close();
			}
		}
	}
}
