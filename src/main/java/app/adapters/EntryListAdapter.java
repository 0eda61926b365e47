/*
 * Feeds a spinner with FilterSettings entries, using a short name-only row for the closed spinner
 * and icon-and-name or separator rows for the open list. The drop-down row builder and isEnabled
 * apply the same test on AppSettings.deviceLocation, distance and priority, so the row drawn grey
 * is exactly the one the list refuses to select. Each row builder and isEnabled read entries by
 * the position the framework passes in.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.FilterSettings;
import app.form.AppSettings;

import it.mic.terremoto.R;

import java.util.ArrayList;

/**
 * Spinner adapter over FilterSettings entries. Entries with a negative priority are drawn as
 * separators. Priority 2 entries with a positive distance are greyed out and unselectable while
 * AppSettings.deviceLocation is null.
 */
public class EntryListAdapter extends ArrayAdapter<FilterSettings> {

    private Context context = null;
    /**
     * Holds the list given to the constructor; the row builders and isEnabled read entries from it
     * by position.
     */
    ArrayList<FilterSettings> entries = null;
    
    public EntryListAdapter(Context context, int textViewResourceId,
    						ArrayList<FilterSettings> objects) {
    	
    	super(context, textViewResourceId, objects);
    	
        this.context = context;
        this.entries = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

    	return createDropDownRow( position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	return createItemView( position, convertView, parent );
    }

    /**
     * convertView is not reused, so every drop-down row is inflated anew.
     */
    private View createDropDownRow(int position, View convertView, ViewGroup parent) {

    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(
    	    	Context.LAYOUT_INFLATER_SERVICE);

        FilterSettings entry = entries.get(position);
        View row;

        // a negative priority marks a separator row
    	if (entry.priority >= 0) {
            row = inflater.inflate(R.layout.name_adapter_type, parent,
                    false);

            ImageView icon = row.findViewById(R.id.imageView);
        	TextView header = row.findViewById(R.id.textViewHeader);

            icon.setImageResource(entries.get(position).iconResId);
            header.setText(entries.get(position).name);

            // priority 2 with a distance needs a known location
            if (AppSettings.deviceLocation == null && entry.distance > 0 &&
                    entry.priority == 2)
                header.setTextColor(Color.GRAY);
        }
    	else {
            row = inflater.inflate(R.layout.listview_separator, parent,
                    false);
    	}

        return row;
    }
    
    /**
     * Example: a 12-character name on a screen 480 pixels wide is set to 11 sp; the same name at
     * 720 pixels, or a 10-character name anywhere, keeps the layout's own size.
     */
    private View createItemView(int position, View convertView, ViewGroup parent) {

    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(
    	    	Context.LAYOUT_INFLATER_SERVICE);

        FilterSettings entry = entries.get(position);
        View row = inflater.inflate(R.layout.name_adapter_short, parent,
                false);
        TextView header= row.findViewById(R.id.textViewHeader);
        header.setText(entry.name);

		if (entry.name.length()>10) {
			// Resources.getSystem() gives the metrics of the whole display rather than those of
			// this context.
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			
			if (metrics.widthPixels<=480) {
				header.setTextSize(11);
			}
		}

        return row;
    }

    @Override
    public boolean isEnabled(int position) {

        // A false result stops the row from being selected; a negative-priority separator never
        // matches the test and so returns true.
        FilterSettings entry = entries.get(position);

        if (AppSettings.deviceLocation == null && entry.distance > 0 &&
                entry.priority == 2)
            return false;

        return true;
    }
}
