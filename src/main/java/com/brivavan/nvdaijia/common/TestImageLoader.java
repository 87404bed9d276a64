// App class: the image loader the image preview uses (ZoomMediaLoader.init), loading with Glide.
package com.brivavan.nvdaijia.common;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MediaLoadCallback;

/**
 * Implements the preview library's IZoomMediaLoader by handing each path to Glide and forwarding
 * the result to the library's callback.
 */
public class TestImageLoader implements IZoomMediaLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, final MediaLoadCallback callback) {
        // Glide.with(activity) ties the request to that activity's lifecycle, so it is paused or
        // cleared with it.
        Glide.with(activity)
                .load(path)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Failure is reported with no drawable; the Glide exception is not passed
                        // on.
                        callback.onLoadFailed(null);
                        // Returning false in both callbacks lets Glide go on as usual, putting the
                        // image or error placeholder into the ImageView.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        callback.onResourceReady();
                        return false;
                    }
                })
                .into(imageView);
    }
}
