/*
 * Loads a list of articles in the background, either from a serialized cache file in app-private
 * storage or by downloading and SAX-parsing an RSS feed, then gives the list to the activity
 * wrapped in an adapter. doInBackground takes the feed URL as params[0] and the cache file name as
 * params[1]. When refresh is false and the cache holds articles, the network is skipped entirely.
 * A non-empty download stores the current time under lastUpdateKey and overwrites the cache, while
 * an empty or failed download falls back to the cache. onPostExecute runs on the UI thread and
 * skips delivery if the task was cancelled.
 */
package news;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import it.mic.terremoto.news.ListaNotizieActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import app.util.AppLog;
import app.util.HttpConnections;

public class NewsListLoader extends AsyncTask<String, Void, List<Article>> {
    /**
     * Serves both as the Context for cache file access and as the receiver of the finished
     * adapter.
     */
    private final ListaNotizieActivity activity;
    /**
     * When false, doInBackground tries the cache before the network.
     */
    private boolean refresh = true;
    /**
     * Preference key under which the time of the last non-empty download is stored, in
     * milliseconds.
     */
    private String lastUpdateKey = "";

    public NewsListLoader(ListaNotizieActivity activity, boolean refresh, String lastUpdateKey) {
        this.activity = activity;
        this.refresh = refresh;
        this.lastUpdateKey = lastUpdateKey;
    }

    /**
     * Replaces the contents of articles with the list deserialized from fileCache. readObject
     * returns Object, hence the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private void readCache(List<Article> articles, String fileCache) {
        AppLog.debug("DEBUG RssService", "caricaListaTitoli " + fileCache);
        FileInputStream fileCaricamenti = null;
        ObjectInputStream in = null;
        try {
            fileCaricamenti = this.activity.openFileInput(fileCache);
            in = new ObjectInputStream(fileCaricamenti);
            // The clear comes after the stream header is read, so a missing file leaves the list
            // untouched; a failure inside readObject, however, leaves it empty.
            articles.clear();
            articles.addAll((List<Article>) in.readObject());
        } catch (FileNotFoundException e) {
            // nessuna cache salvata: la lista resta com'è
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (in != null)
                in.close();
            if (fileCaricamenti != null)
                fileCaricamenti.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the articles the handler collected, or null after a socket timeout. Other I/O or SAX
     * errors still return whatever was parsed before the failure, possibly an empty list.
     */
    private List<Article> parseFeed(String feedPath) {
        AppLog.debug("DEBUG RssService", "RssService:parsingFileXml " + feedPath);

        int timeout = 10000;
        // Appends the current time as parameter d so each request URL differs. For example,
        // "feed.xml?a=1" becomes "feed.xml?a=1&d=" followed by the millisecond count, and
        // "feed.xml" becomes "feed.xml?d=" followed by it.
        if (feedPath.contains("?"))
            feedPath += "&d=";
        else
            feedPath += "?d=";
        feedPath += Calendar.getInstance().getTimeInMillis();
        ArticleRssHandler handler = null;
        InputStream data = null;
        try {
            SAXParserFactory parseFactory = SAXParserFactory.newInstance();
            parseFactory.setValidating(false); // disabilita validazione
            SAXParser sp = parseFactory.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // il feed arriva dalla rete: niente entità esterne
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // opzioni non supportate da questo parser
            }
            handler = new ArticleRssHandler();
            xr.setContentHandler(handler);

            URL sourceUrl = new URL(feedPath);
            String useragent = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)";
            HttpURLConnection urlConnection = HttpConnections.openConnection(sourceUrl, timeout, 15000, useragent);
            data = urlConnection.getInputStream();
            InputSource inSrc = new InputSource(data);
            xr.parse(inSrc);
            AppLog.debug("TEST", "PARSING FINISHED");
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            // Dropping the handler makes parseFeed return null, which doInBackground turns into an
            // empty list and then a cache read.
            handler = null;
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (SAXException e3) {
            e3.printStackTrace();
        } catch (ParserConfigurationException e4) {
            e4.printStackTrace();
        } finally {
            if (data != null)
                try {
                    data.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        if (handler != null)
            return handler.getArticles();
        else
            return null;
    }

    /**
     * Serializes the whole list into fileCache. Opening without append replaces any earlier
     * contents, and every Article must be serializable or writeObject throws, which is caught
     * below.
     */
    private void writeCache(List<Article> articles, String fileCache) {
        AppLog.debug("DEBUG RssService", "salvaListaTitoli " + fileCache);
        FileOutputStream fileCaricamenti = null;
        ObjectOutputStream out = null;
        try {
            fileCaricamenti = this.activity.openFileOutput(fileCache, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fileCaricamenti);
            out.writeObject(articles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (out != null)
                out.close();
            if (fileCaricamenti != null)
                fileCaricamenti.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected List<Article> doInBackground(String... params) {
        String feedPath = params[0];
        String fileCache = params[1];
        List<Article> articles = new ArrayList<>();
        try {
            if (!this.refresh) {
                this.readCache(articles, fileCache);
                // Only a non-empty cache short-circuits; an empty one still leads to a download.
                if (articles.size() > 0) {
                    return articles;
                }
            }
            articles = this.parseFeed(feedPath);
            // A failed parse becomes an empty list and does not update the timestamp.
            if (articles == null)
                articles = new ArrayList<>();
            else if (articles.size() > 0) {
                // ListaNotizieActivity.prefs is a static field, so it must already be set by the
                // activity; apply writes asynchronously.
                SharedPreferences.Editor ed = ListaNotizieActivity.prefs.edit();
                ed.putLong(lastUpdateKey, Calendar.getInstance().getTimeInMillis());
                ed.apply();
            }

            // With no cache name, the downloaded or empty list is returned as is. Otherwise an
            // empty result falls back to the last saved list, so the user still sees older
            // articles.
            if (fileCache != null)
                if (articles.size() > 0) {
                    writeCache(articles, fileCache);
                }
                else {
                    readCache(articles, fileCache);
                }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.reportError("RssService", "doInBackground: " + e.getMessage());
        }
        if (articles == null)
            return new ArrayList<>();
        return articles;
    }

    @Override
    protected void onPostExecute(List<Article> list) {
        AppLog.debug("TEST", "POST EXECUTE");
        if (!isCancelled()) {
            if (this.activity == null)
                return;
            if (list == null) {
                AppLog.reportError("ASYNC", "onPostExecute - listaTitoli null");
                return;
            }
            try {
                // Adapter errors are reported instead of propagating and crashing the UI thread.
                ArticleAdapter ua = new ArticleAdapter(list, this.activity);
                this.activity.showNews(ua);
            }
            catch (Exception e) {
                AppLog.reportError("RssService", "errore adapter: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onPreExecute() {
        AppLog.debug("TEST", "PRE EXECUTE");
    }
}
