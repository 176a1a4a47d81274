// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.map;

public interface CameraListener {
    void onCameraPositionChanged(Map map, CameraPosition camera_position, CameraUpdateReason reason, boolean finished);
}
