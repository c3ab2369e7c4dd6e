// Stand-in for Play services' ConnectionResult (served only as an AAR): the status codes used.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
