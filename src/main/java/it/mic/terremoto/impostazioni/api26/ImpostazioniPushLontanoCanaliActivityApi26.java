package it.mic.terremoto.impostazioni.api26;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.mic.terremoto.R;

import channels.PushFarChannelsFragment;

/**
 * Hosts the far-push channels fragment and exists only on API 26 and up. Unlike the other settings
 * screens, it does not call AppSettings.load before creation.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class ImpostazioniPushLontanoCanaliActivityApi26 extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impostazioni_push_canali_lontano);

        // Find the toolbar view inside the activity layout
        Toolbar myToolbar = this.findViewById(R.id.my_toolbar);
        if (myToolbar!=null){
            myToolbar.setTitleTextColor(Color.WHITE);
            myToolbar.setSubtitle(getResources().getString(R.string.info_impostazioni) + " " + getResources().getString(R.string.titolo_impostazioni_push) + " " + getResources().getString(R.string.titolo_impostazioni_push_canali_lontano));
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
                .replace(R.id.settings, new PushFarChannelsFragment())
                .commit();
    }

}
