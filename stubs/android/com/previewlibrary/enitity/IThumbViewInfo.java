// Stand-in for the image preview library: one image to preview (its address and where its thumbnail sits on screen).
package com.previewlibrary.enitity;

import android.graphics.Rect;
import android.os.Parcelable;

public interface IThumbViewInfo extends Parcelable {

    String getUrl();

    /** The thumbnail's rectangle on screen, the start of the opening animation; may be null or empty. */
    Rect getBounds();
}
