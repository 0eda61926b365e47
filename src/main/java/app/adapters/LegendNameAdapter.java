/*
 * Shows an array of names in a spinner: the closed spinner gets a text-only short row, while each
 * drop-down row adds an icon whose drawable is found by name at run time. Both builders read the
 * name by position and inflate a new view on every call.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.mic.terremoto.R;

public class LegendNameAdapter extends ArrayAdapter<String> {

    private Context context = null;
    private String[] names = null;

    public LegendNameAdapter(Context context, int textViewResourceId,
                           String[] objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.names = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // This is the only caller of createDropDownRow and it passes true, so the branch that
        // hides the icon is not reached from this class.
        return createDropDownRow(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return createItemView(position, convertView, parent);
    }

    private View createDropDownRow(int position, View convertView, ViewGroup
            parent, boolean showIcon) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View row = inflater.inflate(R.layout.name_adapter, parent, false);

        TextView name_id = row.findViewById(R.id.textViewHeader);
        // position indexes the constructor's array directly.
        name_id.setText(names[position]);

        ImageView img = row.findViewById(R.id.imageView);
        // getIdentifier looks up a drawable named leg_ plus the entry, e.g. "leg_x" for the name
        // "x", and returns 0 when no such drawable exists.
        if (showIcon)
            img.setImageResource(context.getResources().getIdentifier(
                    "leg_"+names[position], "drawable",
                    context.getPackageName()));
        else
            img.setVisibility(View.GONE);

        return row;
    }

    private View createItemView(int position, View convertView, ViewGroup
            parent) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View row = inflater.inflate(R.layout.name_adapter_short, parent,
                false);

        TextView name_id= row.findViewById(R.id.textViewHeader);
        name_id.setText(names[position]);

        return row;
    }
}
