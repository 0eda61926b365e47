package it.mic.terremoto.impostazioni;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.mic.terremoto.R;

import app.form.AppSettings;
import app.form.PushSettingsFragment;
import app.form.PushSettingsFragmentApi24;
import app.form.PushSettingsFragmentApi26;

/**
 * Hosts the push settings. The fragment variant depends on the API level, and settings are loaded
 * before super.onCreate.
 */
public class ImpostazioniPushActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // we need settings now!
        AppSettings.load(this, PreferenceManager.getDefaultSharedPreferences(this), false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impostazioni_push);

        // Find the toolbar view inside the activity layout
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        if (myToolbar!=null){
            myToolbar.setTitleTextColor(Color.WHITE);
            myToolbar.setSubtitle(getResources().getString(R.string.info_impostazioni) + " " + getResources().getString(R.string.titolo_impostazioni_push));
            // Sets the Toolbar to act as the ActionBar for this Activity window.
            // Make sure the toolbar exists in the activity and is not null
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // API 26 and up uses PushSettingsFragmentApi26 through the support manager. API 24–25 uses
        // PushSettingsFragmentApi24 and older levels PushSettingsFragment, both through the framework
        // manager. Every branch targets R.id.settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings, new PushSettingsFragmentApi26())
                    .commit();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // Display the fragment as the main content.
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings, new PushSettingsFragmentApi24())
                    .commit();
        else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings, new PushSettingsFragment())
                    .commit();
        }
    }
}
