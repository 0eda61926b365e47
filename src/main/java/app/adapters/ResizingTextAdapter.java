/*
 * Shows a list of strings in a spinner: drop-down rows use a text-only layout, and the closed
 * spinner uses the short layout, shrinking long text on narrow screens. Both builders read the
 * list by position and inflate a new row on every call without reusing convertView.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.mic.terremoto.R;

import java.util.ArrayList;

public class ResizingTextAdapter extends ArrayAdapter<String> {

    private Context context = null;
    /**
     * The list given to the constructor; both row builders read their text from it by position.
     */
    ArrayList<String> items = null;
    
    public ResizingTextAdapter(Context context, int textViewResourceId,
    							ArrayList<String> objects) {
    	
    	super(context, textViewResourceId, objects);
    	
        this.context = context;
        this.items = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

    	return createDropDownRow( position, convertView, parent );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	return createItemView( position, convertView, parent );
    }

    private View createDropDownRow(int position, View convertView, ViewGroup parent) {

    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(
    	    	Context.LAYOUT_INFLATER_SERVICE);

                View row = inflater.inflate(R.layout.name_adapter_noimg, parent, false);

                TextView header = row.findViewById(R.id.textViewHeader);
        header.setText(items.get(position));

        return row;
    }
    
    private View createItemView(int position, View convertView, ViewGroup parent) {

    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(
    	    	Context.LAYOUT_INFLATER_SERVICE);

                View row = inflater.inflate(R.layout.name_adapter_short, parent, false);

                TextView header= row.findViewById(R.id.textViewHeader);
        header.setText(items.get(position));

		// Example: a 14-character string on a screen 480 pixels wide is drawn at 11 sp; on a
		// 720-pixel screen, or with 10 characters or fewer, the layout size stays.
		if (items.get(position).length()>10) {
			// The width comes from the system display metrics, not from this context.
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			
			if (metrics.widthPixels<=480) {
				header.setTextSize(11);
			}
		}
			
        return row;
    }
}
