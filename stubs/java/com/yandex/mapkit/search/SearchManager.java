// Stand-in for Yandex MapKit, which no registry serves: no tiles; the geocoder searches the small geodata of
// Geodata (stubs/yandex/geodata.json); see MapKitFactory.
package com.yandex.mapkit.search;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.GeoObject;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;

import java.util.List;

/** Searches the geodata; the answer comes later on the main thread, as MapKit's does, unless cancelled. */
public final class SearchManager {
    private final Handler main = new Handler(Looper.getMainLooper());

    public SuggestSession createSuggestSession() {
        return new SuggestSession();
    }

    /** Toponyms named by the text (the geometry is not used to narrow it). */
    public Session submit(String text, Geometry geometry, SearchOptions options, Session.SearchListener listener) {
        // The options' search types are ignored here; MapKit limits results to those types.
        return answer(Geodata.get().search(text), listener);
    }

    /** What lies at the point at that zoom: the nearest house, or the locality at a lower zoom. */
    public Session submit(Point point, Integer zoom, SearchOptions options, Session.SearchListener listener) {
        return answer(Geodata.get().at(point, zoom), listener);
    }

    private Session answer(List<GeoObject> found, Session.SearchListener listener) {
        Session session = new Session();
        main.post(() -> {
            if (!session.cancelled) listener.onSearchResponse(new Response(found));
        });
        return session;
    }
}
