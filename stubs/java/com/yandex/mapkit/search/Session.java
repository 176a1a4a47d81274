// Stand-in for Yandex MapKit, which no registry serves: no tiles, no geocoder; see MapKitFactory.
package com.yandex.mapkit.search;

import com.yandex.runtime.Error;

/** A search under way; the stand-in answers at once, so cancel only stops a later answer. */
public final class Session {
    public interface SearchListener {
        void onSearchResponse(Response response);

        void onSearchError(Error error);
    }

    public boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
