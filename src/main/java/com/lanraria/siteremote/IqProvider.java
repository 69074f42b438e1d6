package com.lanraria.siteremote;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IqProvider extends org.jivesoftware.smack.provider.IQProvider<Iq>
{
	/**
	 * Creates custom IQ packet.
	 * @param parser
	 * @param initialDepth
	 * @return Iq
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws SmackException
	 */
	@Override
	public Iq parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException
	{
		// Builds a DOM subtree from the parser's current element so Iq can keep it as an Element.
		DOM2XmlPullBuilder2 builder = new DOM2XmlPullBuilder2();
		Element e = builder.parseSubTree(parser);
		return new Iq(e);
	}
}
