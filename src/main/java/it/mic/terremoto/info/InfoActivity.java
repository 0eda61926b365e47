/*
 * Shows the app information screen: a toolbar with the version name, a WebView showing an HTML
 * asset named by a string resource, and buttons to share the app or open its store page. The
 * WebView is paused, resumed and destroyed together with the activity.
 */
package it.mic.terremoto.info;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.mic.terremoto.R;

import app.share.EventIntents;

public class InfoActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        //Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitleTextColor(Color.WHITE);
            //Versione app.
            String appVersion = null;
            // If the package lookup fails, the trace is printed and the subtitle falls back to the
            // privacy string.
            PackageInfo info = null;
            try {
                info = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            if (info!=null) {
                appVersion = info.versionName;
            }
            if (appVersion!=null)
                toolbar.setSubtitle("Ver. " + appVersion);
            else
                toolbar.setSubtitle(R.string.privacy);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Webview
        //Se il layout non contiene la WebView, la crea nel contenitore.
        webView = findViewById(R.id.webview);
        // If the layout has no WebView, one is built with the application context and added to
        // content_frame.
        if (webView==null) {
            webView = new WebView(getApplicationContext());
            FrameLayout placeholder = findViewById(R.id.content_frame);
            placeholder.addView(webView);
        }
        StringBuilder buf = new StringBuilder(64);
        buf.append("file:///android_asset/");
        buf.append(getResources().getString(R.string.file_info));
        webView.loadUrl(buf.toString());

        //Condividi.
        Button btnShare = findViewById(R.id.btncondividi);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = EventIntents.buildShareIntent(getBaseContext());
                // buildShareIntent can return null; in that case only a toast is shown.
                if (shareIntent!=null) {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.condividi)));
                } else {
                    Toast.makeText(InfoActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Valuta.
        Button btnRate = findViewById(R.id.btnvaluta);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Uses the market scheme first; if starting it throws, for example when no
                    // store app can handle it, the web page of the store opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getApplicationContext().
                                    getPackageName())));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().
                                    getPackageName())));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Assumes onCreate has set webView, since it is used here without a null check.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The WebView is paused before super and resumed after it, in the reverse order.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }
}
