// Stand-in for the Tencent map SDK: a marker icon (here only the default pin exists).
package com.tencent.tencentmap.mapsdk.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
