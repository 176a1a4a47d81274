// Stand-in for Yandex MapKit, which no registry serves: no tiles; suggestions come from the small geodata of
// Geodata (stubs/yandex/geodata.json); see MapKitFactory.
package com.yandex.mapkit.search;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.runtime.Error;

import java.util.List;

public final class SuggestSession {
    public interface SuggestListener {
        void onResponse(List<SuggestItem> items);

        void onError(Error error);
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    /** Streets and houses whose words begin with the text's words; the answer comes later on the main thread. */
    public void suggest(String text, BoundingBox window, SuggestOptions options, SuggestListener listener) {
        // Ignores window and options, which MapKit's suggest uses.
        List<SuggestItem> items = Geodata.get().suggest(text);
        main.post(() -> listener.onResponse(items));
    }
}
