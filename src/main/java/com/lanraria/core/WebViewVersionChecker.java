/*
 * Estimates the Chromium major version behind the system WebView from the Android release and the
 * version names of installed packages. It then decides from a settings XML document whether the
 * Crosswalk engine is needed. The constructor fills webViewVersion and minChromeVersion, both
 * static, so each new instance overwrites the values every other instance reads. requiresCrosswalk
 * walks the document recursively, honoring enabled attributes and choice selections.
 */
package com.lanraria.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.inject.Inject;
import com.lanraria.config.Settings2;
import com.lanraria.watchdog.ForegroundHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebViewVersionChecker {
	private boolean armNeonSupported = false;
	private static int minChromeVersion = 51;
	private static int webViewVersion = -1;
	
	/**
	 * Captures the first run of digits; for a versionName like "v51.2", group 1 is 51, and a name
	 * with no digits does not match.
	 */
	private Pattern versionPattern = Pattern.compile("^[^\\d]*(\\d+).*$");
	
	private int getPackageMajorVersion(PackageManager pm, String packageName) {
		try {
			PackageInfo webViewPInfo = pm.getPackageInfo(packageName, 0);
			Matcher matcher = versionPattern.matcher(webViewPInfo.versionName);
			if (matcher.matches()) {
				return Integer.parseInt(matcher.group(1));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return -1;
	}
	
	@Inject
	public WebViewVersionChecker(PackageManager pm, ForegroundHelper foregroundHelper) {
		// KitKat 4.4 to 4.4.2 gets 30 and later KitKat gets 33; the blocks below may replace this.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.RELEASE.equals("4.4") ||
					Build.VERSION.RELEASE.equals("4.4.1") ||
					Build.VERSION.RELEASE.equals("4.4.2")) {
				webViewVersion = 30;
			} else {
				webViewVersion = 33;
			}
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop the baseline is 36. Each WebView package replaces it only if its major
			// version is at least 36, and the second package wins when both qualify: majors 60 and
			// then 40 end at 40.
			webViewVersion = 36;
			int major = getPackageMajorVersion(pm, "com.google.android.webview");
			if (major>=36) {
				webViewVersion = major;
			}
			major = getPackageMajorVersion(pm, "com.android.webview");
			if (major>=36) {
				webViewVersion = major;
			}
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
			// From N, the chrome package's major version replaces all of the above when it is 51
			// or higher.
			int major = getPackageMajorVersion(pm, "com.android.chrome");
			if (major>=51) {
				webViewVersion = major;
			}
		}
		
		// NEON counts only below N, on an ABI starting with arm, when the helper reports support.
		// Otherwise minChromeVersion becomes -1, which disables the minimum-version rule, since
		// webViewVersion is never below -1.
		armNeonSupported = Build.VERSION.SDK_INT<Build.VERSION_CODES.N
				&& foregroundHelper.getAbi().startsWith("arm")
				&& foregroundHelper.supportsNeon();
		if (!armNeonSupported) {
			minChromeVersion = -1;
		}
	}

	public boolean isArmNeonSupported() {
		return armNeonSupported;
	}
	
	public int getWebViewVersion() {
		return webViewVersion;
	}
	
	public int getMinChromeVersion() {
		return minChromeVersion;
	}
	
	public boolean requiresCrosswalk(Settings2 configuration) {
		return elementRequiresCrosswalk(configuration.getDocument().getDocumentElement());
	}
	
	/**
	 * Returns the integer text of the first direct Value child element, or -1 if there is none;
	 * text that is not numeric throws NumberFormatException.
	 */
	private int readValueElement(Element e) {
		NodeList childNodes = e.getChildNodes();
		for (int i=0; i<childNodes.getLength(); ++i) {
			Node child = childNodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element ce = (Element)child;
				if (ce.getTagName().equals("Value")) {
					return Integer.parseInt(ce.getTextContent());
				}
			}
		}
		return -1;
	}
	
	private boolean elementRequiresCrosswalk(Element e) {
		// An element whose enabled attribute is anything other than true, ignoring case, prunes
		// its whole subtree.
		if (e.hasAttribute("enabled") && !e.getAttribute("enabled").equalsIgnoreCase("true")) {
			return false;
		}
		String nodeName = e.getTagName();
		// An Engine element needs Crosswalk if any direct child element has choice set to
		// crosswalk.
		if (nodeName.equalsIgnoreCase("Engine")) {
			NodeList childNodes = e.getChildNodes();
			for (int i=0; i<childNodes.getLength(); ++i) {
				Node child = childNodes.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element ce = (Element)child;
					if (ce.hasAttribute("choice") && ce.getAttribute("choice").equalsIgnoreCase("crosswalk")) {
						return true;
					}
				}
			}
			
		}
		// Example: with minChromeVersion 51, detected version 36 and a Value of 45, the result is
		// true; with Value 30 the search continues.
		if (minChromeVersion>webViewVersion
				   && nodeName.equalsIgnoreCase("MinimumRequiredChromeVersion")
				   && readValueElement(e) > webViewVersion) {
			return true; 
		}
		NodeList childNodes = e.getChildNodes();
		for (int i=0; i<childNodes.getLength(); ++i) {
			Node child = childNodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element ce = (Element)child;
				// If this element has a choice attribute, only child elements whose tag equals
				// that choice are searched; otherwise all child elements are.
				if (!e.hasAttribute("choice") || ce.getTagName().equals(e.getAttribute("choice"))) {
					if (elementRequiresCrosswalk(ce)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
