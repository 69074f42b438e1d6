/*
 * Moves the search choice in the XML settings file. Each AndroBrowser/Search/Choices element is
 * moved under the AndroBrowser's SearchEngine, which is created if absent, or it is discarded when
 * SearchEngine already holds a Choices. The document is then written back over the same file and
 * the SettingsManager is cleared. Any exception, including a malformed file, ends the call
 * silently; if it happens before the write, the file is untouched and clear is skipped.
 */
package com.lanraria.migration;

import com.lanraria.config.SettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SearchEngineMigration implements Migration {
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
            }
            catch (SAXException e) {
                return;
            }
            finally {
                configStream.close();
            }

            NodeList searchChoicesList;
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            searchChoicesList = (NodeList) xpath.evaluate("//Browser/AndroBrowser/Search/Choices", doc.getDocumentElement(), XPathConstants.NODESET);
            for (int i = 0; i < searchChoicesList.getLength(); i++) {
                Element searchChoices = (Element) searchChoicesList.item(i);
                Element search = (Element) searchChoices.getParentNode();
                Element androBrowser = (Element) search.getParentNode();
                // This takes the first SearchEngine anywhere under AndroBrowser in document order;
                // a new one is appended at the end of AndroBrowser when none exists.
                NodeList searchEngines = androBrowser.getElementsByTagName("SearchEngine");
                Element searchEngine;
                if (searchEngines.getLength() > 0) {
                    searchEngine = (Element)searchEngines.item(0);
                }
                else {
                    searchEngine = (Element)androBrowser.appendChild(doc.createElement("SearchEngine"));
                }
                NodeList choicesList = searchEngine.getElementsByTagName("Choices");
                // When two Search/Choices elements sit under one AndroBrowser, the first is moved
                // in, and later ones find it here and are removed, so the first one wins.
                if (choicesList.getLength() == 0) {
                    // appending moves the node out of its old parent
                    searchEngine.appendChild(searchChoices);
                }
                else {
                    // The Choices already under SearchEngine is kept, and the old one under Search
                    // is dropped.
                    search.removeChild(searchChoices);
                }
            }

            // The DOM is written back over the source file, and clear follows only a successful
            // transform.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult out = new StreamResult(configFile);
            Source in = new DOMSource(doc);
            transformer.transform(in, out);
            configurations.clear();
        }
        catch (Exception e) { }
    }
}
