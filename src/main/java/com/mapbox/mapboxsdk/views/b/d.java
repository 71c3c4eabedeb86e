/*
 * Declares an interface with no members, so implementing it adds only the type.
 */
package com.mapbox.mapboxsdk.views.b;

public interface d {

}
