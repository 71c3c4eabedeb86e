// Stand-in for Google Play services' ConnectionResult: only a type for onConnectionFailed,
// which the stand-in GoogleApiClient never calls.
package com.google.android.gms.common;

public class ConnectionResult {
}
