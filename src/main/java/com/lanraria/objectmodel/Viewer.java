/*
 * Lets scripts check and open documents. The MIME type is taken from the caller or inferred from
 * the file extension, and only types listed in ActivityUtils.EMPTY_STRINGS are handed to the
 * KioskSetup instance for display.
 */
package com.lanraria.objectmodel;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.kiosk.ActivityUtils;
import com.lanraria.kiosk.KioskSetup;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.ui.view.ViewManager;

import java.io.File;
import java.util.Arrays;

@RPCInterface("viewer")
public class Viewer {

	KioskSetup pdfViewFactory;

	ActivityProvider activityProvider;

	@Inject
	public Viewer(ViewManager viewManager, ContextProvider contextProvider, ActivityProvider activityProvider) {
		this.pdfViewFactory = new KioskSetup(viewManager, contextProvider);
		this.activityProvider = activityProvider;
	}

	@MethodRunOnUIThread
	public void open(String path, String mimeType, long autoHideDelay, String layout) {

		String curMimeType = getMimeType(path, mimeType);
		// Applies the same test as canOpen; unsupported or undeterminable types are ignored
		// without any result or error.
		if(curMimeType != null && Arrays.asList(ActivityUtils.EMPTY_STRINGS).contains(curMimeType))
		{
			pdfViewFactory.applyConfig(path, autoHideDelay, "", layout);
		}
	}

	public boolean canOpen(String path, String mimeType) {
		String curMimeType = getMimeType(path, mimeType);
		return curMimeType != null && Arrays.asList(ActivityUtils.EMPTY_STRINGS).contains(curMimeType);
	}

	private String getMimeType(String path, String mimeType) {
		if (path == null || path.length() == 0) {
			mimeType = null;
		} else {
			// Only a null or empty caller-supplied type triggers inference. For example,
			// "/sdcard/a.pdf" yields extension "pdf", which MimeTypeMap maps to "application/pdf";
			// an unknown extension leaves the result null.
			if (mimeType == null || mimeType.length() <= 0) {
				File curDocumentPath = new File(path);
				Uri curDocumentPathURI = Uri.fromFile(curDocumentPath);
				String extension = MimeTypeMap.getFileExtensionFromUrl(curDocumentPathURI.toString());
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
		}
		return mimeType;
	}
}
