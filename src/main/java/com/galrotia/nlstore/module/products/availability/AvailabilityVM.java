/*
 * Keeps a local copy of product availability for the current city and exposes it as LiveData from
 * the DAO. City changes and profile update or failure events are merged into one stream and
 * debounced. Each event that survives empties the table and refetches from the API for whatever
 * city is current at that moment. The DAO's LiveData then pushes the new rows to observers. The
 * subscription is kept in a CompositeDisposable and dropped when the ViewModel is cleared.
 */
package com.galrotia.nlstore.module.products.availability;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public class AvailabilityVM extends ViewModel {
    private static final String LOG_TAG = "AVAILABILITY_VM";

    private final NLApp app;
    private final NLApi api;
    public final LiveData<ProductAvailable[]> availabilityLD;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final AvailabilityDAO availabilityDAO;
    private final CityVM cityVM;
    private final UserVM userVM;

    public AvailabilityVM(NLApp app) {
        super();

        this.app = app;
        this.api = app.getNlApi();
        this.availabilityDAO = app.getNlDb().availabilityDAO();
        this.userVM = app.getUserVM();
        this.cityVM = app.getCityVM();

        // Bridges the city LiveData into Rx, observing with app as the lifecycle owner; null
        // cities are dropped, and each city becomes a bare true trigger because the city is read
        // again later.
        Observable<Boolean> city_change = Observable.create((ObservableEmitter<City> emitter) -> {
            cityVM.city_ld.observe(app, city -> {
                if (city != null)
                    emitter.onNext(city);
            });
        }).map(event -> true);

        // Only profile updated and profile failed events pass; every other event maps to false and
        // is filtered out.
        Observable<Boolean> user_change = userVM.getObservable()
                .map(event -> (
                        event == UserVM.Event.PROFILE_UPDATED
                            || event == UserVM.Event.PROFILE_FAILED
                )).filter(should -> should);

        Observable.create(emitter -> {
            // emits nothing itself; updates come from the merged sources
        }).subscribeOn(Schedulers.io())
                .mergeWith(city_change)
                .mergeWith(user_change)
                .debounce(500, TimeUnit.MILLISECONDS)
                .map(event -> {
                    // Debounce collapses bursts: a city change followed 300 ms later by a profile
                    // update gives one refresh, 500 ms after the last event. The table is emptied
                    // before the request, so a missing city, a failed call or a null body all
                    // leave it empty and emit false.
                    availabilityDAO.clear();
                    City city = cityVM.current_city();
                    if (city == null) return false;

                    try {
                        // This map runs on the scheduler that debounce emits on, off the main
                        // thread, so the blocking execute() and the DAO writes stay off the UI
                        // thread.
                        Response<AvailabilityResponse> response = api.getProductAvailability(city.id).execute();
                        AvailabilityResponse payload = response.body();
                        if (payload != null) {
                            availabilityDAO.insert(payload.products);
                        }
                        return payload != null;

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "request error: " + e.getMessage());
                        e.printStackTrace();
                    }

                    return false;
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    // The disposable is kept so onCleared can cancel the whole chain.
                    @Override public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override public void onNext(Boolean updated) {
                        Log.d(LOG_TAG, updated ? "updated!" : "not updated (cleared)");
                    }

                    @Override public void onError(Throwable e) {
                        Log.e(LOG_TAG, "error: " + e.getMessage());
                        e.printStackTrace();
                    }

                    @Override public void onComplete() {
                        Log.e(LOG_TAG, "complete!");
                    }
                });

        availabilityLD = availabilityDAO.get();
    }

    /**
     * Reads only the value the LiveData has already delivered, so it returns null before the first
     * query result; otherwise it returns the first entry with a matching id.
     */
    @Nullable public ProductAvailable getAvailability(int product_id) {
        ProductAvailable[] list = availabilityLD.getValue();
        if (list == null) return null;

        for (ProductAvailable availability : list) {
            if (availability.id == product_id)
                return availability;
        }

        return null;
    }

    @Override protected void onCleared() {
        // Disposing here stops any refresh from running after the ViewModel is gone.
        disposables.clear();
        super.onCleared();
    }
}
