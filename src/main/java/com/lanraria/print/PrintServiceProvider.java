/*
 * Supplies the print service; PrintServiceHolder returns null here below API 19.
 */
package com.lanraria.print;

public interface PrintServiceProvider {

	public PrintService getPrintService();

}
