/*
 * Feeds a RecyclerView with articles, keeping the caller's full list and a separate visible list
 * built by a case-insensitive title filter. Each row is bound from the visible list with the
 * title, a summary that is hidden when empty, the date line and the category. When
 * AppSettings.showImages is on, the row also gets an image loaded in the background. A tap goes
 * from the view holder back to the adapter, which passes the matching visible article to the
 * ListaNotizieActivity.
 */
package news;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.mic.terremoto.R;
import it.mic.terremoto.news.ListaNotizieActivity;

import java.util.ArrayList;
import java.util.List;

import app.form.AppSettings;

import app.util.ImageLoaderTask;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {
    /**
     * The caller's list is kept by reference and only read here.
     */
    private List<Article> allArticles = null;
    /**
     * Last filter applied. It is null until the first call, so that call always rebuilds the
     * visible list.
     */
    private String filter = null;
    private ListaNotizieActivity activity;
    /**
     * Rows shown; every position the RecyclerView uses indexes this list.
     */
    private List<Article> visibleArticles = new ArrayList<>();

    public ArticleAdapter(List<Article> allArticles, ListaNotizieActivity activity) {
        this.allArticles = allArticles;
        // Called with "" so the visible list starts as a copy of every article.
        applyFilter("");
        this.activity = activity;
    }

    private void onItemClick(int position) {
        // A negative position, reported when the holder is not bound to this adapter, is ignored.
        if (position >= 0) {
            this.activity.onArticleClick(this.visibleArticles.get(position));
        }
    }

    private void applyFilter(String filter) {
        if (this.visibleArticles != null) {
            // An unchanged filter does no work and sends no change notification.
            if (this.filter == null || !filter.equals(this.filter)) {
                this.filter = filter;
                this.visibleArticles.clear();
                if (filter != null && filter.length() != 0) {
                    for (Article article : this.allArticles) {
                        // Both sides are lower-cased, so filter "Sisma" keeps a title containing
                        // "sisma".
                        if (article.getTitle().toLowerCase().contains(filter.toLowerCase())) {
                            this.visibleArticles.add(article);
                        }
                    }
                } else {
                    this.visibleArticles.addAll(this.allArticles);
                }
                // Makes the RecyclerView rebind all rows after the list is rebuilt.
                notifyDataSetChanged();
            }
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        Article article = this.visibleArticles.get(position);
        holder.title.setText(article.getTitle());
        holder.summary.setText(article.getDescription());
        if (article.getDescription().isEmpty()) {
            // 8 and 0 are View.GONE and View.VISIBLE.
            holder.summary.setVisibility(8);
        } else {
            holder.summary.setVisibility(0);
        }
        holder.date.setText(article.getDateLine());
        holder.category.setText(article.getCategory());
        if (AppSettings.showImages) {
            if (!article.getImageUrl().equals("")) {
                // Without a description the image goes in the thumbnail slot, if the layout has one
                ImageView imageView = holder.image;
                // The row layout may lack a thumbnail view; then the large image is always used.
                if (holder.thumbnail != null) {
                    if (article.getDescription().isEmpty()) {
                        imageView = holder.thumbnail;
                        holder.image.setVisibility(8);
                    } else {
                        holder.thumbnail.setVisibility(8);
                    }
                }
                imageView.setVisibility(0);
                // The tag holds the URL last requested for this view. Views are recycled, so a
                // matching tag means the right image is already shown or loading, and nothing is
                // restarted.
                if (imageView.getTag() != null) {
                    if (!imageView.getTag().equals(article.getImageUrl())) {
                        // A different URL clears the old picture first, so the recycled view does
                        // not show another article's image while the new one loads.
                        imageView.setImageDrawable(null);
                        imageView.setVisibility(0);
                        imageView.setTag(article.getImageUrl());
                        new ImageLoaderTask(imageView).execute(new String[]{article.getImageUrl()});
                    }
                } else {
                    imageView.setTag(article.getImageUrl());
                    new ImageLoaderTask(imageView).execute(new String[]{article.getImageUrl()});
                }
            } else {
                // With no image URL, both image views are hidden so a recycled row does not keep
                // an old picture.
                holder.image.setVisibility(8);
                ImageView thumbnail = holder.thumbnail;
                if (thumbnail != null) {
                    thumbnail.setVisibility(8);
                }
            }
        } else {
            holder.image.setVisibility(8);
            ImageView thumbnail = holder.thumbnail;
            if (thumbnail != null) {
                thumbnail.setVisibility(8);
            }
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false), this);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.visibleArticles.size();
    }

    /**
     * Holds a row's views, looked up once per inflated row, and forwards clicks to the owning
     * adapter.
     */
    public static class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView category;
        public TextView date;
        ArticleAdapter owner;
        public ImageView image;
        public TextView summary;
        public ImageView thumbnail;
        public TextView title;

        public ArticleViewHolder(View v, ArticleAdapter owner) {
            super(v);
            this.owner = owner;
            this.title = (TextView) v.findViewById(R.id.article_title);
            this.summary = (TextView) v.findViewById(R.id.article_summary);
            this.date = (TextView) v.findViewById(R.id.article_date);
            this.category = (TextView) v.findViewById(R.id.article_category);
            this.image = (ImageView) v.findViewById(R.id.article_image);
            // Null when the layout has no view with this id.
            this.thumbnail = (ImageView) v.findViewById(R.id.article_image_thumb);
            v.setOnClickListener(this);
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            this.owner.onItemClick(getBindingAdapterPosition());
        }
    }
}
