/*
 * Shows one earthquake's web page. The Earthquake read from the intent's "EVENTO" extra gives the
 * toolbar subtitle, its description, and the address the WebView loads, its event URL. The
 * toolbar's navigation button closes the screen with finish().
 */
package it.mic.terremoto.dettaglio;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.mic.terremoto.R;

import app.weather.Earthquake;

/**
 * Pagina web dell'evento ricevuto come extra serializzabile "EVENTO".
 */
public class DettaglioEventoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_evento);

        // The caller must put an Earthquake under "EVENTO", since both its description and its
        // event URL are read below without a null check.
        Earthquake evento = (Earthquake) getIntent().getSerializableExtra("EVENTO");

        //Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitleTextColor(Color.WHITE);
            toolbar.setSubtitle(evento.getDescription());
            setSupportActionBar(toolbar);
            // getSupportActionBar() returns the toolbar only after setSupportActionBar has run, so
            // these two lines must keep this order.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        //Webview: i link si aprono nella stessa vista.
        WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(evento.getEventUrl());
    }
}
