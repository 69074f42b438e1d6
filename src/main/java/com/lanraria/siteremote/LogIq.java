/*
 * Builds a siteremote log query IQ that holds one item element per log event, in the collection's
 * iteration order. Each item carries a UTC timestamp, the local zone offset, type, level and
 * facility as attributes, plus a text child holding the message.
 */
package com.lanraria.siteremote;

import com.lanraria.util.Log;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * IQ packet carrying a collection of log events.
 */
public class LogIq extends Iq {
    static final SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final SimpleDateFormat tzoFormatter = new SimpleDateFormat("Z");

    static {
        // Only the UTC formatter is pinned to UTC, so its literal Z suffix is correct. The tzo
        // formatter keeps the default zone and emits the local offset, such as +0100.
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
	 * Creates the log IQ with one item per log event.
	 * @param logEvents Log events to include
	 */
	public LogIq(Collection<Log.LogEvent> logEvents)
	{
		super("query", "urn:xmpp:siteremote:log:0");

		Node logIqXml = getChildElement();
        Document doc = logIqXml.getOwnerDocument();
        for (Log.LogEvent le: logEvents) {
            Element t = (Element) logIqXml.appendChild(doc.createElement("item"));
            // Both formatters are static and shared by every instance, and SimpleDateFormat keeps
            // mutable state. Locking on utcFormatter keeps these two format calls from running
            // concurrently across constructors.
            synchronized (utcFormatter) {
                t.setAttribute("utc", utcFormatter.format(le.getTimestamp()));
                t.setAttribute("tzo", tzoFormatter.format(le.getTimestamp()));
            }
            t.setAttribute("type", Integer.toString(le.getType()));
            t.setAttribute("level", Integer.toString(le.getPriority()));
            t.setAttribute("facility", le.getTag());
            Element text = (Element) t.appendChild(doc.createElement("text"));
            text.setTextContent(le.getMessage());
        }
	}
}
