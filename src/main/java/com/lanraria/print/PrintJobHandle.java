/*
 * Handle to one print job: read its info, cancel it or restart it.
 */
package com.lanraria.print;

public interface PrintJobHandle {

	public PrintJobInfo2 getInfo();

	public void cancel();

	public void restart();
}
