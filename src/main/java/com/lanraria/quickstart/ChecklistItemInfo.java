/*
 * Read-only view of a checklist row; each getter returns a resource id.
 */
package com.lanraria.quickstart;

public interface ChecklistItemInfo {
    public int getHeader();
    public int getDescription();
    public int getIcon();
    public int getState();
}
