// Stand-in for the image preview library: the image loader the app plugs in (ZoomMediaLoader.init).
package com.previewlibrary.loader;

import android.app.Activity;
import android.widget.ImageView;

public interface IZoomMediaLoader {

    /** Loads path into imageView and reports the outcome to callback (on the main thread). */
    void displayImage(Activity activity, String path, ImageView imageView, MediaLoadCallback callback);
}
