/*
 * Read-only page range that the tracker fills from an Android PageRange.
 */
package com.lanraria.print;

public interface PageRange2 {

	public int getStart();

	public int getEnd();
}
