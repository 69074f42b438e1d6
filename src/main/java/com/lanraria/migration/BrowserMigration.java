/*
 * Rewrites the XML settings file in place to a newer layout. The file is parsed into a DOM, and
 * three XPath passes move or fold the ShowUrlSuggestionList, ShowUrl and ShowSearchSuggestionList
 * flags of every AndroBrowser element into its Url or Search element. The Launcher's
 * ChooseApps/Apps list is then rebuilt as numbered App-N entries. The whole document is written
 * back over the same file, and the SettingsManager is cleared. Errors are caught silently; any
 * that occur before the write leave the file untouched, and in every failing case clear is
 * skipped.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BrowserMigration implements Migration {

    @Inject
    public BrowserMigration() {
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
            }
            catch (SAXException e) {
                // Malformed XML returns here without writing the file or clearing the settings.
                return;
            }
            finally {
                // The stream is closed whether or not parsing succeeds, before the same file is
                // opened again for output.
                configStream.close();
            }

            NodeList showUrlSuggestionListNodeList;
			XPathFactory xPathfactory = XPathFactory.newInstance();            
            XPath xpath = xPathfactory.newXPath();
            // The leading // matches a Browser/AndroBrowser pair at any depth, so every browser
            // section in the document is migrated.
            showUrlSuggestionListNodeList = (NodeList) xpath.evaluate("//Browser/AndroBrowser/ShowUrlSuggestionList", doc.getDocumentElement(), XPathConstants.NODESET);
            for (int i = 0; i < showUrlSuggestionListNodeList.getLength(); i++) {
            	Node showUrlSuggestionList = showUrlSuggestionListNodeList.item(i);
            	Element androBrowserNode = (Element)showUrlSuggestionList.getParentNode();
            	// getElementsByTagName searches all descendants in document order, so the first
            	// Url anywhere under AndroBrowser is reused; a new Url with enabled set to true is
            	// appended only when none exists.
            	NodeList urlNodes = androBrowserNode.getElementsByTagName("Url");
            	Element urlNode;
            	if (urlNodes.getLength() > 0) {
            		urlNode = (Element)urlNodes.item(0);
            	}else {
            		urlNode = (Element)androBrowserNode.appendChild(doc.createElement("Url"));
            		urlNode.setAttribute("enabled", "true");
            	}
            	// Removing and then appending moves the flag node, with its text and attributes,
            	// from AndroBrowser into Url.
            	androBrowserNode.removeChild(showUrlSuggestionList);
            	urlNode.appendChild(showUrlSuggestionList);
            }
            
            NodeList showUrlNodes;
            showUrlNodes = (NodeList) xpath.evaluate("//Browser/AndroBrowser/ShowUrl", doc.getDocumentElement(), XPathConstants.NODESET);
            for (int i = 0; i < showUrlNodes.getLength(); i++) {
            	Node showUrlNode = showUrlNodes.item(i);
            	Element androBrowserNode = (Element)showUrlNode.getParentNode();
            	NodeList urlNodes = androBrowserNode.getElementsByTagName("Url");
            	
            	Element urlNode;
            	if (urlNodes.getLength() > 0) {
            		urlNode =(Element)urlNodes.item(0);
            	}else {
            		urlNode = (Element)androBrowserNode.appendChild(doc.createElement("Url"));
            		urlNode.setAttribute("enabled", "true");
            	}
            	androBrowserNode.removeChild(showUrlNode);
            	// The old ShowUrl text becomes Url's enabled attribute, compared ignoring case:
            	// "True" gives "true", while "no" or empty text gives "false". This overrides the
            	// true just set on a freshly created Url, and the ShowUrl node itself is dropped,
            	// not moved.
            	urlNode.setAttribute("enabled", (showUrlNode.getTextContent().equalsIgnoreCase("true"))?"true":"false");
            }
            
            NodeList showSearchSuggestionListNodeList;
            showSearchSuggestionListNodeList = (NodeList) xpath.evaluate("//Browser/AndroBrowser/ShowSearchSuggestionList", doc.getDocumentElement(), XPathConstants.NODESET);
            for (int i = 0; i < showSearchSuggestionListNodeList.getLength(); i++){
            	Node showSearchSuggestionList = showSearchSuggestionListNodeList.item(i);
            	Element androBrowserNode = (Element)showSearchSuggestionList.getParentNode();
            	// This pass follows the same find-or-create pattern as the first one, but targets
            	// the first Search descendant.
            	NodeList searchNodes = androBrowserNode.getElementsByTagName("Search");
            	
            	Element searchNode;
            	if (searchNodes.getLength() > 0) {
            		searchNode = (Element)searchNodes.item(0);
            	}else {
            		searchNode = (Element)androBrowserNode.appendChild(doc.createElement("Search"));
            		searchNode.setAttribute("enabled", "true");
            	}
            	androBrowserNode.removeChild(showSearchSuggestionList);
            	searchNode.appendChild(showSearchSuggestionList);
            }
            
            // Without a Launcher, or without its ChooseApps/Apps node, the app list is left as it
            // is; the edits above are saved in any case.
            Element launcherNode = (Element)xpath.evaluate("/LanraRiaConfiguration/Application/Choices/Launcher", doc.getDocumentElement(), XPathConstants.NODE);
            // Launcher is found by an absolute path from the LanraRiaConfiguration root, unlike
            // the browser passes, which match at any depth.
            if (launcherNode!=null) {
                // Two nested elements, both named Apps, hold the new list; they are attached to
                // Launcher only when the old ChooseApps/Apps list exists.
                Element newAppsWrapper = doc.createElement("Apps");
                Element newApps = doc.createElement("Apps");
                
            	Element appNode = (Element)xpath.evaluate("/LanraRiaConfiguration/Application/Choices/Launcher/ChooseApps/Apps", doc.getDocumentElement(), XPathConstants.NODE);
            	// j counts only the apps that are carried over, so the App-N names stay
            	// consecutive from 0.
            	int j=0;
            	if (appNode!=null) {
            		NodeList nodes = appNode.getChildNodes();
            		for (int i=0;i<nodes.getLength();i++) {
                        Node n = nodes.item(i);
                        // Only element children are converted; text nodes such as whitespace are
                        // skipped and stay in the old list, which is discarded later.
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                        	appNode.removeChild(n);
                        	// the child list is live, so the next node has moved to index i
                        	i--;
                            Element app = (Element)n;
                            // Apps whose enabled attribute is not true (ignoring case) are removed
                            // and not carried over. For example, Foo enabled=true, Bar
                            // enabled=false and Baz enabled=TRUE become App-0 with pluginName Foo
                            // and App-1 with pluginName Baz, and Bar is lost.
                            if (app.hasAttribute("enabled") && app.getAttribute("enabled").equalsIgnoreCase("true")) {
                            	Element newApp = doc.createElement("App-" + j);
                            	newApp.setAttribute("pluginName", app.getTagName());
                            	// Each entry puts EditApp under App-N. EditApp holds a Title and a
                            	// Logo element, each wrapping an inner element of the same name
                            	// with placeholder text, followed by the original app element
                            	// moved in without its enabled attribute.
                            	Element editAppElement = (Element)newApp.appendChild(doc.createElement("EditApp"));
                            	Node titleElement = editAppElement.appendChild(doc.createElement("Title"));
                            	Node title = titleElement.appendChild(doc.createElement("Title"));
                            	title.setTextContent("$(DefaultTitle)");
                            	Node logoElement = editAppElement.appendChild(doc.createElement("Logo"));
                            	Node logo = logoElement.appendChild(doc.createElement("Logo"));
                            	logo.setTextContent("$(DefaultLogo)");
                            	
                            	app.removeAttribute("enabled");
                            	editAppElement.appendChild(app);                            	
                            	newApps.appendChild(newApp);
                        		j++;
                            }
                        }
                    }
            		// This removes ChooseApps, the parent of the old Apps, from Launcher, and any
            		// leftover text nodes go with it.
            		appNode.getParentNode().getParentNode().removeChild(appNode.getParentNode());
            		newAppsWrapper.appendChild(newApps);
            		launcherNode.appendChild(newAppsWrapper);
            	}
            	
            }

            // A default Transformer writes the DOM over the file it was read from; clear runs only
            // when this write completes without an exception.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult out = new StreamResult(configFile);
            Source in = new DOMSource(doc);
            transformer.transform(in, out);
            configurations.clear();
        }
        catch (IOException e) { }
        catch (ParserConfigurationException e) { }
        catch (XPathExpressionException e) { }
        catch (TransformerConfigurationException e) { }
        catch (TransformerException e) { }
    }
}
