/*
 * Declares a single no-argument method that yields a CacheableBitmapDrawable.
 */
package com.mapbox.mapboxsdk.views.b;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public interface c {

    CacheableBitmapDrawable a();
}
