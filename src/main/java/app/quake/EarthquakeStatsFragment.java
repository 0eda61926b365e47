/*
 * Shows earthquake statistics for one data source, chosen by the position argument, in three
 * sections for the last 24 hours, 7 days and 30 days. onCreateView inflates the sections from one
 * shared layout and starts StatsDownloadTask, which reads a JSON file in the background and hands
 * its text to applyStats on the main thread. applyStats parses it and calls populatePeriod with
 * the "24h", "7gg" and "30gg" sub-objects. populatePeriod fills magnitude-count rows, the headline
 * quake, a map offset and a list of other quakes, then swaps the progress bar for the content. The
 * download is cancelled when a new view is built and in onDestroy.
 */
package app.quake;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.form.AppSettings;
import app.weather.Earthquake;
import app.util.DisplayScale;
import app.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarthquakeStatsFragment extends Fragment {
    /**
     * The running download, kept so a later onCreateView or onDestroy can cancel it before it
     * delivers data.
     */
    private EarthquakeStatsFragment.StatsDownloadTask loadTask;
    /**
     * Kept from onCreateView because populatePeriod inflates rows with it, so populatePeriod only
     * works after onCreateView has run.
     */
    private LayoutInflater inflater;
    /**
     * Last parsed stats: a null download keeps the previous value, and a failed parse resets it to
     * null.
     */
    private JSONObject statsJson = null;
    /**
     * Index of the data source in AppSettings, used for the title and to build the download URL.
     */
    private int position = 0;

    /**
     * Section roots, filled later by populatePeriod once data arrives.
     */
    private View view24h = null;
    private View view7gg = null;
    private View view30gg = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getArguments() must be non-null here; a missing key makes getInt return 0, so source
        // index 0 is used.
        this.position = this.getArguments().getInt("ARG_NUMERO_POSIZIONE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int icon;
        TextView byteArray;
        View root = inflater.inflate(2131558570, container, false);
        this.inflater = inflater;
        // The title and the three sections go into this container, with the sections appended in
        // the order 24h, 7 days, 30 days.
        LinearLayout layout = (LinearLayout) root.findViewById(2131362117);
        ((TextView) layout.findViewById(2131362407)).setText(AppSettings.getSource(this.position).title);
        // All three sections use the same layout; only the heading string resource differs.
        this.view24h = inflater.inflate(2131558566, layout, false);
        icon = 2131886398;
        byteArray = (TextView) view24h.findViewById(2131362404);
        byteArray.setText(this.getString(icon));
        layout.addView(this.view24h);

        this.view7gg = inflater.inflate(2131558566, layout, false);
        icon = 2131886400;
        byteArray = (TextView) view7gg.findViewById(2131362404);
        byteArray.setText(this.getString(icon));
        layout.addView(this.view7gg);

        this.view30gg = inflater.inflate(2131558566, layout, false);
        icon = 2131886399;
        byteArray = (TextView) view30gg.findViewById(2131362404);
        byteArray.setText(this.getString(icon));
        layout.addView(this.view30gg);

        if (this.loadTask != null) {
            // A task started for an earlier view must not fill this one.
            this.loadTask.cancel(true);
        }
        this.loadTask = new StatsDownloadTask();
        // The URL joins folder and fileName directly, e.g. folder "north/" and fileName "week"
        // give ".../terremoto/north/stats_week.json", so folder must carry its own trailing slash.
        this.loadTask.execute(new String[]{"http://www.quakefeed.example/app/dati/terremoto/" + AppSettings.getSource(this.position).folder + "stats_" + AppSettings.getSource(this.position).fileName + ".json"});

        return root;
    }

    @Override
    public void onDestroy() {
        // Cancelling makes onPostExecute skip applyStats, so no views are touched after
        // destruction.
        if(this.loadTask != null) {
            this.loadTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Called from onPostExecute on the main thread. A failed fetch still arrives as an empty or
     * partial string rather than null, so it fails here with a JSONException.
     */
    private synchronized void applyStats(String jsonStr) {
        if(jsonStr != null) {
            try {
                this.statsJson = new JSONObject(jsonStr);
            } catch (JSONException e) {
                // Parse errors are reported only when the device is online; offline, a short toast
                // is shown instead.
                if (NetworkUtils.isOnline(this.getContext())) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } else {
                    Toast.makeText(this.getContext(), this.getResources().getString(2131886251), 0).show();
                }
                this.statsJson = null;
            }
        }

        // A missing period key makes optJSONObject return null, which populatePeriod turns into a
        // hidden section.
        if(this.statsJson != null) {
            this.populatePeriod(view24h, statsJson.optJSONObject("24h"));
            this.populatePeriod(view7gg, statsJson.optJSONObject("7gg"));
            this.populatePeriod(view30gg, statsJson.optJSONObject("30gg"));
        }
    }

    /**
     * Fills one section from its period object. Any missing required key or bad number throws into
     * the catch at the end, which skips the final visibility step, so the content stays hidden and
     * the progress bar remains shown.
     */
    private void populatePeriod(View view, JSONObject period) {
        try {
            ProgressBar progressBar = (ProgressBar) view.findViewById(2131362260);
            LinearLayout content = (LinearLayout) view.findViewById(2131362118);

            JSONObject item;
            ImageView image;
            // No period object, or no "numero" array, hides the whole section.
            if (period == null) {
                view.setVisibility(View.GONE);
                return;
            }

            JSONArray entries = period.optJSONArray("numero");
            if (entries == null) {
                view.setVisibility(View.GONE);
                return;
            }

            // One row per magnitude bucket, showing an icon chosen from the integer magnitude, the
            // count "n" and the magnitude text.
            for (int i = 0; i < entries.length(); i++) {
                item = entries.optJSONObject(i);
                if (item != null) {
                    View row = this.inflater.inflate(2131558569, content, false);
                    image = (ImageView) row.findViewById(2131362409);
                    // getInt truncates a fractional value, so "mag": 3.7 passes 3 to the icon
                    // lookup while the label below still shows "3.7".
                    image.setImageResource(Earthquake.getMagnitudeIconForValue(item.getInt("mag")));

                    TextView textView = (TextView) row.findViewById(2131362411);
                    textView.setText(String.valueOf(item.getInt("n")));

                    textView = (TextView) row.findViewById(2131362410);
                    textView.setText(item.getString("mag"));

                    // Inserting at index 1 keeps the first child of content on top and reverses
                    // the array: entries A, B, C end up as first child, C, B, A. Content must
                    // already hold at least one child, or addView throws.
                    content.addView(row, 1);
                }
            }

            // The headline quake for this period; every key read here is required.
            Earthquake quake = new Earthquake();
            quake.setMagnitude(period.getJSONObject("mag").getString("val"));
            quake.setMagnitudeType(period.getJSONObject("mag").getString("tipo"));
            quake.setDepth(period.getString("prof"));
            quake.setDate(period.getString("data"));
            quake.setDescription(period.getString("luogo"));
            quake.setLocalizedDescription(period.getString("luogo_mi"));
            quake.setLatitude(period.getString("lat"));
            quake.setLongitude(period.getString("lon"));

            String value;
            // Pick the place name matching the app language; on failure it is left empty
            try {
                pickRegion:
                {
                    value = this.getResources().getString(2131886195);
                    byte languageIndex = -1;
                    // The hash only narrows the candidates; equals confirms the match, since
                    // different strings can share a hash code.
                    switch (value.hashCode()) {
                        case 3241:
                            if (value.equals("en")) {
                                languageIndex = 0;
                            }
                            break;
                        case 3246:
                            if (value.equals("es")) {
                                languageIndex = 3;
                            }
                            break;
                        case 3276:
                            if (value.equals("fr")) {
                                languageIndex = 5;
                            }
                            break;
                        case 3371:
                            if (value.equals("it")) {
                                languageIndex = 1;
                            }
                            break;
                        case 3588:
                            if (value.equals("pt")) {
                                languageIndex = 4;
                            }
                            break;
                        case 0:
                            if (value.equals("")) {
                                languageIndex = 2;
                            }
                    }

                    // "en" reads luogo_en; "it" and the empty value read luogo_it; es, pt and fr
                    // read their own keys; any other value falls back to luogo_en. A missing key
                    // leaves the region unset.
                    switch (languageIndex) {
                        case 0:
                            if (period.has("luogo_en")) {
                                quake.setRegion(period.getString("luogo_en"));
                            }
                            break pickRegion;
                        case 1:
                            if (period.has("luogo_it")) {
                                quake.setRegion(period.getString("luogo_it"));
                            }
                            break pickRegion;
                        case 2:
                            if (period.has("luogo_it")) {
                                quake.setRegion(period.getString("luogo_it"));
                            }
                            break pickRegion;
                        case 3:
                            if (period.has("luogo_es")) {
                                quake.setRegion(period.getString("luogo_es"));
                            }
                            break pickRegion;
                        case 4:
                            if (period.has("luogo_pt")) {
                                quake.setRegion(period.getString("luogo_pt"));
                            }
                            break pickRegion;
                        case 5:
                            if (period.has("luogo_fr")) {
                                quake.setRegion(period.getString("luogo_fr"));
                            }
                            break pickRegion;
                        default:
                            if (period.has("luogo_en")) {
                                quake.setRegion(period.getString("luogo_en"));
                            }
                    }
                }
            } catch (Exception e) {
                quake.setRegion("");
            }

            TextView dateView = (TextView) view.findViewById(2131362018);
            dateView.setText(quake.getDisplayDate());

            TextView placeView = (TextView) view.findViewById(2131362021);
            placeView.setText(quake.getPlaceName());

            image = (ImageView) view.findViewById(2131362099);
            image.setImageResource(quake.getMarkerIcon());

            TextView text = (TextView) view.findViewById(2131362400);
            text.setText(quake.getMagnitudeInfo().valueText);

            text = (TextView) view.findViewById(2131362401);
            text.setText(quake.getMagnitudeInfo().type);

            text = (TextView) view.findViewById(2131362032);
            text.setText(AppSettings.distanceUnit);

            text = (TextView) view.findViewById(2131362031);
            text.setText(quake.getDepthText());
            text.setTextColor(quake.getDisplayColor());

            LinearLayout layout = (LinearLayout) view.findViewById(2131362023);

            text = (TextView) view.findViewById(2131362020);
            text.setText(AppSettings.distanceUnit);

            text = (TextView) view.findViewById(2131362019);
            // Distance is shown only when location is enabled and a device location is known, with
            // values under 100 in red and others in black; otherwise the distance row is hidden.
            if (AppSettings.locationEnabled && AppSettings.deviceLocation != null) {
                text.setText(String.valueOf(quake.getDistanceKm()));
                if (quake.getDistanceKm() < 100) {
                    text.setTextColor(Color.parseColor("#C90303"));
                } else {
                    text.setTextColor(Color.BLACK);
                }

                layout.setVisibility(View.VISIBLE);
            } else {
                text.setText("");
                layout.setVisibility(View.GONE);
            }

            text = (TextView) view.findViewById(2131362405);
            text.setText(quake.getDescription());

            text = (TextView) view.findViewById(2131362403);
            value = quake.getRegion();
            // The region line is shown only for a non-empty region; otherwise it keeps the
            // visibility set in its layout.
            if (value != null && value.length() > 0) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }

            image = (ImageView) view.findViewById(2131362101);
            image.setImageResource(quake.getMarkerIcon());

            // Shift the map image so the quake's coordinates come into view
            image = (ImageView) view.findViewById(2131362100);
            double density = DisplayScale.getPixelDensity();
            double coordinate = Double.parseDouble(quake.getLongitude());
            // Each offset is pixel density times degrees; latitude is negated because screen y
            // grows downward while latitude grows northward. With density 2.0, longitude 12.5 and
            // latitude 42.0 the image scrolls by (25, -84). Non-numeric coordinates throw
            // NumberFormatException into the final catch.
            int scrollX = (int) (density * coordinate);

            density = DisplayScale.getPixelDensity();
            coordinate = Double.parseDouble(quake.getLatitude());
            int scrollY = -((int) (density * coordinate));
            image.scrollBy(scrollX, scrollY);

            // The optional "altro" array lists other quakes, appended in array order, each read
            // with the same required keys as the headline quake.
            entries = period.optJSONArray("altro");
            if (entries != null) {
                layout = (LinearLayout) view.findViewById(2131362119);

                for (int j = 0; j < entries.length(); j++) {
                    item = entries.optJSONObject(j);
                    if (item != null) {
                        Earthquake other = new Earthquake();
                        other.setMagnitude(item.getJSONObject("mag").getString("val"));
                        other.setMagnitudeType(item.getJSONObject("mag").getString("tipo"));
                        other.setDepth(item.getString("prof"));
                        other.setDate(item.getString("data"));
                        other.setDescription(item.getString("luogo"));
                        other.setLocalizedDescription(item.getString("luogo_mi"));
                        other.setLatitude(item.getString("lat"));
                        other.setLongitude(item.getString("lon"));

                        View row = this.inflater.inflate(2131558565, layout, false);

                        ImageView icon = (ImageView) row.findViewById(2131362097);
                        icon.setImageResource(other.getMarkerIcon());

                        TextView rowText = (TextView) row.findViewById(2131362396);
                        rowText.setText(other.getMagnitudeInfo().valueText);

                        rowText = (TextView) row.findViewById(2131362397);
                        rowText.setText(other.getMagnitudeInfo().type);

                        rowText = (TextView) row.findViewById(2131362395);
                        rowText.setText(other.getDescription());
                        rowText.setSelected(true);

                        rowText = (TextView) row.findViewById(2131362394);
                        rowText.setText(other.getDisplayDate());

                        layout.addView(row);
                    }
                }
            }

            // Reached only when every step above succeeded.
            content.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fetches the stats text off the main thread and delivers it to applyStats unless cancelled.
     */
    private class StatsDownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            // A task cancelled before it starts returns null, which onPostExecute ignores.
            return this.isCancelled() ? null : this.fetchUrl(url[0]);
        }

        /**
         * Reads the whole response with line breaks dropped. On any error it reports to
         * Crashlytics only when online and returns whatever was read, possibly an empty string,
         * never null.
         */
        private String fetchUrl(String url) {
            Log.d("Statistiche", url);
            BufferedReader reader = null;
            InputStream stream = null;
            StringBuilder data = new StringBuilder();
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection)(new URL(url)).openConnection();
                stream = new BufferedInputStream(connection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                while((line = reader.readLine()) != null) {
                    data.append(line);
                }
            } catch (Exception e) {
                if (NetworkUtils.isOnline(getContext())) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } finally {
                // The reader is closed before its underlying stream; close failures are ignored so
                // that disconnect still runs.
                try {
                    if(reader != null) {
                        reader.close();
                    }

                    if(stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    // no-op
                }

                if(connection != null) {
                    connection.disconnect();
                }
            }

            return data.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; the cancel check stops delivery after onDestroy or after a
            // newer task has replaced this one.
            if(result != null && !this.isCancelled()) {
                applyStats(result);
            }
        }
    }
}
