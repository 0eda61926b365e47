/*
 * Reuses the parent screen with the far-event prefix and titles, set in the constructor so they
 * are in place before onCreatePreferences reads them; the ids become ID_CANALE_EVENTO_LONTANO_2
 * through _6.
 */
package channels;

import android.os.Build;

import androidx.annotation.RequiresApi;

import it.mic.terremoto.R;

/**
 * The same screen for the channels of far events.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class PushFarChannelsFragment extends PushChannelsFragment {

    public PushFarChannelsFragment() {
        channelIdPrefix = "ID_CANALE_EVENTO_LONTANO_";
        channelNames = new int[]{R.string.canale_lontano_2, R.string.canale_lontano_3,
                R.string.canale_lontano_4, R.string.canale_lontano_5, R.string.canale_lontano_6};
    }
}
