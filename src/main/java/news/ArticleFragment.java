/*
 * Shows one article in a WebView. The article arrives serialized in the fragment arguments under
 * "ARTICLE", onCreateView sets up the WebView and onViewCreated renders into it. HTML content, or
 * a description longer than 750 characters, becomes a page with a header holding the title and
 * date, the body and a link back to the site; otherwise the article's link is loaded directly. The
 * WebView follows the fragment's pause, resume and destroy calls, and a progress bar tracks page
 * loading.
 */
package news;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import it.mic.terremoto.R;

@SuppressLint({"SetJavaScriptEnabled"})
public class ArticleFragment extends Fragment {
    private ProgressBar progressBar;
    private String htmlHeader;
    private Article article = null;
    private WebView webView;

    // Shows the article's HTML content (or a long description) in the WebView, else loads its link
    private void renderArticle() {
        Article article = this.article;
        String html;
        if (article != null) {
            html = article.getContent();
            // Content is preferred. A description only stands in for it when content is empty and
            // the description runs past 750 characters.
            if (html.length() == 0 && this.article.getDescription().length() > 750) {
                html = this.article.getDescription();
            }
        } else {
            html = null;
        }
        if (this.article != null) {
            if (html.length() > 0) {
                // The footer with the site link is added only when the article has a non-empty
                // link.
                String body = this.article.getLink() != null && this.article.getLink().length() > 0
                        ? html + "<br><hr align=\"left\" size=\"1\" width=\"100%\" color=\"gray\"><br><a href=\""
                        + this.article.getLink()
                        + "\"><img src=\"ic_web.png\" style=\"vertical-align:middle\"/>Visualizza sul sito</a><br>" : html;
                // htmlHeader ends inside an open h2 and font tag, so the title is followed here by
                // their closing tags.
                String header = this.htmlHeader + this.article.getTitle() + "</font></h2><font color=\"#888888\"><small><i>" + this.article.getDate()
                        + "</i></small></font></div><br>";
                // Protocol-relative sources are given http so they do not resolve against the file
                // base URL.
                String page = (header + body + "<br><br></body></html>").replaceAll("src=\"//", "src=\"http://");
                // This base URL lets "ic_web.png" in the footer resolve to the app's drawable
                // resource of that name.
                this.webView.loadDataWithBaseURL("file:///android_res/drawable/", page, "text/html", "UTF-8", null);
            } else {
                this.webView.loadUrl(this.article.getLink());
            }
        }
    }

    public ArticleFragment() {
        setHasOptionsMenu(true);
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.htmlHeader = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1, maximum-scale=3\"></head><body><div width=\"100%\" style=\"padding:5px;border-width:1px;border-style:solid;border-color:#BBB;border-radius:5px;box-shadow:0px 1px 3px rgba(0, 0, 0, 0.15);\"><h2><font color=\"COLORE_TITOLO\">";
        // The title colour placeholder is filled with #6699dd.
        this.htmlHeader = this.htmlHeader.replace("COLORE_TITOLO", "#6699dd");
        Bundle arg = getArguments();
        if (arg != null && arg.containsKey("ARTICLE")) {
            this.article = (Article) arg.getSerializable("ARTICLE");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.webView != null) {
            // The WebView of an earlier view of this fragment.
            this.webView.destroy();
        }
        View rootView = inflater.inflate(R.layout.fragment_article, container, false);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        this.webView = (WebView) rootView.findViewById(R.id.webViewArticle);
        if (this.webView == null) {
            // Created in code and added to the container when the layout has no WebView with that
            // id.
            this.webView = new WebView(getActivity().getBaseContext());
            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.articleContainer);
            relativeLayout.addView(this.webView);
        }
        this.webView.getSettings().setJavaScriptEnabled(false);
        this.webView.getSettings().setDomStorageEnabled(true);
        // Setting a WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override // android.webkit.WebChromeClient
            public void onProgressChanged(WebView view, int progress) {
                ArticleFragment.this.progressBar.setProgress(progress);
                // The bar hides once loading reaches 100 and shows again while any later page
                // loads.
                if (progress >= 100) {
                    ArticleFragment.this.progressBar.setVisibility(8);
                } else {
                    ArticleFragment.this.progressBar.setVisibility(0);
                }
            }
        });
        return rootView;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        WebView webView = this.webView;
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        WebView webView = this.webView;
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        WebView webView = this.webView;
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the WebView exists. Nothing is rendered when no article was
        // passed.
        renderArticle();
    }
}
