// Stand-in for Yandex MapKit, which no registry serves: no tiles; the geocoder searches Geodata; see MapKitFactory.
package com.yandex.mapkit.search;

import com.yandex.mapkit.GeoObject;
import com.yandex.mapkit.GeoObjectCollection;

import java.util.List;

public final class Response {
    private final GeoObjectCollection collection = new GeoObjectCollection();

    Response(List<GeoObject> found) {
        for (GeoObject o : found) collection.getChildren().add(new GeoObjectCollection.Item(o));
    }

    public GeoObjectCollection getCollection() {
        return collection;
    }
}
