// Stand-in for Play services' exception (served only as an AAR).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
