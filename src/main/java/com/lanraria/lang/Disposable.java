package com.lanraria.lang;

/**
 * Objects of this interface may hold resources that need to be released
 * before the object itself is discarded.
 */
public interface Disposable {
		/**
		 * Releases the resources held by this object.
		 */
		public void dispose();
}
