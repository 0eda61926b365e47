/*
 * Turns a list of FilterSettings into a JSON array string and back, one object per entry. toJson
 * and fromJson use the same seven keys, so a string written by one is read back field by field by
 * the other. The order of the entries is kept both ways.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.model.FilterSettings;

/**
 * The selected countries as a JSON array, one object per entry with the fields of FilterSettings.
 */
public class StatesSerializer {

    /**
     * An empty list gives "[]", which fromJson reads back as an empty list.
     */
    public String toJson(ArrayList<FilterSettings> stati) throws JSONException {
        JSONArray array = new JSONArray();
        for (FilterSettings stato : stati) {
            JSONObject o = new JSONObject();
            o.put("code", stato.code);
            o.put("name", stato.name);
            o.put("iconResId", stato.iconResId);
            o.put("priority", stato.priority);
            o.put("distance", stato.distance);
            o.put("maxQuality", stato.maxQuality);
            o.put("selected", stato.selected);
            array.put(o);
        }
        return array.toString();
    }

    /**
     * Each key is read with a getter that throws JSONException when the key is missing or its
     * value has the wrong type. So one object lacking any of the seven fields fails the whole list
     * rather than yielding a partial entry.
     */
    public ArrayList<FilterSettings> fromJson(String json) throws JSONException {
        ArrayList<FilterSettings> stati = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            FilterSettings stato = new FilterSettings();
            stato.code = o.getString("code");
            stato.name = o.getString("name");
            stato.iconResId = o.getInt("iconResId");
            stato.priority = o.getInt("priority");
            stato.distance = o.getInt("distance");
            stato.maxQuality = o.getInt("maxQuality");
            stato.selected = o.getBoolean("selected");
            stati.add(stato);
        }
        return stati;
    }
}
