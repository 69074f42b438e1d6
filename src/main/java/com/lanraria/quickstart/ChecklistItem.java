package com.lanraria.quickstart;

// POJO for representing an item in a checklist (holds an icon, a header, a description & a state image)
public class ChecklistItem implements ChecklistItemInfo {

    private int icon;
    private int header;
    private int description;
    private int state;

    /**
     * Leaves all four resource ids at 0.
     */
    public ChecklistItem() {
        
    }
    /**
     * Header and description are string resource ids. Icon and state are drawable ids.
     */
    public ChecklistItem(int icon, int header, int description, int state) {
        this.icon = icon;
        this.header = header;
        this.description = description;
        this.state = state;
    }
   
    @Override
    public int getDescription() {
        return this.description;
    }

    @Override
    public int getHeader() {
        return this.header;
    }

    @Override
    public int getIcon() {
        return this.icon;
    }
    
    @Override
    public int getState() {
        return this.state;
    }
}
