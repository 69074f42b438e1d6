package com.lanraria.print;

/**
 * Print attributes encapsulate information which describes a printout.
 */
public interface PrintAttributesInfo {

	public int getColorMode();

	public MediaSize getMediaSize();

	/**
	 * In the shown implementation, this is null when the job has no margins.
	 */
	public Margins getMargins();

	public Resolution getResolution();

}
