// App class: one image handed to the image preview (its address and its thumbnail's rectangle on screen).
package com.brivavan.nvdaijia.bean;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.previewlibrary.enitity.IThumbViewInfo;

public class UserViewInfo implements IThumbViewInfo, Parcelable {
    private String url;
    private Rect mBounds;

    public UserViewInfo(String url) {
        this.url = url;
    }

    /**
     * Reads fields in the same order writeToParcel writes them (url, then bounds); the two must
     * change together.
     */
    protected UserViewInfo(Parcel in) {
        url = in.readString();
        // Bounds may come back null when they were never set, because writeParcelable writes a
        // null marker for null.
        mBounds = in.readParcelable(Rect.class.getClassLoader());
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Rect getBounds() {
        return mBounds;
    }

    /**
     * A view built with only a url has null bounds until this is called with the thumbnail's
     * on-screen rectangle.
     */
    public void setBounds(Rect bounds) {
        mBounds = bounds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeParcelable(mBounds, flags);
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR field to rebuild instances
     * from a Parcel.
     */
    public static final Creator<UserViewInfo> CREATOR = new Creator<UserViewInfo>() {
        @Override
        public UserViewInfo createFromParcel(Parcel source) {
            return new UserViewInfo(source);
        }

        @Override
        public UserViewInfo[] newArray(int size) {
            return new UserViewInfo[size];
        }
    };
}
