package app.form;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding. Parameters: latitude, longitude, and the text handed on when no address is
 * found. The listener must be a Context (the activity).
 */
public class GeocodeTask extends AsyncTask<String, Void, String> {

    private final ValueChangeListener listener;
    private final Context context;

    public GeocodeTask(ValueChangeListener listener) {
        this.listener = listener;
        this.context = ((Context) listener).getApplicationContext();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(params[0]), Double.parseDouble(params[1]), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            // servizio non disponibile
        }
        return params[2];
    }

    @Override
    protected void onPostExecute(String address) {
        listener.onValueChanged(address);
    }
}
