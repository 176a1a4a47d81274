// Stand-in for Yandex MapKit, which no registry serves. The map renders nothing; camera moves are kept and reported
// to the map's listeners; searches and suggestions search the small geodata file named by the system property
// stand_in.geodata (stubs/yandex/geodata.json, read by search.Geodata).
package com.yandex.mapkit;

public final class MapKitFactory {
    private static final MapKit instance = new MapKit();
    public static String api_key;

    private MapKitFactory() {
    }

    public static void setApiKey(String key) {
        api_key = key;
    }

    public static MapKit getInstance() {
        return instance;
    }
}
