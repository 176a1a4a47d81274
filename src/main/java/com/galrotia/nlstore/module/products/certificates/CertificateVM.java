/*
 * Caches certificate lists per category id in memory and announces results on a PublishSubject.
 * fetch answers from the cache when a list is present, and otherwise starts an API call through a
 * CallExecutor tagged with the category id. The executor's callbacks store the result and emit the
 * id, or emit the negated id on failure. Subscribers then read the list through certificate_list.
 */
package com.galrotia.nlstore.module.products.certificates;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.CallExecutor;

import io.reactivex.subjects.PublishSubject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CertificateVM extends ViewModel {
    private static final String LOG_TAG = "CERTIFICATE_VM";

    private final NLApp app;

    /**
     * Keyed by category id. A stored value is null when the response body was null, and that makes
     * the next fetch request the list again.
     */
    private final HashMap<Integer, List<Certificate>> cache;

    /**
     * A positive id means that category's list is now cached, and a negative id means the request
     * failed; for example, a failure for category 7 emits -7.
     */
    public final PublishSubject<Integer> certificate_observable = PublishSubject.create();

    private final CallExecutor<List<Certificate>> executor = new CallExecutor<List<Certificate>>() {
        @Override protected void onResponse(Call<List<Certificate>> call, Response<List<Certificate>> response) {
            List<Certificate> certificates = response.body();
            // The callbacks expect the tag to be the Integer category id that fetch passes to
            // start; with any other tag nothing is cached or emitted, so subscribers get no signal
            // for that call.
            Serializable tag = getTag();

            if (tag instanceof Integer) {
                int category_id = (Integer) tag;

                cache.put(category_id, certificates);

                certificate_observable.onNext(category_id);

            } else {
                Log.e(LOG_TAG, "это к какой категории сертефикаты пришли??? (1)");
            }
        }

        @Override protected void onStart() {

        }

        @Override protected void onFailure(Call<List<Certificate>> call, Throwable t) {
            Serializable tag = getTag();

            if (tag instanceof Integer) {
                int category_id = (Integer) tag;
                certificate_observable.onNext(-category_id);

            } else {
                Log.e(LOG_TAG, "это к какой категории сертефикаты пришли??? (2)");
            }
        }
    };

    public CertificateVM(NLApp app) {
        super();

        this.app = app;
        this.cache = new HashMap<>();
    }

    @Nullable public List<Certificate> certificate_list(int category_id) {
        return cache.get(category_id);
    }

    /**
     * Unlike certificate_list, this returns false for an empty cached list as well as for a
     * missing one.
     */
    public boolean has_certificate_list(int category_id) {
        List<Certificate> list = cache.get(category_id);

        return list != null && !list.isEmpty();
    }

    public void fetch(int category_id) {
        // Any non-null cached list, even an empty one, is served without a network call and emits
        // the same positive id as a fresh load.
        if (certificate_list(category_id) != null) {
            certificate_observable.onNext(category_id);

        } else {
            executor.start(app.getNlApi()
                    .getCertificates(category_id), category_id, true);
        }
    }
}
