package states;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.FilterSettings;

import it.mic.terremoto.R;

/**
 * Rows of zone entries: flag, name and a check that sets selected. Only countries (priority 100)
 * can be checked or unchecked; the fixed zones stay as they are.
 */
public class StatesAdapter extends RecyclerView.Adapter<StatesAdapter.ViewHolder> {

    private final ArrayList<FilterSettings> stati;

    public StatesAdapter(ArrayList<FilterSettings> stati) {
        this.stati = stati;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stato, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final FilterSettings stato = stati.get(position);
        holder.flag.setImageResource(stato.iconResId);
        holder.name.setText(stato.name);
        // The old listener is removed first, so a recycled row does not change another entry.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(stato.selected);
        holder.check.setEnabled(stato.priority == 100);
        holder.check.setOnCheckedChangeListener((button, isChecked) -> stato.selected = isChecked);
    }

    @Override
    public int getItemCount() {
        return stati.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView name;
        final CheckBox check;

        ViewHolder(View v) {
            super(v);
            flag = v.findViewById(R.id.stato_bandiera);
            name = v.findViewById(R.id.stato_nome);
            check = v.findViewById(R.id.stato_selezionato);
        }
    }
}
