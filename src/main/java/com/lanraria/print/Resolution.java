/*
 * Read-only print resolution: id, label, horizontal and vertical dots per inch.
 */
package com.lanraria.print;

public interface Resolution {

	public String getId();

	public String getLabel();

	public int getHorizontalDpi();

	public int getVerticalDpi();

}
