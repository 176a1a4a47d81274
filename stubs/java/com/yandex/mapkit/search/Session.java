// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.search;

import com.yandex.runtime.Error;

/** A search under way; a cancelled one does not answer. */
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
