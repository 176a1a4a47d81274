// Stand-in for Yandex MapKit, which no registry serves: no tiles, no geocoder; see MapKitFactory.
package com.yandex.mapkit.map;

public enum CameraUpdateReason { GESTURES, APPLICATION }
