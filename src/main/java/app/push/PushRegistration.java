/*
 * Keeps this device's push subscription in step with the user's chosen sources and minimum
 * magnitude, using Firebase Cloud Messaging topics and a remote registration server. register maps
 * the user's choice to an activity code (1 register, 2 deactivate, 4 restore) and passes it to
 * registerInternal. registerInternal either runs deactivate, or updates topic subscriptions and
 * then calls sendToServer. The token comes from the "push_token" preference, which saveToken fills
 * asynchronously. Several threads and callbacks write progress and outcome to the
 * "pref_push_stato_descrizione" preference, so the last write decides what the user sees.
 */
package app.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.R;
import app.util.AppLog;

/**
 * Registrazione token su server
 */
@SuppressWarnings("SpellCheckingInspection")
public class PushRegistration {

    /**
     * Source suffixes of topic names. Each is prefixed with a level digit from 0 to 5, so "3usgs"
     * is source usgs at level 3, giving 36 topics in all.
     */
    private static final List<String> topics = Arrays.asList("ingv", "emsc", "usgs", "iris", "csusp", "geonet");

    // attivita puo essere:
    // 1: registra
    // 2: disattiva
    // 3: aggiorna
    // 4: ripristina
    public static synchronized void register(final Activity activity, boolean abilitatoInModalitaSilenzioso, final double magnitudo,
                                             final Set<String> gruppiDiTopic, final SharedPreferences prefs) {

        int attivita;
        // An empty selection gives code 2. Otherwise the code is 1, or 4 when the silent-mode flag
        // is set, so code 3 never comes from here. The status text written here is soon
        // overwritten by registerInternal or by the threads it starts.
        if (gruppiDiTopic.isEmpty()) {
            attivita = 2;
            prefs.edit().putString("pref_push_stato_descrizione", activity.getString(R.string.push_inattive)).apply();
        } else {
            attivita = 1;
            if (abilitatoInModalitaSilenzioso) {
                attivita = 4;
            }
            prefs.edit().putString("pref_push_stato_descrizione", activity.getString(R.string.push_attiva_sotto_soglia_2)).apply();
        }

        // The set is copied into a list so the topic loops can index it by position.
        registerInternal(activity, attivita, magnitudo, new ArrayList<>(gruppiDiTopic));
    }

    @SuppressWarnings("SameParameterValue")
    private static void registerInternal(final Context context, final int attivita, final double magnitudo, final ArrayList<String> gruppiDiTopic) {
        // Token and status are read from and written to the default shared preferences here, not
        // to the instance register received.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            String pushToken = prefs.getString("push_token", null);
            // A missing token is reported but not yet fatal, because deactivation below proceeds
            // without one.
            if (pushToken == null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("REG-TOPIC: TOKEN NULL: attività=" + attivita));
            }

