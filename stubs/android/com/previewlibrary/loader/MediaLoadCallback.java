// Stand-in for the image preview library: how an image loader reports one load to the preview screen.
package com.previewlibrary.loader;

import android.graphics.drawable.Drawable;

public interface MediaLoadCallback {

    void onResourceReady();

    void onLoadFailed(Drawable errorDrawable);
}
