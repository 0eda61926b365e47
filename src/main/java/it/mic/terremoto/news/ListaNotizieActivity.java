package it.mic.terremoto.news;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Calendar;

import it.mic.terremoto.R;

import app.form.AppSettings;

import news.Article;
import news.ArticleAdapter;
import news.NewsListLoader;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * News list with pull-to-refresh, a local cache window and an adaptive banner ad.
 */
public class ListaNotizieActivity extends AppCompatActivity {

    private FrameLayout      adContainer;
    /**
     * Stays null when the layout has no swiperf view. Every use checks for that.
     */
    private SwipeRefreshLayoutNotizie swipeRefresh = null;
    private RecyclerView recyclerView = null;
    private LinearLayoutManager layoutManager = null;
    private ProgressBar progressBar = null;
    private AdView adView = null;

    private String baseUrl = "";
    private final String feedFile = "notizie.feed"; //Nome del feed passato al caricamento.

    //Preferenze.
    public static SharedPreferences prefs = null;
    /**
     * Kept so onDestroy can cancel a load still running.
     */
    private NewsListLoader loadTask = null;

    /**
     * Aggiorna la lista di notizie.
     */
    private void refresh () {
        if (this.swipeRefresh!=null)
            this.swipeRefresh.setRefreshing(true);
        loadNews (true);
    }

    /**
     * Configura un AdView dopo il layout di base.
     */
    private void setupAd() {
        // Create an ad.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        // Add the AdView to the view hierarchy. The view will have no size
        // until the ad is loaded. Per questo si crea il placeholder.
        adContainer.removeAllViews();
        adContainer.addView(adView);

        // Imposta la dimensione adattiva e carica l'annuncio.
        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Carica le news.
     */
    private void loadNews (boolean userStarted) {
        // The automatic call loads only while no adapter is set. A user refresh always loads.
        if (userStarted || this.recyclerView.getAdapter()==null) {
            boolean download = true;
            if (!userStarted) {
                //L'utente è entrato per la prima volta in questa schermata.
                //Verifica quanto tempo è passato dall'ultimo scaricamento.
                long millis = prefs.getLong("notizie_millisecondi", -1);
                if (millis > 0) {
                    //Controlla se deve scaricare.
                    Calendar cal = Calendar.getInstance();
                    long diff = cal.getTimeInMillis() - millis;
                    // 600000 ms is 10 minutes. Within that window the loader gets download=false.
                    if (diff < 600000) {
                        //C'è una cache di notizie: evita lo scaricamento, mostra in automato i risultati.
                        download = false;
                    }
                }
            }

            loadTask = new NewsListLoader(this,
                    download,
                    "notizie_millisecondi");

            //Scarica le notizie.
            loadTask.execute(baseUrl, feedFile);
        } else {
            stopRefreshing();
        }
    }

    /**
     * Stop aggiorna la lista di notizie.
     */
    private void stopRefreshing () {
        if (this.swipeRefresh!=null)
            this.swipeRefresh.setRefreshing(false);
        // progressBar is assumed present in the layout.
        progressBar.setVisibility(View.GONE);
    }

    /*
    * Determina le dimensioni dell'annuncio in base alla larghezza della visualizzazione.
     */
    private AdSize computeAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density      = outMetrics.density;
        // The width is 0 before layout. The screen width is used instead. Example: 1080 px at
        // density 2.75 gives 392 dp.
        float adWidthPixels = adContainer.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Apre l'articolo tramite l'adapter.
     * @param article Articolo.
     */
    public void onArticleClick (Article article) {
        //Ricarica.
        ((ArticleAdapter)this.recyclerView.getAdapter()).notifyDataSetChanged();
        Intent intent = new Intent(this, DettaglioNotiziaActivity.class);
        intent.putExtra("ARTICLE", article);
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppSettings is initialized before the layout and loader use it.
        AppSettings.load(this, PreferenceManager.getDefaultSharedPreferences(this),false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        //Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitleTextColor(Color.WHITE);
            toolbar.setSubtitle(R.string.news);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Carica la lista di feed.
        this.recyclerView = findViewById(R.id.articles);
        this.progressBar = findViewById(R.id.progressLoad);
        this.swipeRefresh = findViewById(R.id.swiperf);
        if (this.swipeRefresh!=null) {
            //Spinner circolare grande.
            this.swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
            this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
            this.swipeRefresh.setOnChildScrollUpListener(new SwipeRefreshLayoutNotizie.OnChildScrollUpListener() {
                @Override
                public boolean isChildScrollUp() {
                    // Reports "can scroll up" unless the first child sits at top 0. An empty list
                    // also blocks the refresh gesture.
                    return recyclerView == null || recyclerView.getChildAt(0) == null ||
                            recyclerView.getChildAt(0).getTop() != 0;
                }
            });
        }
        //RecyclerView con un layout lineare.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        //Carica le notizie.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        baseUrl = getResources().getString(R.string.wsfeed);
        loadNews(false);

        //Mostra l'annuncio.
        adContainer = findViewById(R.id.ad_view_container);
        // Eseguilo dopo il caricamento della visualizzazione.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                setupAd();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The load task is cancelled with interrupt so it does not deliver results to a destroyed
        // activity.
        if (adView!=null)
            adView.destroy();
        if (loadTask!=null)
            this.loadTask.cancel(true);
    }

    @Override
    public void onPause() {
        if (adView!=null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView!=null)
            adView.resume();
    }

    /**
     * Mostra le notizie.
     * @param adapter Adapter pronto.
     */
    public synchronized void showNews (ArticleAdapter adapter) {
        this.recyclerView.setAdapter(adapter);
        stopRefreshing();
    }
}
