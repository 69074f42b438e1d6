/*
 * Rewrites the launcher part of the XML settings file in place. First, each Launcher's
 * Background/TextColor/Choices value becomes a LauncherSkins/Choices choice of MultiRow or
 * SingleRow, and TextColor is removed. Then each Background/Image/Url value is copied into a Url
 * child of Background, and Image is removed. The document is written back over the same file and
 * the SettingsManager is cleared. A parse failure returns with nothing written; caught IO, XPath
 * or transform errors end the call silently and skip the clear.
 */
package com.lanraria.migration;

import com.google.inject.Inject;
import com.lanraria.config.SettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LauncherSkinMigration implements Migration {

    @Inject
    public LauncherSkinMigration() {
    }

    @Override
    public void migrate(SettingsManager configurations) {
        File configFile = configurations.getSettingsFile();
        try {
            DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbFac.newDocumentBuilder();
            Document doc;

            InputStream configStream = new FileInputStream(configFile);
            try {
                doc = docBuilder.parse(configStream);
            } catch (SAXException e) {
                return;
            } finally {
                configStream.close();
            }

            NodeList textColorChoicesList;
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            textColorChoicesList = (NodeList) xpath.evaluate("//Launcher/Background/TextColor/Choices", doc.getDocumentElement(), XPathConstants.NODESET);
            for (int i = 0; i < textColorChoicesList.getLength(); i++) {
                Element textColorChoices = (Element) textColorChoicesList.item(i);
                // The code walks three parents up from Choices to reach TextColor, Background and
                // Launcher, which the matched XPath guarantees are elements.
                Element textColor = (Element) textColorChoices.getParentNode();
                Element background = (Element) textColor.getParentNode();
                Element launcher = (Element) background.getParentNode();

                // The first LauncherSkins anywhere under Launcher is reused; otherwise one is
                // appended at the end of Launcher. The same find-or-create step applies to its
                // Choices.
                NodeList launcherSkinsList = launcher.getElementsByTagName("LauncherSkins");
                Element launcherSkins;
                if (launcherSkinsList.getLength() > 0) {
                    launcherSkins = (Element) launcherSkinsList.item(0);
                } else {
                    launcherSkins = (Element) launcher.appendChild(doc.createElement("LauncherSkins"));
                }
                NodeList launcherSkinsChoicesList = launcherSkins.getElementsByTagName("Choices");
                Element launcherSkinsChoices;
                if (launcherSkinsChoicesList.getLength() > 0) {
                    launcherSkinsChoices = (Element) launcherSkinsChoicesList.item(0);
                } else {
                    launcherSkinsChoices = (Element) launcherSkins.appendChild(doc.createElement("Choices"));
                }

                // getAttribute returns an empty string for a missing attribute, so a missing
                // choice or enabled value gives SingleRow. For example, choice "#000000" with
                // enabled "TRUE" gives MultiRow, while choice "#FFFFFF" with enabled "true" gives
                // SingleRow.
                String color = textColorChoices.getAttribute("choice");
                String enabled = background.getAttribute("enabled");
                if (color.equalsIgnoreCase("#000000") && enabled.equalsIgnoreCase("true")) {
                    launcherSkinsChoices.setAttribute("choice", "MultiRow");
                } else {
                    launcherSkinsChoices.setAttribute("choice", "SingleRow");
                }

                // Only TextColor is removed; Background and its enabled attribute stay in place.
                background.removeChild(textColor);
            }

            NodeList imageUrlList;
            imageUrlList = (NodeList) xpath.evaluate("//Launcher/Background/Image/Url", doc.getDocumentElement(), XPathConstants.NODESET);
            for (int i = 0; i < imageUrlList.getLength(); i++) {
                Element imageUrl = (Element) imageUrlList.item(i);
                Element image = (Element) imageUrl.getParentNode();
                Element background = (Element) image.getParentNode();

                Element url;
                // The relative path Url selects only direct children of Background, unlike
                // getElementsByTagName, so the Url inside Image is never picked as the target.
                NodeList urlList = (NodeList) xpath.evaluate("Url", background, XPathConstants.NODESET);
                if (urlList.getLength() > 0) {
                    url = (Element) urlList.item(0);
                } else {
                    url = (Element) background.appendChild(doc.createElement("Url"));
                }
                // setTextContent replaces all of the target's content with the image URL text.
                url.setTextContent(imageUrl.getTextContent());

                // Removing Image also removes the old Image/Url value that was just copied.
                background.removeChild(image);
            }

            // The document is written back over the source file, and clear runs only after the
            // transform succeeds.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult out = new StreamResult(configFile);
            Source in = new DOMSource(doc);
            transformer.transform(in, out);
            configurations.clear();
        } catch (IOException e) {
        } catch (ParserConfigurationException e) {
        } catch (XPathExpressionException e) {
        } catch (TransformerConfigurationException e) {
        } catch (TransformerException e) {
        }
    }
}
