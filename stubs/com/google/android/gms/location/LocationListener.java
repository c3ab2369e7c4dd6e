// Stand-in for Play services' location listener (served only as an AAR).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
