package com.lanraria.siteremote;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Converts between Date and ISO 8601 text that ends in a numeric or Z offset, adding or removing
 * the colon in the offset to match the colon-free form the Z pattern uses.
 */
public class DateTimeConvert {
	public final static String FormatString = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static SimpleDateFormat ISO_8601_FORMAT = new SimpleDateFormat(FormatString);

	public static Date fromISO8601String(String str) throws ParseException
	{
		String newStr = str;
		if (str.endsWith("Z")) {
			newStr = str.substring(0, str.length() - 1);
			newStr += "-0000";
		}
		else
		{
			// The last five characters must be the offset: "+02:00" becomes "+0200". Shorter input
			// throws from substring.
			String first = str.substring(0, str.length() - 5);
			String second = str.substring(str.length() - 5, str.length());
			second = second.replace(":", "");
			newStr = first + second;
		}
		// clean up milliseconds
		{
			int index = newStr.indexOf('.');
			if (index != -1)
			{
				// A fraction is cut from the dot up to the offset sign, so ".123+0200" becomes
				// "+0200".
				for (int i = index + 1; i < newStr.length(); i++) {
					char c = newStr.charAt(i);
					if (c == '+' || c == '-')
					{
						newStr = newStr.substring(0, index) + newStr.substring(i);
						break;
					}
				}
			}
		}
		return ISO_8601_FORMAT.parse(newStr);
	}
	public static String toISO8601String(Date date)
	{
		String str = new DateTime(date).toString(FormatString);
		// "+0200" splits into "+02" and "00" and becomes "+02:00"; a zero offset becomes "Z".
		String first = str.substring(0, str.length() - 2);
		String second = str.substring(str.length() - 2);

		return (first + ":" + second).replaceAll("[+-]00:00$", "Z");

	}
}
