// Stand-in for Yandex MapKit, which no registry serves: no tiles, no geocoder; see MapKitFactory.
package com.yandex.mapkit.search;

import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.runtime.Error;

import java.util.Collections;
import java.util.List;

public final class SuggestSession {
    public interface SuggestListener {
        void onResponse(List<SuggestItem> items);

        void onError(Error error);
    }

    /** With no geodata there is nothing to suggest: the listener gets an empty list. */
    public void suggest(String text, BoundingBox window, SuggestOptions options, SuggestListener listener) {
        listener.onResponse(Collections.emptyList());
    }
}
