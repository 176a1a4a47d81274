// Stand-in for Yandex MapKit, which no registry serves: no tiles, no geocoder; see MapKitFactory.
package com.yandex.mapkit.search;

public enum SearchManagerType { ONLINE, OFFLINE, COMBINED }
