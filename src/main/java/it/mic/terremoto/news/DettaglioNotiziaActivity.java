/*
 * Shows one news article, received as the ARTICLE extra, inside an ArticleFragment, and offers a
 * button to share it as plain text. The article is read on every creation so that sharing still
 * works after recreation. The fragment is added only on first creation.
 */
package it.mic.terremoto.news;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.mic.terremoto.R;

import news.Article;
import news.ArticleFragment;

public class DettaglioNotiziaActivity extends AppCompatActivity {

    private ArticleFragment fragment = null;
    private Article article = null;

    /**
     * Condividi una notizia.
     */
    private void shareArticle() {
        // With an article the text is title: link, then two CRLF line breaks, then the
        // download_app string; without an article only the download_app string is sent.
        String text = "";
        if (article!=null) {
            text +=
                    article.getTitle() + ": " +
                            article.getLink() + "\r\n\r\n";
        }
        text += getString(R.string.download_app);
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        i.setType("text/plain");
        startActivity(Intent.createChooser(i, getString(R.string.condividi_notizia)));
    }

    /**
     * Visualizza il fragment.
     */
    private void showArticleFragment () {
        // Without an article no fragment is added and the container stays empty.
        if (article==null) {
            return;
        }

        Bundle arguments = new Bundle();
        // The fragment receives the article under the same ARTICLE key that the intent uses.
        arguments.putSerializable ("ARTICLE",
                article);
        fragment = new ArticleFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.article_detail_container, fragment)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglionotizia);
        //Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Condividi come testo.
        ImageButton shareButton = findViewById(R.id.dettnotizia_shareicon);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareArticle();
            }
        });

        //Articolo da condividere, letto anche quando l'activity viene ricreata.
        article = (Article) getIntent().getSerializableExtra("ARTICLE");
        //Mostra il frammento solo alla prima creazione.
        if (savedInstanceState==null) {
            //Si ricrea in automatico.
            showArticleFragment();
        }
    }
}
