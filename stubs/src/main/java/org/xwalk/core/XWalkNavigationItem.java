// Stand-in for the Crosswalk renderer's XWalkNavigationItem; the renderer is not rebuilt here.
package org.xwalk.core;

/**
 * One entry of an XWalkView's navigation history.
 */
public class XWalkNavigationItem {

    private final String url;
    private final String originalUrl;
    private final String title;

    XWalkNavigationItem(String url, String originalUrl, String title) {
        this.url = url;
        this.originalUrl = originalUrl;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getTitle() {
        return title;
    }
}
