/*
 * Reads license fields from a parsed XML document. For each tag it takes the first matching
 * element anywhere in the tree and parses its text into the field's type. When the element is
 * absent, the field keeps its default. ProductVersion instead comes from an attribute on the root
 * element, and the app GUID list comes from the guid attribute of the App elements.
 */
package com.lanraria.licensing;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseInfo {

  public LicenseInfo(Document doc) {    
    
    // getElementsByTagName searches every depth, so if a tag appears more than once only the first
    // in document order is used.
    Node supportedClients = doc.getElementsByTagName("SupportedClients").item(0);
    Node startDate = doc.getElementsByTagName("StartDate").item(0);
    Node endDate = doc.getElementsByTagName("EndDate").item(0);
    Node licenseName = doc.getElementsByTagName("LicenseName").item(0);
    Node firstKey = doc.getElementsByTagName("FirstKey").item(0);
    Node lastKey = doc.getElementsByTagName("LastKey").item(0);
    Node licenseKey = doc.getElementsByTagName("LicenseKey").item(0);
    Node marketLicense = doc.getElementsByTagName("MarketLicense").item(0);
    Node marketUser = doc.getElementsByTagName("MarketUser").item(0);
    Node keySignature = doc.getElementsByTagName("KeySignature").item(0);
    Node expireMonth = doc.getElementsByTagName("ExpireMonth").item(0);
    
    NodeList apps = doc.getElementsByTagName("App");
    this.guids = new ArrayList<String>(apps.getLength());
    // App elements without a guid attribute are skipped, so the list can be shorter than the
    // number of App elements.
    for(int i = 0; i < apps.getLength(); ++i) {
      Node app = apps.item(i);
      NamedNodeMap attributes = app.getAttributes();
      Node attribute = attributes.getNamedItem("guid");
      if (attribute != null) 
      {
        guids.add(attribute.getTextContent());
      }
    }
    
    Element documentElement = doc.getDocumentElement();
    String productVersion = documentElement.getAttribute("ProductVersion");
    
    // Text that is not a plain integer, including text padded with whitespace, makes parseInt
    // throw NumberFormatException out of the constructor.
    if (supportedClients != null)
      this.supportedClients = Integer.parseInt(supportedClients.getTextContent());
    if (startDate != null)
      this.startDate = startDate.getTextContent();
    if (endDate != null) 
      this.endDate = endDate.getTextContent();
    if (licenseName != null)
      this.licenseName = licenseName.getTextContent();
    if (firstKey != null)
      this.firstKey = Long.parseLong(firstKey.getTextContent());
    if (lastKey != null)
      this.lastKey = Long.parseLong(lastKey.getTextContent());
    if (licenseKey != null)
      this.licenseKey = licenseKey.getTextContent();
    // parseBoolean gives true only for "true" in any letter case; any other text gives false.
    if (marketLicense != null)
      this.marketLicense = Boolean.parseBoolean(marketLicense.getTextContent());
    if (marketUser != null)
      this.marketUser = marketUser.getTextContent();
    if (keySignature != null)
      this.keySignature = keySignature.getTextContent();
    // getAttribute returns an empty string for a missing attribute, so the isEmpty check keeps
    // productVersion at 0 in that case.
    if (productVersion != null && !productVersion.isEmpty())
      this.productVersion = Integer.parseInt(productVersion);
    if (expireMonth != null)
      this.expireMonth = Integer.parseInt(expireMonth.getTextContent());
  }
  
  public String getLicenseKey() {
    return licenseKey;
  }

  public String getLicenseName() {
    return licenseName;
  }

  public String getMarketUser() {
    return marketUser;
  }

  public int getSupportedClients() {
    return supportedClients;
  }

  public boolean isMarketLicense() {
    return marketLicense;
  }
  
  public int getExpireMonth() {
    return expireMonth;
  }

  /**
   * Returns the internal list itself, so a caller's changes alter this object.
   */
  public List<String> getGuids() {
    return guids;
  }
  
  protected int supportedClients;
  protected String startDate;
  protected String endDate;
  protected String licenseName;
  protected long firstKey;
  protected long lastKey;
  protected String licenseKey;
  protected boolean marketLicense;
  protected String marketUser;
  protected String keySignature;
  protected int productVersion;
  protected int expireMonth;
  protected List<String> guids; 
}
