/*
 * Binds each ChecklistItemInfo in the backing list to a checklist_item row, setting two images and
 * two texts from the item's resource ids. Rows that the ListView hands back are reused instead of
 * being inflated again.
 */
package com.lanraria.quickstart;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanraria.android.lite.R;
import com.lanraria.util.Log;

import java.util.List;

public class ChecklistAdapter extends ArrayAdapter<ChecklistItemInfo> {

    public ChecklistAdapter(Context context, int textViewResourceId, List<ChecklistItemInfo> items)
    {
        super(context, textViewResourceId, items);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // A null convertView means no recycled row exists, so one is inflated; with a null parent
        // the layout's root layout parameters are not applied against the list.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.checklist_item, null);
        }
        ChecklistItemInfo currentItem = getItem(position);
        // We should have a valid checklist item at this point!
        try
        {
            ImageView icon = (ImageView)v.findViewById(R.id.checklist_item_icon);
            icon.setImageResource(currentItem.getIcon());
        
            TextView header = (TextView)v.findViewById(R.id.checklist_item_header);
            header.setText(currentItem.getHeader());
        
            TextView description = (TextView)v.findViewById(R.id.checklist_item_description);
            description.setText(currentItem.getDescription());
        
            ImageView state = (ImageView)v.findViewById(R.id.checklist_item_state_image);
            state.setImageResource(currentItem.getState());
        }
        catch (Resources.NotFoundException e)
        {
            // A missing resource stops binding at that view, so the row is returned with only the
            // views set before it; the error is only logged.
            Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 0, e.getMessage(), e);
        }
        return v;
   }
}
