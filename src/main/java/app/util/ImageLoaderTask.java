package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the image at the given URL into the ImageView. On failure the view is left as it is.
 */
public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;

    public ImageLoaderTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // With timeouts, so a slow server does not hold up the other tasks on the serial executor.
        try (InputStream in = HttpConnections.openConnection(new URL(urls[0]), 10000, 15000, "Mozilla/5.0").getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