            // Deactivation ignores token, magnitude and topics. deactivate does its work on a new
            // thread, so this returns before the server has been told.
            if (attivita == 2) {

                deactivate(context, prefs);

            } else {
                // *********************** Registra, modifica o ripristina ***************************

                if (pushToken == null || (attivita != 1 && attivita != 4)) {
                    // For register or restore without a token, a new token is requested so a later
                    // attempt can succeed, and the throw then reaches the catch below, which sets
                    // the error status. Here "null" appears only in the exception message. Any
                    // code other than 1 or 4, such as 3, is also rejected by this throw.
                    if (pushToken == null) {
                        pushToken = "null";
                        saveToken(prefs);
                    }
                    throw new Exception("RegistrationIntentService: fallita reg/dereg/ripristina push - TOKEN: " + pushToken);
                }
                prefs.edit().putString("pref_push_stato_descrizione", context.getResources().getString(R.string.init_push)).apply();

                final String sorgenti;
                // A null or empty list gives an empty string, which the server then receives as an
                // empty sor value.
                if (gruppiDiTopic == null || gruppiDiTopic.size() <= 0) {
                    sorgenti = "";
                } else {
                    // es. "ingv,emsc,usgs"
                    StringBuilder sources = new StringBuilder();
                    for (int i = 0; i < gruppiDiTopic.size(); i++) {
                        if (sources.length() > 0) {
                            sources.append(",");
                        }
                        sources.append(gruppiDiTopic.get(i));
                    }
                    sorgenti = sources.toString();
                }

                // ************************** Aggiorna subscribe/unsubscribe di topic ********************************

                updateTopicSubscriptions((int) magnitudo, gruppiDiTopic, context, prefs);

                // Topic requests have only been issued by this point. Their listeners may finish
                // later and, on failure, replace this status with the error text.
                prefs.edit().putString("pref_push_stato_descrizione", context.getResources().getString(R.string.invio_push)).apply();

                // ************************** Comunica al server le modifiche di iscrizione ***************************
                sendToServer(context, attivita, pushToken, magnitudo, sorgenti, prefs);

                // ****************************** FINE Registra, modifica o ripristina *******************************

            }
        } catch (Exception e) {
            // Any failure here, including a topic error rethrown by updateTopicSubscriptions,
            // skips sendToServer and leaves the error status.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.d("REG-TOPIC", "registra() fallita.", e);
            prefs.edit().putString("pref_push_stato_descrizione", context.getResources().getString(R.string.push_attiva_errore)).apply();
        }
    }

    /**
     * Requests the current messaging token and returns at once. The lock covers only starting the
     * request. The token reaches "push_token" only when the task completes, so a caller cannot
     * read it right after this call.
     */
    public static synchronized void saveToken(final SharedPreferences prefs) {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure nothing is written, so any earlier token stays in preferences.
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    if (e != null) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("RegistrazonePush.salvaToken(): getToken() FALLITA"));
                    }
                    return;
                }

                try {
                    // acquisito il token della push notifications
                    String token = task.getResult();

                    Log.d("REG-TOPIC", "Nuovo token ricevuto");

                    // metto il token tra le chiavi dei report di Crashlytics
                    FirebaseCrashlytics.getInstance().setCustomKey("PUSH_TOKEN", token);

                    // Replaces any earlier token; registerInternal reads this key on its next run.
                    prefs.edit().putString("push_token", token).apply();

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Runs on a new thread because Tasks.await blocks and may not be called on the main thread.
     * The order is fixed: first delete the old token, then tell the server using only the device
     * id, then fetch a fresh token for a later registration.
     */
    private static synchronized void deactivate(final Context context, final SharedPreferences prefs) {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                    // Blocks until deletion finishes. If it fails, the server is not told and the
                    // catch sets the error status.
                    Tasks.await(firebaseMessaging.deleteToken());

                    // Written before sendToServer starts its thread, so the server's reply sets the final status.
                    prefs.edit().putString("pref_push_stato_descrizione", context.getResources().getString(R.string.init_push)).apply();

                    // comunica la disattivazione al server
                    sendToServer(context, 2, null, 0, null, prefs);

                    AppLog.info("REG-TOPIC", "FCM: disattivazione notifiche e token resettato");

                    // generare un nuovo token
                    saveToken(prefs);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d("REG-TOPIC", "Failed to complete token refresh", e);

                    prefs.edit().putString("pref_push_stato_descrizione", context.getResources().getString(R.string.push_attiva_errore)).apply();
                }
            }
        })).start();
    }

    // attivita puo essere:
    // 1: registra
    // 2: disattiva
    // 3: aggiorna
    // 4: ripristina
    public static synchronized void sendToServer(final Context context, final int attivita, final String pushToken, final double magnitudo, final String elencoTopic,
                                                 final SharedPreferences prefs) {
        (new Thread(new Runnable() {
            // The whole exchange runs on this new thread, so the class lock taken by sendToServer
            // is released as soon as the thread starts. Several sends can therefore overlap, and
            // their final status writes can land in any order.
            @Override
            public void run() {

                String serverUrl;
                BufferedReader reader = null;
                String server_response = "";

                try {
                    String androidID;
                    // The Android id identifies the device in every request. It is the only field
                    // sent for deactivation.
                    androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    String marcaEModello = Build.MANUFACTURER + " - " + Build.MODEL;
                    URL url = null;
                    String data = "";
                    // Codes 1, 3 and 4 share the activation endpoint and differ only by the agg
                    // field: absent for 1, "a" for 3, "r" for 4.
                    if (attivita == 1 ||
                            attivita == 3 ||
                            attivita == 4) {
                        serverUrl = "https://www.push-server.example/tomcat/jsp/attiva.jsp";

                        // The version falls back to an empty string when the package lookup fails
                        // or versionName is null.
                        String versione = "";
                        try {
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            versione = pInfo.versionName;
                            if (versione == null) {
                                versione = "";
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Builds a form body such as
                        // token=T&mag=4&sor=ingv,usgs&ver=V&and=SDK&device=ID&nome=MAKER - MODEL.
                        // The magnitude is truncated, so 4.9 is sent as 4.
                        data = "token=" + pushToken + "&mag=" + (int) magnitudo + "&sor=" + elencoTopic +
                                "&ver=" + versione + "&and=" + Build.VERSION.SDK_INT
                                + "&device=" + androidID
                                + "&nome=" + marcaEModello;
                        if (attivita == 3) {
                            data += "&agg=a";
                        } else if (attivita == 4) {
                            data += "&agg=r";
                        }
                        url = new URL(serverUrl);
                    } else if (attivita == 2) {
                        serverUrl = "https://www.push-server.example/tomcat/jsp/disattiva.jsp";
                        data += "device=" + androidID;
                        url = new URL(serverUrl);
                    }

                    URLConnection conn = url.openConnection();

                    // Enabling output makes the HTTP connection send the body as a POST request.
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                    wr.write(data);
                    wr.flush();
                    wr.close();

                    // Reading the input stream waits for the server's reply. Each line is kept
                    // with a trailing newline so the whole reply can be searched as one string.
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line).append("\n");
                    }

                    server_response = sb.toString();

                } catch (Exception e) {
                    // Network and stream errors are only recorded, and control then goes to the
                    // status check below.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // Success only when the reply contains errore="0"; after a deactivation push is then off.
                // An exception leaves the response empty, which counts as an error.
                if (server_response.contains("errore=\"0\"")) {
                    AppLog.debug("REG-TOPIC", "Dati inviati correttamente al server");
                    // For code 2, success means push is now off; for codes 1, 3 and 4 it means
                    // push is active.
                    prefs.edit().putString("pref_push_stato_descrizione", context.getResources().getString(attivita == 2 ? R.string.push_inattive : R.string.push_attiva)).apply();
                } else {
                    // errore
                    prefs.edit().putString("pref_push_stato_descrizione", context.getResources().getString(R.string.push_attiva_errore)).apply();
                }
            }
        })).start();
    }

    /**
     * Aligns topic subscriptions with the threshold level by level, from 0 to 5. Levels below the
     * magnitude are left for every source. At or above it, selected sources are joined and the
     * rest are left. Example: magnitude 3 with ["ingv","usgs"] leaves levels 0 to 2 for all six
     * sources, joins 3ingv, 4ingv, 5ingv, 3usgs, 4usgs and 5usgs, and leaves the other four
     * sources at levels 3 to 5.
     */
    public static synchronized void updateTopicSubscriptions(int magnitudoInt, List<String> gruppiTopicDaElencare, final Context context,
                                                             final SharedPreferences prefs) {
        // Capping at 5 keeps level 5 subscribed for the selected sources. Zero or a negative value
        // subscribes every level from 0.
        if (magnitudoInt > 5) {
            magnitudoInt = 5;
        }
        final FirebaseMessaging fb = FirebaseMessaging.getInstance();

        // Keeps the last exception thrown directly by a topic call, so the loops still try every
        // remaining topic before it is rethrown.
        RuntimeException exc = null;

        for (int i = 0; i <= 5; i++) {
            if (i < magnitudoInt) {

                // unsubscribe
                for (int j = 0; j < topics.size(); j++) {
                    try {
                        // The request completes later. Its listeners only log, and onFailure also
                        // writes the error status, possibly after registerInternal has moved on.
                        final Task<Void> u = fb.unsubscribeFromTopic(i + topics.get(j));
                        u.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("REG-TOPIC: ERRORE A: onComplete(): unsubscribeToTopic fallito"));
                                    AppLog.debug("REG-TOPIC", "ERRORE A: unsubscribeFromTopic fallito");
                                } else {
                                    AppLog.debug("REG-TOPIC", "OK A: unsubscribeFromTopic");
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                AppLog.debug("REG-TOPIC", "ERRORE A onFailure: unsubscribeFromTopic fallito");
                                prefs.edit().putString("pref_push_stato_descrizione", context.getResources().getString(R.string.push_attiva_errore)).apply();
                            }
                        });
                    } catch (RuntimeException e) {
                        AppLog.reportError("REG-TOPIC", "ERRORE: a) unsubscribe fallita: " + i + topics.get(j));
                        exc = e;
                    }
                }

                // fine unsubscribe

            } else {

                // subscribe --------------------------- SUBSCRIBE -----------------------------------------

                for (int j = 0; j < topics.size(); j++) {
                    try {

                        // Selection is matched by exact source name, so a group name that is not
                        // in topics is never subscribed.
                        if (gruppiTopicDaElencare.contains(topics.get(j))) {

                            final Task<Void> s = fb.subscribeToTopic(i + topics.get(j));
                            s.addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception("REG-TOPIC: ERRORE B: onComplete(): subscribeToTopic fallito"));
                                        AppLog.debug("REG-TOPIC", "ERRORE B: onComplete(): subscribeToTopic fallito");
                                    } else {
                                        AppLog.debug("REG-TOPIC", "OK: subscribeToTopic");
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    AppLog.debug("REG-TOPIC", "ERRORE B onFailure: onComplete(): subscribeToTopic fallito");
                                    prefs.edit().putString("pref_push_stato_descrizione", context.getResources().getString(R.string.push_attiva_errore)).apply();
                                }
                            });

                        } else {

                            // unsubscribe
                            final Task<Void> u = fb.unsubscribeFromTopic(i + topics.get(j));
                            u.addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception("REG-TOPIC: ERRORE C: onComplete(): unsubscribeToTopic fallito"));
                                        AppLog.debug("REG-TOPIC", "ERRORE C: unsubscribeFromTopic fallito");
                                    } else {
                                        AppLog.debug("REG-TOPIC", "OK C: unsubscribeFromTopic");
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    AppLog.debug("REG-TOPIC", "ERRORE C onFailure: unsubscribeFromTopic fallito");
                                    prefs.edit().putString("pref_push_stato_descrizione", context.getResources().getString(R.string.push_attiva_errore)).apply();
                                }
                            });
                        }

                    } catch (RuntimeException e) {
                        AppLog.reportError("REG-TOPIC", "ERRORE: sub/unsubscribe fallita: " + i + " mag, " + topics.get(j));
                        exc = e;
                    }
                }

                // fine subscribe

            }
        }

        // Rethrowing makes registerInternal skip the server update when any topic request could
        // not be issued. Failures reported later by the listeners never reach the caller.
        if (exc != null) {
            throw exc;
        }
    }
}
