/*
 * Wraps a maintenance XML document. load parses a stream with a namespace-aware parser that
 * rejects DOCTYPE where supported, and returns null on any parse error. verify checks the
 * document's XML signature both against the key it embeds and against an RSA key built once from
 * the fixed modulus and exponent. The getters read the first ExtensionMonths and LicenseKey
 * elements, and writeTo serializes the document unchanged.
 */
package com.lanraria.licensing;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a maintenance XML file and exposes its contents.
 */
public class MaintenanceInfo {

  private static final BigInteger modulus = new BigInteger("131666685666191934986649004697081483670311735410181801846616963556281906587570511520702686279658220971507641856433180759389327106024405536537157031721174789447881940347472594199721395418602694033728931211841142422770720890866982712593196482813666987341809403722790551113719964811077570712040389797840015010649");
  private static final BigInteger publicExponent = new BigInteger("65537");
  /**
   * The RSA public key spec is built from the fixed modulus and exponent 65537; the static block
   * below turns it into publicKey.
   */
  private static final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);
  private static PublicKey publicKey;
  
  static {
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      publicKey = keyFactory.generatePublic(keySpec);
    } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
      // If key creation fails, publicKey stays null and verifySignature still passes it to the
      // second check.
      publicKey = null;
    }

    // Apache XML Security must be initialized before any XMLSignature is built; verifySignature
    // repeats this guard.
    if (!Init.isInitialized()) Init.init();
  }

  /**
   * Loads a maintenance XML file from an input stream.
   * 
   * @param inputStream Stream to read XML data from.
   * @return A MaintenanceInfo instance if the stream could be parsed as XML, otherwise null.
   */
  public static MaintenanceInfo load(InputStream inputStream) {
    MaintenanceInfo maintenance = null;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    try {
      // With this feature set, input that contains a DOCTYPE declaration fails to parse, so load
      // returns null.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException e) {
      // Parser does not support the feature; it keeps its defaults.
    }
    Document document;
    try {
      document = dbf.newDocumentBuilder().parse(inputStream);
    } catch (SAXException | IOException | ParserConfigurationException e) {
      // maintenance is still null here, so any parse failure returns null.
      return maintenance;
    }
    maintenance = fromDocument(document);
    return maintenance;
  }

  /**
   * The constructor declares checked exceptions but only assigns the document; if any is thrown,
   * null is returned.
   */
  private static MaintenanceInfo fromDocument(Document document) {
    MaintenanceInfo maintenance = null;
    try {
      maintenance = new MaintenanceInfo(document);
    } catch (SAXException | IOException | ParserConfigurationException e) {
    }
    return maintenance;
  }

  private Document document;

  private MaintenanceInfo(Document xmlDoc) throws SAXException, IOException, ParserConfigurationException {
    document = xmlDoc;
  }

  public boolean verify() {
    return verifySignature();
  }

  /**
   * Only the first xmldsig Signature element is checked. It must verify under both pk and
   * publicKey. No Signature element, or an XMLSecurityException, gives false.
   */
  private boolean verifySignature() {
    try {
      if (!Init.isInitialized()) Init.init();
      NodeList nl = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
      if (nl.getLength() > 0) {
        Element sigElement = (Element) nl.item(0);
        // The base URI is empty, so references inside the signature resolve without a document
        // location.
        XMLSignature signature = new XMLSignature(sigElement, "");
        PublicKey pk = signature.getKeyInfo().getPublicKey();
        // Both checks must pass; a document that verifies only under the key in its own KeyInfo
        // still gives false unless it also verifies under the built-in key.
        if (signature.checkSignatureValue(pk))
          if (signature.checkSignatureValue(publicKey))
            return true;
      }
    } catch (XMLSecurityException e) {
    }
    return false;
  }

  public int getExtensionMonths() {
    // Returns 0 when no ExtensionMonths element exists; text of 12 gives 12, and non-numeric text
    // throws NumberFormatException.
    Node node = document.getElementsByTagName("ExtensionMonths").item(0);
    if (node != null)
      return Integer.parseInt(node.getTextContent());
    return 0;
  }

  public String getLicenseKey() {
    Node node = document.getElementsByTagName("LicenseKey").item(0);
    if (node != null)
      return node.getTextContent();
    // A missing LicenseKey element gives an empty string, not null.
    return "";
  }

  public void writeTo(OutputStream outputStream) {
    try {
      Source source = new DOMSource(document);
      Result result = new StreamResult(outputStream);
      // The no-argument transformer copies the document as it is; a TransformerException is
      // swallowed, so the stream may receive partial output or nothing.
      Transformer xformer = TransformerFactory.newInstance().newTransformer();
      xformer.transform(source, result);
    } catch (TransformerException e) {
    }
  }
}
