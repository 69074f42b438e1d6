package com.lanraria.licensing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanraria.core.ContextProvider;
import com.lanraria.core.LicenseStore;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A licence signed by a key other than the vendor's is read but refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedLicenseTest {
	private static final String LICENSE = "<License ProductVersion=\"3\"><LicenseKey>ABCDE-FGHIJ-KLMNO</LicenseKey>"
			+ "<LicenseName>Test</LicenseName><SupportedClients>5</SupportedClients><ExpireMonth>60</ExpireMonth>"
			+ "<Apps><App guid=\"G-1\"/><App guid=\"G-2\"/></Apps></License>";

	@Test
	public void licenceSignedByAnotherKeyIsReadButNotStored() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		String signed = sign(LICENSE, keyPair);

		SignedLicense license = SignedLicense.parse(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)));
		assertEquals("ABCDE-FGHIJ-KLMNO", license.getLicenseKey());
		assertEquals(5, license.getSupportedClients());
		assertEquals(60, license.getExpireMonth());
		assertArrayEquals(new String[] { "G-1", "G-2" }, license.getGuids().toArray());
		// the signature holds under the key in its KeyInfo, but that key is not the vendor's
		assertTrue(new XMLSignature((Element) parse(signed).getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "Signature").item(0), "").checkSignatureValue(keyPair.getPublic()));
		assertFalse(license.verify());
		SignedLicense tampered = SignedLicense.parse(new ByteArrayInputStream(
				signed.replace("<ExpireMonth>60<", "<ExpireMonth>99<").getBytes(StandardCharsets.UTF_8)));
		assertEquals(99, tampered.getExpireMonth());
		assertFalse(tampered.verify());

		final Context context = RuntimeEnvironment.getApplication();
		ContextProvider contextProvider = new ContextProvider() {
			@Override
			public Context getContext() {
				return context;
			}

			@Override
			public void setContext(Context ignored) {
			}
		};
		LicenseStore store = new LicenseStore(contextProvider);
		store.setLicense(license);
		assertNull(store.getLicense());
		assertFalse(context.getFileStreamPath("license").exists());

		// a licence file already on the device is read back as written
		FileOutputStream output = context.openFileOutput("license", Context.MODE_PRIVATE);
		license.writeTo(output);
		output.close();
		SignedLicense stored = new LicenseStore(contextProvider).getLicense();
		assertEquals("ABCDE-FGHIJ-KLMNO", stored.getLicenseKey());
		assertEquals(license.getGuids(), stored.getGuids());
		assertFalse(stored.verify());
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String sign(String xml, KeyPair keyPair) throws Exception {
		if (!Init.isInitialized()) Init.init();
		Document document = parse(xml);
		XMLSignature signature = new XMLSignature(document, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
		document.getDocumentElement().appendChild(signature.getElement());
		Transforms transforms = new Transforms(document);
		transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
		signature.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
		signature.addKeyInfo(keyPair.getPublic());
		signature.sign(keyPair.getPrivate());
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
