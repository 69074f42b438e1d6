package com.lanraria.licensing.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lanraria.licensing.ComputerInfo;
import com.lanraria.licensing.LicensingSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * L4: the Activate SOAP call against a local licence-server stand-in that refuses every key.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseClientTest {
	private static final String NS = "http://www.registry.example/RegistryCentral/ClientLicenses.asmx";
	private static final String REFUSAL = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
			+ "<ActivateResponse xmlns=\"" + NS + "\"><ActivateResult><LicenseInfo xmlns=\"\">"
			+ "<EndDate>2000-01-01T00:00:00</EndDate><Valid>false</Valid></LicenseInfo>"
			+ "</ActivateResult></ActivateResponse></soap:Body></soap:Envelope>";

	private String soapAction;
	private byte[] posted;

	@Test
	public void activateRoundTripsTheEnvelope() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ClientLicenses.asmx", exchange -> {
			soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
			posted = exchange.getRequestBody().readAllBytes();
			byte[] answer = REFUSAL.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
		});
		server.start();
		Context context = RuntimeEnvironment.getApplication();
		LicenseInfo licenseInfo;
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ClientLicenses.asmx";
			licenseInfo = new LicenseClient(url).activate("ABCDE-FGHIJ-KLMNO", new ComputerInfo(context));
		} finally {
			server.stop(0);
		}

		assertEquals("\"" + NS + "/Activate\"", soapAction);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(posted));
		Element body = (Element) request.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
		Element activate = (Element) body.getFirstChild();
		assertEquals(NS + " Activate", activate.getNamespaceURI() + " " + activate.getLocalName());
		assertEquals("ABCDE-FGHIJ-KLMNO", activate.getElementsByTagNameNS(NS, "as_LicenseKey").item(0).getTextContent());
		Element computerInfo = (Element) activate.getElementsByTagNameNS(NS, "ak_ComputerData").item(0).getFirstChild();
		assertEquals("ComputerInfo", computerInfo.getLocalName());
		assertNull(computerInfo.getNamespaceURI());
		assertEquals(14, computerInfo.getChildNodes().getLength());
		assertEquals("{" + LicensingSupport.getInstallationId(context).toUpperCase() + "}",
				computerInfo.getElementsByTagName("InstallGuid").item(0).getTextContent());

		assertEquals("2000-01-01T00:00:00", licenseInfo.endDate);
		assertFalse(licenseInfo.valid);
		assertNull(licenseInfo.signature);
	}
}
