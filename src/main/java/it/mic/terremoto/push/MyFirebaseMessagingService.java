/*
 * Turns earthquake push messages into Android notifications and keeps the push registration
 * current when the messaging token changes. onMessageReceived reads magnitude, text, source and
 * coordinates from the data payload and drops events below the chosen magnitude or beyond the
 * chosen distance. It passes the rest to sendNotificationApi26 on Android 8.0 and later, or to
 * sendNotification before that. Both builders share state through default SharedPreferences, where
 * the time of the last notification mutes sound during bursts. They also share the "max_mag" and
 * "max_luogo" extras stored in each posted notification, which later events read back from the
 * active notifications to report the strongest event. onNewToken saves the token and renews topic
 * subscriptions and server registration.
 */
package it.mic.terremoto.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.weather.Earthquake;

import app.form.AppSettings;

import app.push.IdCounter;

import app.push.PushRegistration;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Builds and posts one notification before Android 8.0, where sound, vibration and light are
     * set on each notification rather than on a channel. Preferences pick the sound and mute it
     * for bursts or at night. They also choose whether events are grouped by source or kept under
     * one entry, and whether each event gets its own notification under a group summary (7.0 and
     * later) or one notification is replaced each time with a counter and the group maximum.
     */
    private void sendNotification(SharedPreferences sp, Double dMagnitudo, String sMagnitudo, String sTitle, String sMessage, String sFonte, String idEvento, boolean bEventoLontano) {

        // Events beyond the distance limit that still get through use their own sound preference.
        String sAudioUri;
        if(bEventoLontano)
            sAudioUri = sp.getString("pref_push_lontano_audio", null);
        else
            sAudioUri = sp.getString("pref_push_audio", null);

        Uri soundUri = null;

        // A null or empty preference means no sound was chosen, so soundUri stays null, nothing
        // below gives it one, and the notification is silent.
        if ((sAudioUri != null) && (! sAudioUri.isEmpty()))
        {
            soundUri = Uri.parse(sAudioUri);

            if (soundUri != null) {
                // Un URI "file:" non si può esporre ad altre app da Android 7.0
                if ((sAudioUri.startsWith("file:")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N))
                {
                    // The "file:" URI is reported to Crashlytics and dropped, so the next block
                    // replaces it with the default notification sound.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("MyGcmListenerService sendNotification grantUriPermission(): " + sAudioUri));
                    soundUri = null;
                }
            }
        }

        // Audio scelto ma non utilizzabile: si usa il suono di notifica predefinito
        if ((sAudioUri != null) && (! sAudioUri.isEmpty()))
        {
            // Only reached when a sound was chosen, so a chosen but unusable URI falls back to the
            // default sound instead of silence.
            if (soundUri == null)
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Nessun audio se l'ultima notifica è arrivata da meno di 30 secondi
        long last = sp.getLong("TERREMOTO_DATA_ULTIMA_NOTIFICA", -1);
        long now = Calendar.getInstance().getTimeInMillis();

        // The default -1 means no notification was shown yet, so the first one is not muted by
        // this rule. The stamp below is written on every call, muted or not, so in a burst each
        // event is measured from the previous one: events at 0 s, 20 s and 45 s give sound,
        // silence (20 < 30), silence (25 < 30).
        if (last > 0) {
            long interval = 30 * 1000L;
            if ((now - last) < interval)
                soundUri = null;
        }
        sp.edit().putLong("TERREMOTO_DATA_ULTIMA_NOTIFICA", now).apply();

        boolean bNotifCompletaModeNotturna = sp.getBoolean("pref_push_audio_notturno", false);
        if ((soundUri != null) && (bNotifCompletaModeNotturna)) {
            final Calendar c = Calendar.getInstance();
            int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            if (hourOfDay >= 22 || hourOfDay <= 8)
                soundUri = null; // Ore 22.00 - 8.59 audio spento!
        }

        // The extras let the activity open on this event. CLEAR_TOP with SINGLE_TOP brings an
        // existing instance to the front and hands it this intent instead of starting another
        // copy.
        Intent intent = new Intent(this, TerremotoMainActivity.class);
        intent.putExtra("source", sFonte);
        intent.putExtra("mag", sMagnitudo);
        intent.putExtra("idevento", idEvento);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The id returned for this source names both the replaced notification and the group
        // summary. In single-notification mode it is overridden with 0 before posting.
        int id = AppSettings.getNotificationId(sFonte);

        // The title arrives as the localized heading plus the magnitude, so a source "S" gives
        // "<heading> 4.2 (S)".
        if (sFonte != null) {
            // Aggiungiamo la fonte al titolo della notifica
            sTitle += " (" + sFonte + ')';
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icona_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), Earthquake.getMagnitudeIcon(dMagnitudo)))
                .setContentTitle(sTitle)
                .setContentText(sMessage)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(Notification.PRIORITY_HIGH);

        // Vibration is added only when the notification will make a sound, so burst-muted,
        // night-muted and soundless notifications do not vibrate either.
        if ((soundUri != null) && (sp.getBoolean("pref_push_vibra", false))) {
            // Vibration patterns alternate off and on durations, starting with a delay: wait 200
            // ms, vibrate 250 ms, pause 100 ms, vibrate 500 ms. This two-pulse pattern is kept for
            // magnitudes below 2 and from 7 up.
            long[] pattern = new long[] { 200,250, 100,500 };

            // Un impulso in più per ogni grado di magnitudo
            int magInt = dMagnitudo.intValue();
            // intValue truncates, and magnitude n gives n pulses with the last lasting 500 ms. For
            // example, 4.9 selects case 4 and yields pulses of 250, 250, 250 and 500 ms.
            switch (magInt) {
                case 2:
                    pattern = new long[] { 200,250, 100,500 };
                    break;
                case 3:
                    pattern = new long[] { 200,250, 100,250, 100,500 };
                    break;
                case 4:
                    pattern = new long[] { 200,250, 100,250, 100,250, 100,500 };
                    break;
                case 5:
                    pattern = new long[] { 200,250, 100,250, 100,250, 100,250, 100,500 };
                    break;
                case 6:
                    pattern = new long[] { 200,250, 100,250, 100,250, 100,250, 100,250, 100,500 };
                    break;
                default:
                    // meno di 2 o da 7 in su
            }
            notificationBuilder.setVibrate(pattern);
        }

        // The light color steps with the magnitude string: below 3 green, from 3 yellow, from 4
        // orange, from 5 red, from 6 purple. So 4.5 blinks orange, 400 ms on and 800 ms off.
        if ((sp.getBoolean("pref_push_luce", false))) {

            float mag = Float.parseFloat(sMagnitudo);
            int color = Color.argb(255,0, 255, 0); // green

            if (mag >= 6.0)
                color = Color.argb(255,255, 0, 255); // purple
            else if (mag >= 5.0)
                color = Color.argb(255,255, 0, 0); // red
            else if (mag >= 4.0)
                color = Color.argb(255,255, 128, 0); // orange
            else if (mag >= 3.0)
                color = Color.argb(255,255, 255, 0); // yellow

            notificationBuilder.setLights(color, 400, 800); // ARGB, onMs, offMs
        }


        // If there is no notification manager, nothing is posted, but the burst timestamp has
        // already been saved by then.
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null)
        {
            FirebaseCrashlytics.getInstance().recordException(new Exception("MyFirebaseMessagingService.sendNotification: notificationManager NULL"));
            return;
        }

        // Single mode puts every source in one "NOGRUPPO" group and uses id 0 for its summary or
        // replaced notification. Otherwise the source string is the group key.
        boolean bSingolaNotifica = sp.getBoolean("pref_push_singola_notifica", false);
        String sGroup;
        if(bSingolaNotifica) {
            sGroup = "NOGRUPPO";
        } else {
            sGroup = sFonte;
        }
        notificationBuilder.setGroup(sGroup);

        // Stays null unless the separate-notification branch finds other notifications of the same
        // group already showing, so the first event of a group is posted without a summary.
        NotificationCompat.Builder singleTextPlainComparativeNotificationBuilder = null;
        boolean bTutto = sp.getBoolean("pref_push_tutto", true);

        // Separate notifications per event need getActiveNotifications (API 23) and group
        // summaries on 7.0. With the option off, or on 6.0, the else branch keeps one replaced
        // notification with a counter. Before 6.0 neither branch runs, and the notification
        // carries no count or maximum.
        if ((bTutto) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N))
        {
            // Magnitudo e luogo salvati nella notifica, riletti poi da getActiveNotifications()
            Bundle actualExtras = new Bundle();
            // These extras record this event's own magnitude and full message, which a later
            // event's summary reads back as a member's values.
            actualExtras.putDouble("max_mag", dMagnitudo);
            actualExtras.putString("max_luogo", sMessage);
            notificationBuilder.addExtras(actualExtras);

            ArrayList<StatusBarNotification> tutti = new ArrayList<>();

            StatusBarNotification[] not = null;
            // Any failure reading active notifications leaves not null, so no summary is built and
            // the event still posts alone.
            try {
                not = notificationManager.getActiveNotifications();
            } catch (Exception ignore) {
            }
            if ((not != null) && (not.length > 0)) {
                // Raccoglie le altre notifiche dello stesso gruppo
                for (StatusBarNotification sbn : not) {
                    if (sbn == null)
                        continue;
                    Notification notif = sbn.getNotification();
                    String group = notif.getGroup();
                    if (group != null) if (group.equals(sGroup)) {
                        // The summary is matched by the id it is posted under (0 in single mode,
                        // else the source id), so it is never counted as a member.
                        if (sbn.getId() == (bSingolaNotifica ? 0 : id))
                            continue; // esclusa la notifica di riepilogo
                        tutti.add(sbn);
                    }
                }

                // The new event is not posted yet, so the members are only earlier events; a
                // single earlier event is enough to build a summary.
                int nsize = tutti.size();
                if (nsize > 0) {
                    // The summary shows the newest event's title and text. It has no sound, so the
                    // group does not alert twice, and it joins the group as its summary.
                    singleTextPlainComparativeNotificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), Earthquake.getMagnitudeIcon(dMagnitudo)))
                            .setContentTitle(sTitle)
                            .setContentText(sMessage)
                            .setAutoCancel(true)
                            .setSound(null)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setGroupSummary(true)
                            .setGroup(sGroup);

                    // The search starts from the new event's magnitude, with the new event's
                    // message shortened for the summary line.
                    double max = Double.parseDouble(sMagnitudo);
                    String shortMessage;
                    // Messages over 42 characters are cut to their first 40 plus an ellipsis, so a
                    // 50 character message becomes 41 characters. Messages of 41 or 42 characters
                    // are kept whole.
                    if (sMessage.length() > 42) {
                        shortMessage = sMessage.substring(0, 40) + '…';
                    } else {
                        shortMessage = sMessage;
                    }

                    // Cerca la magnitudo massima del gruppo
                    String maxMagLuogo = shortMessage;
                    for (StatusBarNotification sbn : tutti) {
                        Notification notif = sbn.getNotification();
                        if (notif == null)
                            continue;
                        Bundle be = notif.extras;
                        if (be == null)
                            continue;
                        double notifMaxMag = be.getDouble("max_mag", 0.0);
                        String notifMaxLuogo = notif.extras.getString("max_luogo", "");
                        // With >=, a member of equal magnitude replaces the place. Members store
                        // their full message, so only the new event's place is ever shortened.
                        // Example: new 3.2, members 4.1 and 2.5 give "Max 4.1: " plus the full
                        // message of the 4.1 event.
                        if (notifMaxMag >= max)
                        {
                            max = notifMaxMag;
                            maxMagLuogo = notifMaxLuogo;
                        }
                    }

                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                    inboxStyle.setSummaryText("Max " + max + ": " + maxMagLuogo);
                    singleTextPlainComparativeNotificationBuilder.setStyle(inboxStyle);

                    Bundle actualExtras2 = new Bundle();
                    // The summary stores the group maximum under the same keys, but summaries are
                    // skipped when members are collected above.
                    actualExtras2.putDouble("max_mag", max);
                    actualExtras2.putString("max_luogo", maxMagLuogo);
                    singleTextPlainComparativeNotificationBuilder.addExtras(actualExtras2);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Here one notification per source, or one overall in single mode, is replaced on each
            // event. The running maximum and counter must therefore be carried over from the one
            // already showing.
            double max = Double.parseDouble(sMagnitudo);
            String maxLuogo = sMessage;

            if (sMessage.length() > 42) {
                maxLuogo = sMessage.substring(0, 40) + '…';
            }

            StatusBarNotification[] not = null;
            try {
                not = notificationManager.getActiveNotifications();
            } catch (Exception ignore) {
            }

            int badge = 1;
            if ((not != null) && (not.length > 0)) {
                // Aggiorna contatore e massimo dalla notifica già presente
                for (StatusBarNotification sbn : not) {
                    // In single mode the first active notification of this app is taken whatever
                    // its id; otherwise only the one with this source's id is taken. Only the
                    // first match is read: the break ends the search even when that match has no
                    // extras.
                    if ((bSingolaNotifica) || (sbn.getId() == id)) {
                        Notification vn = sbn.getNotification();
                        if (vn == null)
                            break;
                        // number holds how many events the shown notification already counts, so 2
                        // gives a badge of 3. A zero count leaves the badge at 1.
                        int num = vn.number;
                        if (num > 0)
                            badge = num + 1;
                        Bundle be = vn.extras;
                        if (be == null)
                            break;
                        double notifMaxMag = be.getDouble("max_mag", 0.0);
                        String notifMaxLuogo = vn.extras.getString("max_luogo", "");
                        // Example: a shown maximum of 4.0 at place A and a new 3.1 event keep 4.0
                        // with place A. On a tie the stored place wins.
                        if (notifMaxMag >= max) {
                            max = notifMaxMag;
                            maxLuogo = notifMaxLuogo;
                        }
                        break;
                    }
                }
            }

            double newMag = Double.parseDouble(sMagnitudo);

            // The subtext appears only when an earlier event was stronger than this one. With 4.0
            // kept and a new 3.1 it reads "Max 4.0 " plus that place; an equal or stronger new
            // event shows none.
            if (max > newMag) {
                notificationBuilder.setSubText("Max " + max + ' ' + maxLuogo);
            }

            // The carried maximum, not this event's magnitude, is stored so the next event
            // compares against the strongest event seen.
            Bundle actualExtras = new Bundle();
            actualExtras.putDouble("max_mag", max);
            actualExtras.putString("max_luogo", maxLuogo);
            notificationBuilder.addExtras(actualExtras);

            notificationBuilder.setNumber(badge);
        }

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take this
        // event's extras.
        int pIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        // Each event gets a fresh id from IdCounter and is posted with the group as tag, so
        // earlier events stay visible. Using that id as the request code keeps each event's
        // PendingIntent, and its extras, separate.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (bTutto)) {
            // Ogni evento ha un ID nuovo; il riepilogo del gruppo usa l'ID della fonte
            int notifId = IdCounter.nextId();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notifId, intent, pIntentFlag);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(sGroup, notifId, notificationBuilder.build());

            // The summary goes under the same tag with the source id, or 0 in single mode, which
            // is the id the member search skips. Posting it again replaces the previous summary.
            if (singleTextPlainComparativeNotificationBuilder != null) {
                if(bSingolaNotifica)
                    id = 0;
                pendingIntent = PendingIntent.getActivity(this, id, intent, pIntentFlag);
                singleTextPlainComparativeNotificationBuilder.setContentIntent(pendingIntent);
                notificationManager.notify(sGroup, id, singleTextPlainComparativeNotificationBuilder.build());
            }
        } else if(bSingolaNotifica) {
            id = 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, pIntentFlag);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(id, notificationBuilder.build());
        } else {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, pIntentFlag);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Builds and posts the notification on Android 8.0 and later, where sound and vibration follow
     * the notification channel because this builder sets neither. The channel is picked from
     * magnitude and distance, and burst and night muting go through group alert behavior.
     * Grouping, summaries and counters follow the same rules as sendNotification.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void sendNotificationApi26(SharedPreferences sp, Double dMagnitudo, String sMagnitudo, String sTitle, String sMessage, String sFonte, String idEvento, boolean bEventoLontano) {

        Intent intent = new Intent(this, TerremotoMainActivity.class);

        intent.putExtra("source", sFonte);
        intent.putExtra("mag", sMagnitudo);
        intent.putExtra("idevento", idEvento);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int id = AppSettings.getNotificationId(sFonte);

        if (sFonte != null) {
            sTitle += " (" + sFonte + ')';
        }

        // Canale scelto in base a magnitudo e distanza
        String canaleId;

        // There are ten channels, near and far, each in five magnitude bands. A far 5.3 event uses
        // ID_CANALE_EVENTO_LONTANO_5; a near 2.7 event, like any near event below 3, uses
        // ID_CANALE_EVENTO_2.
        if (bEventoLontano) {

            float mag = Float.parseFloat(sMagnitudo);

            if (mag >= 6.0)
                canaleId = "ID_CANALE_EVENTO_LONTANO_6";
            else if (mag >= 5.0)
                canaleId = "ID_CANALE_EVENTO_LONTANO_5";
            else if (mag >= 4.0)
                canaleId = "ID_CANALE_EVENTO_LONTANO_4";
            else if (mag >= 3.0)
                canaleId = "ID_CANALE_EVENTO_LONTANO_3";
            else
                canaleId = "ID_CANALE_EVENTO_LONTANO_2";

        } else {

            float mag = Float.parseFloat(sMagnitudo);

            if (mag >= 6.0)
                canaleId = "ID_CANALE_EVENTO_6";
            else if (mag >= 5.0)
                canaleId = "ID_CANALE_EVENTO_5";
            else if (mag >= 4.0)
                canaleId = "ID_CANALE_EVENTO_4";
            else if (mag >= 3.0)
                canaleId = "ID_CANALE_EVENTO_3";
            else
                canaleId = "ID_CANALE_EVENTO_2";

        }

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icona_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), Earthquake.getMagnitudeIcon(dMagnitudo)))
                .setContentTitle(sTitle)
                .setContentText(sMessage)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null)
        {
            FirebaseCrashlytics.getInstance().recordException(new Exception("MyFirebaseMessagingService.sendNotificationApi26: notificationManager NULL"));
            return;
        }

        notificationBuilder.setChannelId(canaleId);

        boolean bSingolaNotifica = sp.getBoolean("pref_push_singola_notifica", false);
        String sGroup;
        if(bSingolaNotifica) {
            sGroup = "NOGRUPPO";
        } else {
            sGroup = sFonte;
        }
        notificationBuilder.setGroup(sGroup);

        Notification.Builder singleTextPlainComparativeNotificationBuilder = null;
        boolean bTutto = sp.getBoolean("pref_push_tutto", true);
        boolean bNotifCompletaModeNotturna = sp.getBoolean("pref_push_audio_notturno", false);

        // This is the same 30 second burst rule as in sendNotification: the stamp is saved on
        // every call. Night muting is checked only when the burst rule has not already muted the
        // event.
        boolean bSpegniSempre = false;

        // Nessun audio se l'ultima notifica è arrivata da meno di 30 secondi
        long tsnow = java.util.Calendar.getInstance().getTimeInMillis();

        long last = sp.getLong("TERREMOTO_DATA_ULTIMA_NOTIFICA", -1);

        if (last > 0) {
            long interval = 30 * 1000L;
            if ((tsnow - last) < interval) {
                bSpegniSempre = true;
            }
        }
        sp.edit().putLong("TERREMOTO_DATA_ULTIMA_NOTIFICA", tsnow).apply();


        if (bSpegniSempre == false) {
            if (bNotifCompletaModeNotturna) {
                final Calendar c = Calendar.getInstance();
                int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
                if (hourOfDay >= 22 || hourOfDay <= 8) {
                    bSpegniSempre = true; // Ore 22.00 - 8.59 audio spento!
                }
            }
        }

        // Audio spento: suona solo il riepilogo del gruppo
        if (bSpegniSempre)
            notificationBuilder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);


        // Unlike sendNotification there is no version check, since getActiveNotifications and
        // group summaries are always available on this path.
        if ((bTutto))
        {
            // Magnitudo e luogo salvati nella notifica, riletti poi da getActiveNotifications()
            Bundle actualExtras = new Bundle();
            actualExtras.putDouble("max_mag", dMagnitudo);
            actualExtras.putString("max_luogo", sMessage);
            notificationBuilder.addExtras(actualExtras);

            ArrayList<StatusBarNotification> tutti = new ArrayList<>();

            StatusBarNotification[] not = null;
            try {
                not = notificationManager.getActiveNotifications();
            } catch (Exception ignore) {
            }
            if ((not != null) && (not.length > 0)) {
                // Raccoglie le altre notifiche dello stesso gruppo
                for (StatusBarNotification sbn : not) {
                    if (sbn == null)
                        continue;
                    Notification notif = sbn.getNotification();
                    String group = notif.getGroup();
                    if (group != null) if (group.equals(sGroup)) {
                        if (sbn.getId() == (bSingolaNotifica ? 0 : id))
                            continue; // esclusa la notifica di riepilogo
                        tutti.add(sbn);
                    }
                }

                int nsize = tutti.size();
                if (nsize > 0) {
                    singleTextPlainComparativeNotificationBuilder = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), Earthquake.getMagnitudeIcon(dMagnitudo)))
                            .setContentTitle(sTitle)
                            .setContentText(sMessage);

                    singleTextPlainComparativeNotificationBuilder.setChannelId(canaleId);

                    // setOnlyAlertOnce keeps each repost of this summary from alerting again.
                    // GROUP_ALERT_CHILDREN leaves alerting to the child notifications, and the
                    // summary shares the event's channel.
                    singleTextPlainComparativeNotificationBuilder.setOnlyAlertOnce(true);
                    singleTextPlainComparativeNotificationBuilder.setAutoCancel(true);
                    singleTextPlainComparativeNotificationBuilder.setGroupSummary(true);
                    singleTextPlainComparativeNotificationBuilder.setGroup(sGroup);
                    singleTextPlainComparativeNotificationBuilder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);

                    double max = Double.parseDouble(sMagnitudo);
                    String shortMessage;
                    if (sMessage.length() > 42) {
                        shortMessage = sMessage.substring(0, 40) + '…';
                    } else {
                        shortMessage = sMessage;
                    }

                    // Cerca la magnitudo massima del gruppo
                    String maxMagLuogo = shortMessage;
                    for (StatusBarNotification sbn : tutti) {
                        Notification notif = sbn.getNotification();
                        if (notif == null)
                            continue;
                        Bundle be = notif.extras;
                        if (be == null)
                            continue;
                        double notifMaxMag = be.getDouble("max_mag", 0.0);
                        if (notifMaxMag >= max) {
                            String notifMaxLuogo = notif.extras.getString("max_luogo", "");
                            max = notifMaxMag;
                            maxMagLuogo = notifMaxLuogo;
                        }
                    }

                    Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                    inboxStyle.setSummaryText("Max " + max + ": " + maxMagLuogo);
                    singleTextPlainComparativeNotificationBuilder.setStyle(inboxStyle);

                    Bundle actualExtras2 = new Bundle();
                    actualExtras2.putDouble("max_mag", max);
                    actualExtras2.putString("max_luogo", maxMagLuogo);
                    singleTextPlainComparativeNotificationBuilder.addExtras(actualExtras2);
                }
            }
        } else {

            double max = Double.parseDouble(sMagnitudo);

            String maxLuogo;
            if (sMessage.length() > 42) {
                maxLuogo = sMessage.substring(0, 40) + '…';
            } else {
                maxLuogo = sMessage;
            }

            StatusBarNotification[] not = null;
            try {
                not = notificationManager.getActiveNotifications();
            } catch (Exception ignore) {
            }

            int badge = 1;
            if ((not != null) && (not.length > 0)) {
                // Aggiorna contatore e massimo dalla notifica già presente
                for (StatusBarNotification sbn : not) {
                    if ((bSingolaNotifica) || (sbn.getId() == id)) {
                        Notification vn = sbn.getNotification();
                        if (vn == null)
                            break;
                        int num = vn.number;
                        if (num > 0)
                            badge = num + 1;
                        Bundle be = vn.extras;
                        if (be == null)
                            break;
                        double notifMaxMag = be.getDouble("max_mag", 0.0);
                        if (notifMaxMag >= max) {
                            String notifMaxLuogo = vn.extras.getString("max_luogo", "");
                            max = notifMaxMag;
                            maxLuogo = notifMaxLuogo;
                        }
                        break;
                    }
                }
            }

            double newMag = Double.parseDouble(sMagnitudo);
            if (max > newMag) {
                notificationBuilder.setSubText("Max " + max + ' ' + maxLuogo);
            }

            Bundle actualExtras = new Bundle();
            actualExtras.putDouble("max_mag", max);
            actualExtras.putString("max_luogo", maxLuogo);
            notificationBuilder.addExtras(actualExtras);

            notificationBuilder.setNumber(badge);
        }

        // FLAG_IMMUTABLE is always available on this path.
        int pIntentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        // The version test always holds here, so bTutto alone picks the branch.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (bTutto)) {
            // Ogni evento ha un ID nuovo; il riepilogo del gruppo usa l'ID della fonte
            int notifId = IdCounter.nextId();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notifId, intent, pIntentFlag);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(sGroup, notifId, notificationBuilder.build());

            if (singleTextPlainComparativeNotificationBuilder != null) {
                if(bSingolaNotifica)
                    id = 0;
                pendingIntent = PendingIntent.getActivity(this, id, intent, pIntentFlag);
                singleTextPlainComparativeNotificationBuilder.setContentIntent(pendingIntent);
                notificationManager.notify(sGroup, id, singleTextPlainComparativeNotificationBuilder.build());
            }
        } else if(bSingolaNotifica) {
            id = 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, pIntentFlag);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(id, notificationBuilder.build());
        } else {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, pIntentFlag);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Called for each incoming data message, reading the payload keys "mag", "message",
     * "message_mi", "source", "lat", "lon" and "ide". Events are dropped when "mag" is missing,
     * below the minimum magnitude, or too far away without the strong-event override.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String sMagnitudo;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        Map<String, String> rmap = remoteMessage.getData();

        sMagnitudo = rmap.get("mag");

        if(sMagnitudo == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("MyFirebaseMessagingService.onMessageReceived: sMagnitudo NULL"));
            return;
        }

        Double dMagnitudo = Double.parseDouble(sMagnitudo);

        // With the default minimum of 2.0, a 1.9 event is dropped and a 2.0 event passes.
        String sPrefMagMin = sp.getString("pref_push_magnitudo_min", "2.0");
        if (dMagnitudo < Double.parseDouble(sPrefMagMin)) {
            return;
        }

        String sTitle;
        String sMessage;

        String sTitle0 = getString(R.string.notifica_titolo);

        sTitle = sTitle0 + ' ' + sMagnitudo;
        sMessage = rmap.get("message");

        // Distanze in miglia se scelto dall'utente
        String sUnitaMisuraDistanza = sp.getString("pref_unita_misura_distanza", "1");
        // Value "2" selects the miles text; if the payload lacks it or it is empty, the kilometre
        // text is used.
        if(sUnitaMisuraDistanza.equals("2")) {
            sMessage = rmap.get("message_mi");
            if(  (sMessage == null) || (sMessage.isEmpty())  ) {
                sMessage = rmap.get("message");
            }
        }

        String sFonte = rmap.get("source");

        String sLat = rmap.get("lat");
        String sLon = rmap.get("lon");
        String idEvento = rmap.get("ide");

        // The default 0 turns the distance filter off. An event without coordinates, or a missing
        // saved position, is also delivered without a distance check.
        int iDistMax = Integer.parseInt(sp.getString("pref_push_distanzamax", "0"));

        boolean bEventoLontano = false;

        // Eventi oltre la distanza massima: scartati, salvo eventi forti se abilitati
        try {
            // Any exception in this block, such as an unparsable saved coordinate, is swallowed
            // and the event goes on as near.
            if (iDistMax > 0) {
                if ((sLat != null) && (sLon != null) && (sLat.length() > 0) && (sLon.length() > 0)) {
                    Location t = null;
                    String sLatitudine = sp.getString("pref_posizione_lat", null);
                    String sLongitudine = sp.getString("pref_posizione_lon", null);
                    if ((sLatitudine != null) && (sLongitudine != null)) {
                        t = new Location("");
                        double Latitudine = Double.parseDouble(sLatitudine); //latitudine
                        double Longitudine = Double.parseDouble(sLongitudine); //longitudine
                        t.setLatitude(Latitudine);
                        t.setLongitude(Longitudine);
                    }
                    if (t != null) {
                        Location t2 = new Location("notifica");
                        double latEvento = Double.parseDouble(sLat);
                        double lonEvento = Double.parseDouble(sLon);
                        t2.setLatitude(latEvento);
                        t2.setLongitude(lonEvento);
                        // distanceTo gives metres, so dividing by 1000 gives kilometres, then
                        // truncated. Against a 300 km limit, 312.8 km becomes 312 and is far,
                        // while 300.9 km becomes 300 and counts as near.
                        double dist = t.distanceTo(t2) / 1000.0f;
                        int idist = (int)dist;

                        // A far event passes only with the strong-event option on and a magnitude
                        // of at least the far minimum, 5.0 by default. It is then flagged far,
                        // which selects the far sound or channels.
                        if (idist > iDistMax) {
                            if(sp.getBoolean("pref_push_forza_invio_eventi_forti", false) == false)
                                return;
                            String sPrefMagMinLontano = sp.getString("pref_push_lontano_magnitudo_min", "5.0");
                            if (dMagnitudo < Double.parseDouble(sPrefMagMinLontano))
                                return;
                            bEventoLontano = true;
                        }

                    }
                }
            }
        } catch(Exception ignore) {}

        // Android 8.0 and later need channels, hence the separate builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            sendNotificationApi26(sp, dMagnitudo, sMagnitudo, sTitle, sMessage, sFonte, idEvento, bEventoLontano);

        } else {

            sendNotification(sp, dMagnitudo, sMagnitudo, sTitle, sMessage, sFonte, idEvento, bEventoLontano);

        }

    }

    /**
     * Called when Firebase issues a new token. The token is saved, and the status text moves from
     * token updated to registration pending to registered, or to failed if any step throws.
     */
    @Override
    public void onNewToken(String sToken) {
        Log.d("Servizio Messaggi", "Nuovo token ricevuto");

        FirebaseCrashlytics.getInstance().setCustomKey("PUSH_TOKEN", sToken);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        sp.edit().putString("push_token", sToken).apply();

        sp.edit().putString("pref_push_stato_descrizione", getResources().getString(R.string.push_descr_pushtoken_aggiornato)).apply();

        // Rinnova le iscrizioni e la registrazione al server con il nuovo token
        try {
            Set<String> sorgenti_preferenze;
            sorgenti_preferenze = sp.getStringSet("pref_push_lista_sorgenti", new HashSet<>());

            // With no sources chosen there is nothing to subscribe, so the status stays at token
            // updated.
            if (sorgenti_preferenze.size() == 0)
                return;

            List<String> sList = new ArrayList<>(sorgenti_preferenze);

            // Topics get the minimum truncated to an int while the server gets the full value: 2.5
            // gives 2 for topics and 2.5 for the server.
            String sMinPush = sp.getString("pref_push_magnitudo_min", "2.0");
            double dMinPush = Double.parseDouble(sMinPush);
            int minPush = (int)dMinPush;

            // Elenco delle fonti separate da virgola
            String sDebugListaSorgenti = "";

            // Joins the sources with commas, so sources A and B give "A,B", in the set's iteration
            // order.
            if(sList.size() > 0) {
                for (int ix = 0; ix < sList.size(); ix++) {
                    if(sDebugListaSorgenti.length() > 0)
                        sDebugListaSorgenti += ",";
                    sDebugListaSorgenti += sList.get(ix);
                }
            }

            // Subscriptions are renewed before server registration, and the status written between
            // the two calls is the pending state.
            PushRegistration.updateTopicSubscriptions(minPush, sList, this, sp);

            sp.edit().putString("pref_push_stato_descrizione", getResources().getString(R.string.push_descr_registrazione_pendente)).apply();

            PushRegistration.sendToServer(this, 3, sToken, dMinPush, sDebugListaSorgenti, sp);

            // Written only when sendToServer returns without throwing.
            sp.edit().putString("pref_push_stato_descrizione", getResources().getString(R.string.push_descr_registrato)).apply();

        } catch(Exception e) {
            // Any exception, including an unparsable saved minimum, is reported and sets the
            // failed status.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.d("Servizio Messaggi", "Aggiornamento token fallito", e);
            sp.edit().putString("pref_push_stato_descrizione", getResources().getString(R.string.push_descr_registrato_fallito)).apply();
        }

    }
}
