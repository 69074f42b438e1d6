// Stand-in for the Crosswalk renderer's XWalkCookieManager; the renderer is not rebuilt here.
package org.xwalk.core;

/**
 * The renderer's cookie store. The stand-in renderer loads nothing, so it never holds cookies.
 */
public class XWalkCookieManager {

    public void removeAllCookie() {
        // no cookies are kept, so there is nothing to remove
    }
}
