// Stand-in for Yandex MapKit, which no registry serves: no tiles, no geocoder; see MapKitFactory.
package com.yandex.mapkit.search;

import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;

/** With no geodata every search finds nothing: the listener gets a response with no objects. */
public final class SearchManager {
    public SuggestSession createSuggestSession() {
        return new SuggestSession();
    }

    public Session submit(String text, Geometry geometry, SearchOptions options, Session.SearchListener listener) {
        Session session = new Session();
        listener.onSearchResponse(new Response());
        return session;
    }

    public Session submit(Point point, Integer zoom, SearchOptions options, Session.SearchListener listener) {
        Session session = new Session();
        listener.onSearchResponse(new Response());
        return session;
    }
}
