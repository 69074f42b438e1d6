/*
 * Read-only details of a print job: copies, creation time, label, pages, state, printer and
 * attributes.
 */
package com.lanraria.print;

import java.util.List;

public interface PrintJobInfo2 {

	public int getCopies();

	public long getCreationTime();

	public String getLabel();

	List<PageRange2> getPages();

	int getState();

	String getPrinterId();

	PrintAttributesInfo getAttributes();
}
