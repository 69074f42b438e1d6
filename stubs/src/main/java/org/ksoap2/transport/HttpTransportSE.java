/*
 * Stands in for org.ksoap2.transport.HttpTransportSE of the kSOAP2 library (ksoap2-android),
 * which no Maven registry serves. Only the members this project's SOAP classes use.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Posts a SOAP 1.1 envelope over HTTP or HTTPS and reads the answer back into it.
 */
public class HttpTransportSE {
	private static final int TIMEOUT_MILLIS = 20000;

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Sends the envelope's output object with the given SOAPAction and parses the response into
	 * the envelope's bodyIn. A status other than 200, or 500 with a SOAP fault, throws IOException.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);

		ByteArrayOutputStream request = new ByteArrayOutputStream();
		XmlSerializer writer = factory.newSerializer();
		writer.setOutput(request, "UTF-8");
		envelope.write(writer);
		writer.flush();
		byte[] body = request.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAP 1.1 sends the action as a quoted URI
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream output = connection.getOutputStream();
			output.write(body);
			output.close();

			int status = connection.getResponseCode();
			// a SOAP 1.1 fault comes with status 500 and is read from the error stream
			InputStream input = status == HttpURLConnection.HTTP_INTERNAL_ERROR ? connection.getErrorStream() : connection.getInputStream();
			if ((status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) || input == null)
				throw new IOException("HTTP " + status + " from " + url);
			try {
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(input, null);
				envelope.parse(parser);
			} finally {
				input.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
