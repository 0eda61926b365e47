/*
 * Registers ten high-importance notification channels for Android 8.0 and later: levels 2 to 6 for
 * one set of ids, and the same five levels for a second set whose ids contain LONTANO.
 * createChannels supplies each channel's id, localized name and light color, from green at level 2
 * through yellow, orange and red to magenta at level 6. createChannel builds each channel with a
 * vibration pattern that lengthens with the level. Errors are logged to Logcat and Crashlytics
 * instead of being thrown.
 */
package app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.R;

@RequiresApi(api = Build.VERSION_CODES.O)
public class ChannelManagerApi26 {

    /**
     * @param livello       tra 2 e 6
     * @param idCanale      es. ID_CANALE_EVENTO_6
     * @param nomeCanale    nome visibile del canale
     * @param colore        verde se livello è 2, giallo se 3, ecc
     *
     * @return boolean      true se andato a buon fine
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static boolean createChannel(@NonNull Context context, int livello, String idCanale, String nomeCanale, int colore) {
        // Any exception while building or registering the channel is caught, logged and turned
        // into false, so one bad channel does not stop the others.
        try {
            NotificationChannel mChannel = new NotificationChannel(idCanale, nomeCanale, NotificationManager.IMPORTANCE_HIGH);

            mChannel.enableLights(true);
            mChannel.setLightColor(colore);
            mChannel.enableVibration(true);

            // vibrazioni più lunghe e/o aumentando il numero di ripetizioni man mano che aumenta il livello

            long[] array;
            // Patterns alternate off and on durations and start with a 200 ms delay. Each level
            // adds one 100 ms pause and one 250 ms buzz before the final 500 ms buzz, so level 2
            // has one short buzz and level 6 has five, and vibration time rises from 750 ms to
            // 1750 ms.
            switch (livello) {
                case 2:
                    array = new long[]{200, 250, 100, 500};
                    break;
                case 3:
                    array = new long[]{200, 250, 100, 250, 100, 500};
                    break;
                case 4:
                    array = new long[]{200, 250, 100, 250, 100, 250, 100, 500};
                    break;
                case 5:
                    array = new long[]{200, 250, 100, 250, 100, 250, 100, 250, 100, 500};
                    break;
                case 6:
                    array = new long[]{200, 250, 100, 250, 100, 250, 100, 250, 100, 250, 100, 500};
                    break;
                // Levels outside 2 to 6 fall back to the level 2 pattern.
                default:
                    array = new long[]{200, 250, 100, 500};
            }

            mChannel.setVibrationPattern(array);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without the system service the channel cannot be registered, so this returns false.
            if (notificationManager == null) {
                logError("creaCanale(): notificationManager null");
                return false;
            }
            // If a channel with this id already exists, Android keeps the vibration and light
            // settings it already stored.
            notificationManager.createNotificationChannel(mChannel);

        } catch (Exception e) {
            logError("creaCanale()" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * The boolean results are ignored, so a failed channel shows up only in the logs. Channels at
     * the same level in both sets share color and pattern and differ only in id and name.
     */
    public static void createChannels(@NonNull Context context) {
        // canali vicini
        ChannelManagerApi26.createChannel(context, 2, "ID_CANALE_EVENTO_2", context.getString(R.string.canale_2), Color.argb(255, 0, 255, 0));
        ChannelManagerApi26.createChannel(context, 3, "ID_CANALE_EVENTO_3", context.getString(R.string.canale_3), Color.argb(255, 255, 255, 0));
        ChannelManagerApi26.createChannel(context, 4, "ID_CANALE_EVENTO_4", context.getString(R.string.canale_4), Color.argb(255, 255, 128, 0));
        ChannelManagerApi26.createChannel(context, 5, "ID_CANALE_EVENTO_5", context.getString(R.string.canale_5), Color.argb(255, 255, 0, 0));
        ChannelManagerApi26.createChannel(context, 6, "ID_CANALE_EVENTO_6", context.getString(R.string.canale_6), Color.argb(255, 255, 0, 255));

        // canali lontani
        ChannelManagerApi26.createChannel(context, 2, "ID_CANALE_EVENTO_LONTANO_2", context.getString(R.string.canale_lontano_2),Color.argb(255, 0, 255, 0));
        ChannelManagerApi26.createChannel(context, 3, "ID_CANALE_EVENTO_LONTANO_3", context.getString(R.string.canale_lontano_3), Color.argb(255, 255, 255, 0));
        ChannelManagerApi26.createChannel(context, 4, "ID_CANALE_EVENTO_LONTANO_4", context.getString(R.string.canale_lontano_4), Color.argb(255, 255, 128, 0));
        ChannelManagerApi26.createChannel(context, 5, "ID_CANALE_EVENTO_LONTANO_5", context.getString(R.string.canale_lontano_5), Color.argb(255, 255, 0, 0));
        ChannelManagerApi26.createChannel(context, 6, "ID_CANALE_EVENTO_LONTANO_6", context.getString(R.string.canale_lontano_6), Color.argb(255, 255, 0, 255));
    }

    /**
     * Besides the Logcat entry, each error is sent to Crashlytics as a non-fatal exception with a
     * prefixed message.
     */
    private static void logError(@NonNull String msg) {
        Log.e("GestoreCanaliApi26", msg);
        FirebaseCrashlytics.getInstance().recordException(new Exception("GestoreCanaliApi26: " + msg));
    }


}
