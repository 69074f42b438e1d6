/*
 * Parsed manifest of one app. AppManifests calls the protected constructor and fills the protected
 * fields directly; other code reads them through getters. Startup and icon URIs are resolved
 * against the base URI on demand. Equality and hashing use only the guid, so two manifests with
 * the same guid are equal whatever their other fields hold.
 */
package com.lanraria.apps;

import android.net.Uri;

public class AppInfo {
	protected String name;
	protected String guid;
	protected String startupUrl;
	protected String configUrl;
	protected String stringTablePath;
	protected String titleString;
	protected String descriptionString;
	protected String version;
	protected String[] permissions;
	protected String[] modes;
	protected String iconUrl;
	protected int order;
	protected boolean nonImmersive;
	protected Uri baseUri;
	protected String engine;
	protected String iconScales;
	protected String visibility;

	protected AppInfo() {
	}

	public String getStringTablePath() {
		return stringTablePath;
	}

	public String getTitleString() {
		return titleString;
	}

	public String getDescriptionString() {
		return descriptionString;
	}

	public Uri getBaseUri() {
		return baseUri;
	}

	public String getGuid() {
		return guid;
	}

	public String[] getModes() {
		return modes;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public boolean isNonImmersive() {
		return nonImmersive;
	}

	public Uri getStartupUri() {
		return (baseUri == null || startupUrl == null) ? null : Uri.withAppendedPath(baseUri, startupUrl);
	}

	public Uri getIconUri() {
		return (baseUri == null || iconUrl == null) ? null : Uri.withAppendedPath(baseUri, iconUrl);
	}

	@Override
	public int hashCode() {
		// AppManifests sets guid from a required manifest field; an AppInfo without a guid would
		// throw here.
		return guid.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof AppInfo) && guid.equals(((AppInfo) o).guid);
	}

	public String getEngine() {
		return engine;
	}

    public String getIconScales() {
        return iconScales;
    }

    public String getVisibility() {
        return visibility;
    }
}
