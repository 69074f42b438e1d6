package com.lanraria;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric has no web view provider behind GeolocationPermissions; this gives the host the
 * framework's own (empty) permission store.
 */
@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {
	private static final GeolocationPermissions instance = Shadow.newInstanceOf(GeolocationPermissions.class);

	@Implementation
	protected static GeolocationPermissions getInstance() {
		return instance;
	}
}
