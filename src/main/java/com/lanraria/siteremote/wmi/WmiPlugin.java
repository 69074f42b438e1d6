package com.lanraria.siteremote.wmi;

import com.lanraria.siteremote.ArgumentNullException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base abstract plugin class for WMI data source plugin.
 * 
 */
public abstract class WmiPlugin {
    protected static final Logger Log = Logger.getLogger("SiteRemote Client:WMI");
    public static final String NONE		= "0";
    public static final String INT16	= "2";
    public static final String INT32	= "3";
    public static final String STRING	= "8";
    public static final String BOOL		= "11";
    public static final String LONG		= "20";

    protected short limit;

    private String[] columns;

    /**
     * Closes the WmiPlugin instance and releases resources were used.
     */
    public void close() {
    }

    /**
     * WmiPlugin abstract method for getting data from data source.
     * @return the data read from the source
     */
    abstract WmiResult getData();

    /**
     * False before setQuery has run or for a null name. The method returns true at the first
     * matching column, and rv itself is never changed.
     */
    protected boolean hasColumn(String columnName) {
        boolean rv = false;
        if (columns != null && columnName != null) {
            for (int c = 0; c < columns.length; c++)
                if (StringUtils.equalsIgnoreCase(columns[c], columnName))
                    return true;
        }
        return rv;
    }

    /**
     * The job calls this before getData on the shared instance. Null columns throw
     * ArgumentNullException.
     */
    public void setQuery(String[] columns, short limit) {
        if (columns == null)
            throw new ArgumentNullException("columns");
        this.columns = columns;
        this.limit = limit;
    }
}
