/*
 * Loads the earthquake event list off the main thread, either from a file saved by an earlier run
 * or by downloading and SAX-parsing one or more numbered XML pages, then turns it into adapter
 * rows on the main thread. doInBackground makes the choice: parseAllPages calls parsePage page by
 * page with a shrinking event budget, and each page is parsed by an EventXmlHandler. A non-empty
 * result is saved with saveToFile and timestamped in the shared preferences. When the first page
 * cannot be read, loadFromFile supplies the previously saved list instead, and onPostExecute adds
 * day headers and separators before handing the rows to the activity.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.form.AppSettings;
import app.util.AppLog;
import app.weather.Earthquake;
import app.weather.Magnitude;
import it.mic.terremoto.TerremotoMainActivity;
import it.mic.terremoto.utile.SAXExceptionMaxNumeroEventi;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EventListLoader extends AsyncTask<String, Void, ArrayList<Earthquake>> {
    /**
     * Held weakly so the running task does not keep a closed activity alive; each use checks get()
     * for null and then skips the file access, the parsing or the adapter update.
     */
    private final WeakReference<TerremotoMainActivity> activityRef;
    /**
     * When false, doInBackground first tries the saved file and downloads only if that file yields
     * no events.
     */
    private final boolean useCache;
    /**
     * Preferences key that receives the time in milliseconds of the last non-empty download.
     */
    private final String cacheKey;

    public EventListLoader(TerremotoMainActivity activity, boolean cacheEnabled, String cacheName) {
        this.activityRef = new WeakReference<>(activity);
        this.useCache = cacheEnabled;
        this.cacheKey = cacheName;
    }

    @Override
    protected void onPreExecute() {
        AppLog.debug("TEST", "onPreExecute");
    }

    /**
     * params[0] is the URL stem that page names are built from, and params[1] is the name of the
     * private file that holds the saved copy; the returned list is never null, and at worst it is
     * empty.
     */
    @Override
    protected ArrayList<Earthquake> doInBackground(String... params) {
        AppLog.debug("DEBUG", "XmlAsyncTask::doInBackground: " + params[0]);

        String sPathFileXML = params[0];
        String sFileNameCatalogo = params[1];
        ArrayList<Earthquake> elencoTerremoti = new ArrayList<>();
        try {
            if (!useCache) {
                loadFromFile(elencoTerremoti, sFileNameCatalogo);
                if (elencoTerremoti.size() > 0)
                    return elencoTerremoti;
            }

            // Null only when the first page could not be fetched or parsed; a failure on a later
            // page just ends the paging.
            elencoTerremoti = parseAllPages(sPathFileXML); //Parsing multiplo sia XML che XMLs

            if (elencoTerremoti != null) {
                if (elencoTerremoti.size() > 0) {
                    // The timestamp is written only for a non-empty result, so an empty download
                    // keeps the previous time.
                    SharedPreferences.Editor editor = TerremotoMainActivity.preferences.edit();
                    editor.putLong(cacheKey, Calendar.getInstance().getTimeInMillis());
                    editor.apply();
                }

                // Saving only non-empty lists keeps an empty download from overwriting the last
                // saved copy.
                if (sFileNameCatalogo != null && elencoTerremoti.size() > 0) {
                    saveToFile(elencoTerremoti, sFileNameCatalogo);
                }
            }

            // Fallback for a failed first page: the last saved list is shown instead, or nothing
            // if no file exists.
            if (elencoTerremoti == null) {
                elencoTerremoti = new ArrayList<>();
                loadFromFile(elencoTerremoti, sFileNameCatalogo);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (elencoTerremoti == null) {
            elencoTerremoti = new ArrayList<>();
        }

        return elencoTerremoti;

    }

    /**
     * A cancelled task or a null list leaves the activity's current adapter untouched.
     */
    @Override
    protected void onPostExecute(ArrayList<Earthquake> elencoTerremoti) {
        AppLog.debug("TEST", "onPostExecute");
        if (isCancelled())
            return;
        if (elencoTerremoti == null) {
            AppLog.reportError("ASYNC", "onPostExecute - listaTerremoti null");
            return;
        }
        try {
            // Builds the rows: a day header (view type 2) before the first event of each day, the
            // events themselves, and separator rows (view type 3).
            ArrayList<Earthquake> listaDaInserire = new ArrayList<>();

            String sGiornoPrecedente = null;
            String sGiornoCorrente;
            int i = 0;
            int iSeparatoriInseritiSinoAdesso = 0;
            Earthquake eventoInfoGiorno = null;

            for (Earthquake evento : elencoTerremoti) {
                i++;
                // The day key is the first eight characters of the compact date, and a header is
                // added whenever it differs from the previous event's key, so events of one day
                // share a header only while they are consecutive.
                sGiornoCorrente = evento.getDateCompact().substring(0, 8);
                Magnitude maxmagnitudeDelGiorno = evento.getMagnitudeInfo();

                if (!sGiornoCorrente.equals(sGiornoPrecedente)) {
                    eventoInfoGiorno = new Earthquake();
                    eventoInfoGiorno.setDateCompact(sGiornoCorrente);
                    // The header starts with the first event's magnitude and is raised when a
                    // later event in the same run is larger; for example, values 3.1, 4.2 and 2.0
                    // leave the header at 4.2.
                    eventoInfoGiorno.setMagnitudeInfo(maxmagnitudeDelGiorno);
                    eventoInfoGiorno.viewType = 2;
                    listaDaInserire.add(eventoInfoGiorno);
                } else {
                    if (eventoInfoGiorno != null) {
                        if (maxmagnitudeDelGiorno.value > eventoInfoGiorno.getMagnitudeInfo().value) {
                            eventoInfoGiorno.setMagnitudeInfo(maxmagnitudeDelGiorno);
                        }
                    }
                }
                listaDaInserire.add(evento);

                // i counts only events, not inserted rows. With separatorInterval 10 and
                // maxSeparators 2, separators follow the 10th and 20th events but not the 30th; an
                // interval of zero or less turns them off, and the check also keeps the modulo
                // from dividing by zero.
                if (AppSettings.separatorInterval > 0 && iSeparatoriInseritiSinoAdesso < AppSettings.maxSeparators && (i % AppSettings.separatorInterval == 0)) {
                    iSeparatoriInseritiSinoAdesso++;
                    Earthquake eventoUtile = new Earthquake();
                    eventoUtile.viewType = 3;
                    listaDaInserire.add(eventoUtile);
                }

                sGiornoPrecedente = sGiornoCorrente;
            }

            QuakeListAdapter adapter = new QuakeListAdapter(listaDaInserire);
            // Nothing is shown if the activity was destroyed while the task ran.
            if (activityRef.get() != null) activityRef.get().setAdapter(adapter);
        } catch (Exception e) {
            AppLog.debug("TEST", "XmlAsyncTask:onPostExecute(): " + e.getMessage());
        }
    }

    //Lettura del catalogo dal file precedentemente salvato
    private void loadFromFile(ArrayList<Earthquake> listaTitoli, String sFileName) {
        // Refills the caller's list in place from the CachedEvents object written by saveToFile; a
        // missing file leaves the list untouched and is not logged.
        AppLog.debug("DEBUG", "XmlAsyncTask::caricaListaEventi " + sFileName);
        FileInputStream fisInput = null;
        ObjectInputStream isInput = null;
        try {
            if (listaTitoli == null) {
                listaTitoli = new ArrayList<>();
            }

            if (activityRef.get() == null) {
                return;
            }
            fisInput = activityRef.get().openFileInput(sFileName);
            isInput = new ObjectInputStream(fisInput);

            // The list is cleared only once the object stream has opened, so a later read failure
            // or an object of another type leaves it empty rather than holding stale entries.
            listaTitoli.clear();
            Object obj = isInput.readObject();
            if (obj instanceof CachedEvents) {
                listaTitoli.addAll(((CachedEvents) obj).events);
            } else {
                // An unexpected object type is recorded with Crashlytics instead of being thrown,
                // and the list stays empty.
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(new Exception("caricaListaTitoli(): oggetto letto non di tipo ListaNotiziePerLetturaScritturaFile"));
            }
        } catch (FileNotFoundException e) {
            /* do nothing */
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (isInput != null)
                isInput.close();
            if (fisInput != null)
                fisInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //Salvataggio del catalogo in un file per successivo caricamento
    private void saveToFile(ArrayList<Earthquake> listaTitoli, String sFileName) {
        // Replaces the private file with the whole list wrapped in CachedEvents; writeObject
        // succeeds only if Earthquake and everything it holds are serializable, and failures are
        // only printed.
        AppLog.debug("DEBUG", "XmlAsyncTask::salvaListaEventi " + sFileName);
        FileOutputStream fisOutput = null;
        ObjectOutputStream osOutput = null;
        try {
            if (activityRef.get() == null) {
                return;
            }
            fisOutput = activityRef.get().openFileOutput(sFileName, Context.MODE_PRIVATE);
            osOutput = new ObjectOutputStream(fisOutput);
            CachedEvents elencoEventi = new CachedEvents();
            elencoEventi.events = listaTitoli;
            osOutput.writeObject(elencoEventi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (osOutput != null)
                osOutput.close();
            if (fisOutput != null)
                fisOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches page 0 with the full AppSettings.maxEvents budget, then pages 1, 2 and onward, each
     * with the budget that remains, until the budget is used up or a page returns null. For
     * example, with maxEvents 100, page 0 yields 60 and page 1 is asked for 40, and if it yields
     * 40 the loop stops. A page that returns an empty list leaves the budget unchanged, so the
     * next page is tried.
     */
    private ArrayList<Earthquake> parseAllPages(String sPathFileXML) {
        AppLog.debug("DEBUG", "XmlAsyncTask::parsingFileXml " + sPathFileXML);
        int iPaginaCorrente = 0;

        ArrayList<Earthquake> listaTotale;
        ArrayList<Earthquake> listaParziale = parsePage(sPathFileXML, iPaginaCorrente, AppSettings.maxEvents);

        if (listaParziale == null) {
            return null;
        }

        // listaTotale is the first page's own list, so later pages are appended to it.
        listaTotale = listaParziale;
        int iEventiDaLeggere = AppSettings.maxEvents - listaParziale.size();

        while (iEventiDaLeggere > 0) {
            iPaginaCorrente++;

            listaParziale = parsePage(sPathFileXML, iPaginaCorrente, iEventiDaLeggere);

            if (listaParziale == null) {
                break;
            } else {
                if (listaParziale.size() > 0) {
                    listaTotale.addAll(listaParziale);
                    iEventiDaLeggere = iEventiDaLeggere - listaParziale.size();
                }
            }
        }

        return listaTotale;
    }

    /**
     * Page 0 is read from stem + ".xml" and page n from stem + "p" + n + ".xml", so a stem ending
     * in /list gives /listp2.xml for page 2; the method returns the handler's events, or null on a
     * network, parse or parser-configuration error.
     */
    private ArrayList<Earthquake> parsePage(String sPathFileXMLmisto, int iNumeroPagina, int iEventiDaLeggere) {
        InputStream istr = null;
        HttpURLConnection conn = null;
        EventXmlHandler eventHandler = null;
        try {
            String sPathFileXML;
            if (iNumeroPagina == 0)
                sPathFileXML = sPathFileXMLmisto + ".xml";
            else
                sPathFileXML = sPathFileXMLmisto + "p" + iNumeroPagina + ".xml";

            // A d parameter holding the current milliseconds makes each request URL distinct, so
            // an intermediary's cached copy is not reused; '&' is used when the URL already has a
            // query string.
            if (sPathFileXML.contains("?")) {
                sPathFileXML = sPathFileXML + "&d=" + Calendar.getInstance().getTimeInMillis();
            } else {
                sPathFileXML = sPathFileXML + "?d=" + Calendar.getInstance().getTimeInMillis();
            }

            AppLog.debug("DEBUG", "XmlAsyncTask::parsingSingoloFileXml " + sPathFileXML);

            URL url = new URL(sPathFileXML);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; "
                    + "Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 "
                    + "Firefox/3.6.13 (.NET CLR 3.5.30729)");

            // For later pages, a missing page is the normal end of the list: any status other than
            // 200, including a redirect, which is not followed here, yields null and stops
            // parseAllPages. Page 0 gets no such check, and an error status there surfaces as an
            // IOException from getInputStream.
            if (iNumeroPagina > 0) { //CI POSSONO ESSERE ALTRI EVENTI
                conn.setInstanceFollowRedirects(false);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { //SE NEMMENO QUESTO ESISTE, ALLORA NON CI SONO PIU' PAGINE
                    return null;
                }
            }

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            // External entities are never resolved
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            if (activityRef.get() == null) {
                return null;
            }
            // The handler stops after iEventiDaLeggere accepted events, so a page never adds more
            // than the remaining budget.
            eventHandler = new EventXmlHandler(activityRef.get().getApplicationContext(), iEventiDaLeggere);
            xr.setContentHandler(eventHandler);
            istr = conn.getInputStream();
            xr.parse(new InputSource(istr));

            AppLog.debug("TEST", "PARSING FINISHED");

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (SAXExceptionMaxNumeroEventi e) {
            Log.d("parsingFileXml", e.getMessage());
        } catch (SAXException e) {
            e.printStackTrace();
            return null;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception conex) {
                    conex.printStackTrace();
                    AppLog.reportError("XmlAsyncTask:parsingFileXml()", "- E - eccezione in conn.disconnect() - " + conex.getMessage());
                }
            }
        }

        if (eventHandler == null) {
            return null;
        }
        return eventHandler.getEvents();
    }

    /**
     * Serializable wrapper written by saveToFile and recognised by the instanceof check in
     * loadFromFile; changing this class can make earlier files unreadable, and such a file then
     * yields an empty list.
     */
    static class CachedEvents implements Serializable {
        public ArrayList<Earthquake> events;
    }
}
