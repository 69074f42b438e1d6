/*
 * Read-only paper size: id, display label, width and height in mils.
 */
package com.lanraria.print;

public interface MediaSize {

	public String getId();

	public String getLabel();

	public int getWidthMils();

	public int getHeightMils();
}
