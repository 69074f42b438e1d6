/*
 * Read-only page margins, each in mils (thousandths of an inch).
 */
package com.lanraria.print;

public interface Margins {

	public int getLeftMils();

	public int getTopMils();

	public int getRightMils();

	public int getBottomMils();
}
