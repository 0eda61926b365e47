/*
 * Builds a preference screen in code, with one entry for each title resource in channelNames, and
 * each entry opens the system settings of one notification channel of this app. The channel id of
 * entry i is channelIdPrefix followed by i + 2, so the five default entries map to ids ending in 2
 * through 6. Subclasses change only the two protected fields, and must do so before
 * onCreatePreferences reads them.
 */
package channels;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import it.mic.terremoto.R;

/**
 * One entry per notification channel of near events (levels 2 to 6, see ChannelManagerApi26);
 * each opens the system settings of its channel.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class PushChannelsFragment extends PreferenceFragmentCompat {

    protected String channelIdPrefix = "ID_CANALE_EVENTO_";
    protected int[] channelNames = {R.string.canale_2, R.string.canale_3, R.string.canale_4,
            R.string.canale_5, R.string.canale_6};

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getPreferenceManager().getContext();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        for (int i = 0; i < channelNames.length; i++) {
            Preference channel = new Preference(context);
            channel.setTitle(channelNames[i]);
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            // The offset of 2 makes index 0 match level 2: for example, i = 3 gives
            // ID_CANALE_EVENTO_5.
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelIdPrefix + (i + 2));
            channel.setIntent(intent);
            screen.addPreference(channel);
        }
        setPreferenceScreen(screen);
    }
}
