package com.lanraria.licensing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a license XML file and exposes its contents.
 */
public class SignedLicense extends LicenseInfo {

  /**
   * Identical to the key in MaintenanceInfo.
   */
  private static final BigInteger modulus = new BigInteger("131666685666191934986649004697081483670311735410181801846616963556281906587570511520702686279658220971507641856433180759389327106024405536537157031721174789447881940347472594199721395418602694033728931211841142422770720890866982712593196482813666987341809403722790551113719964811077570712040389797840015010649");
  private static final BigInteger publicExponent = new BigInteger("65537");

  private static final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);
  private static PublicKey publicKey;
  
  static {
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      publicKey = keyFactory.generatePublic(keySpec);
    } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
      publicKey = null;
    }

    if (!Init.isInitialized()) Init.init();
  }

  /**
   * Loads a license XML file from an input stream.
   * 
   * @param inputStream Stream to read XML data from.
   * @return A SignedLicense instance if the stream could be parsed as XML, otherwise null.
   */
  public static SignedLicense parse(InputStream inputStream) {
    SignedLicense license = null;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Required because verifySignature finds Signature by namespace URI.
    dbf.setNamespaceAware(true);
    try {
      // Documents containing a DOCTYPE then fail to parse and the result is null.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException e) {
      // Parser does not support the feature; it keeps its defaults.
    }
    Document document;
    try {
      document = dbf.newDocumentBuilder().parse(inputStream);
    } catch (SAXException | IOException | ParserConfigurationException e) {
      // Null on a parse error. Non-numeric text in numeric fields throws NumberFormatException
      // from LicenseInfo instead of returning null.
      return license;
    }
    license = fromDocument(document);
    return license;
  }

  /**
   * Loads a license XML document from a string.
   * 
   * @param data XML data.
   * @return A SignedLicense instance if the data could be parsed as XML, otherwise null.
   */
  static SignedLicense parseString(String data) {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      // The bytes use the platform default charset; a null data throws NullPointerException.
      InputStream inputStream = new ByteArrayInputStream(data.getBytes());
      return SignedLicense.parse(inputStream);
  }

  private static SignedLicense fromDocument(Document document) {
    SignedLicense license = null;
    try {
      license = new SignedLicense(document);
    } catch (SAXException | IOException | ParserConfigurationException e) {
    }
    return license;
  }

  private Document document;

  /**
   * LicenseInfo reads all fields from the same document before it is stored here.
   */
  protected SignedLicense(Document xmlDoc) throws SAXException, IOException, ParserConfigurationException {
    super(xmlDoc);
    document = xmlDoc;
  }

  public boolean verify() {
    return verifySignature();
  }

  @Override
  public String toString() {
      // Uses the platform default charset; a transform failure yields partial or empty text.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      this.writeTo(baos);
      return baos.toString();
  }

  /**
   * Only the first xmldsig Signature element is checked, and it must verify under both pk and
   * publicKey. A missing element, or an XMLSignatureException or XMLSecurityException, gives false.
   */
  private boolean verifySignature() {
    try {
      if (!Init.isInitialized()) Init.init();
      NodeList nl = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
      if (nl.getLength() > 0) {
        Element sigElement = (Element) nl.item(0);
        XMLSignature signature = new XMLSignature(sigElement, "");
        PublicKey pk = signature.getKeyInfo().getPublicKey();
        if (signature.checkSignatureValue(pk))
          if (signature.checkSignatureValue(publicKey))
            return true;
      }
    } catch (XMLSignatureException e) {
    } catch (XMLSecurityException e) {
    }
    return false;
  }

  public void writeTo(OutputStream outputStream) {
    try {
      Source source = new DOMSource(document);
      Result result = new StreamResult(outputStream);
      Transformer xformer = TransformerFactory.newInstance().newTransformer();
      // Transform errors are swallowed, so the stream may get partial or no output.
      xformer.transform(source, result);
    } catch (TransformerException e) {
    }
  }
}
