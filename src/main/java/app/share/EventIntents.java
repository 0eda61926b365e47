package app.share;

import android.content.Context;
import android.content.Intent;

import app.weather.Earthquake;

import it.mic.terremoto.R;

/**
 * Share intents (plain text) for an event and for the app.
 */
public class EventIntents {

    /**
     * Magnitude, place, date and event page, then the download_app text.
     */
    public static Intent createShareIntent(Context context, Earthquake quake) {
        String text = quake.getMagnitudeInfo().type + " " + quake.getMagnitudeInfo().valueText + " - " +
                quake.getDescription() + "\r\n" +
                quake.getDisplayDate() + "\r\n" +
                quake.getEventUrl() + "\r\n\r\n" +
                context.getString(R.string.download_app);
        return textIntent(context, text);
    }

    /**
     * The download_app text with the app's store page.
     */
    public static Intent buildShareIntent(Context context) {
        return textIntent(context, context.getString(R.string.download_app) +
                " http://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    private static Intent textIntent(Context context, String text) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        i.setType("text/plain");
        return i;
    }
}
