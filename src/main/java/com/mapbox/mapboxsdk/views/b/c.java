package com.mapbox.mapboxsdk.views.b;

import a.a.a.a.j;

public interface c {

    /**
     * Implementations return one object through this single method.
     */
    j a();
}
