package it.mic.terremoto.impostazioni;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.mic.terremoto.R;

import app.form.AppSettings;
import app.form.FaultsSettingsFragment;

/**
 * Hosts the faults settings fragment. Settings are loaded before super.onCreate so the fragment
 * starts from current values.
 */
public class ImpostazioniFaglieActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // we need settings now!
        AppSettings.load(this, PreferenceManager.getDefaultSharedPreferences(this), false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impostazioni_faglie);

        // Find the toolbar view inside the activity layout
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        if (myToolbar!=null){
            myToolbar.setTitleTextColor(Color.WHITE);
            myToolbar.setSubtitle(getResources().getString(R.string.info_impostazioni) + " " + getResources().getString(R.string.titolo_impostazioni_faglie));
            // Sets the Toolbar to act as the ActionBar for this Activity window.
            // Make sure the toolbar exists in the activity and is not null
            setSupportActionBar(myToolbar);
            // setSupportActionBar has just installed the toolbar, so getSupportActionBar is
            // non-null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, new FaultsSettingsFragment())
                .commit();
    }
}
