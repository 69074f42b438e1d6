// Stand-in for the Crosswalk renderer's XWalkNavigationHistory; the renderer is not rebuilt here.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The back/forward list of an XWalkView: the URLs it loaded and the current position in them.
 */
public class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD,
        FORWARD
    }

    private final List<XWalkNavigationItem> items = new ArrayList<XWalkNavigationItem>();
    private int currentIndex = -1;

    /**
     * Adds a loaded URL after the current entry, dropping the entries ahead of it.
     */
    void push(String url) {
        while (items.size() > currentIndex + 1) {
            items.remove(items.size() - 1);
        }
        // nothing is rendered, so no page title is known
        items.add(new XWalkNavigationItem(url, url, ""));
        currentIndex = items.size() - 1;
    }

    public int size() {
        return items.size();
    }

    private boolean hasItemAt(int index) {
        return index >= 0 && index < items.size();
    }

    public XWalkNavigationItem getItemAt(int index) {
        return hasItemAt(index) ? items.get(index) : null;
    }

    public XWalkNavigationItem getCurrentItem() {
        return getItemAt(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean canGoBack() {
        return currentIndex > 0;
    }

    public boolean canGoForward() {
        return currentIndex < items.size() - 1;
    }

    /**
     * Moves steps entries back or forward; a move past either end is ignored.
     */
    public void navigate(Direction direction, int steps) {
        int index = direction == Direction.FORWARD ? currentIndex + steps : currentIndex - steps;
        if (hasItemAt(index)) {
            currentIndex = index;
        }
    }

    /**
     * Drops every entry but the current one.
     */
    public void clear() {
        XWalkNavigationItem current = getCurrentItem();
        items.clear();
        if (current != null) {
            items.add(current);
        }
        currentIndex = items.size() - 1;
    }
}
