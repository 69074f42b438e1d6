/*
 * Starts printing a WebView and looks up the resulting jobs by integer number.
 */
package com.lanraria.print;

import android.webkit.WebView;

import java.util.Set;

public interface PrintService {

	public int print(WebView window, String jobName);

	public PrintJobHandle getHandle(int printJobId);

	public Set<Integer> getJobIds();

}
