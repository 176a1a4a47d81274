// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.map;

public enum CameraUpdateReason { GESTURES, APPLICATION }
