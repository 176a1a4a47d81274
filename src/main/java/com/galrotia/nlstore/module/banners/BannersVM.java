/*
 * Keeps two banner sets. The main list mirrors the local banners table, which is refreshed from
 * the server on creation and on each fetch(). The ng banners are fetched on demand with the user's
 * token and current city and kept only in memory. A successful fetch reaches observers of banners
 * through the table subscription, not directly. The class also offers lookup of ng banners by
 * place alias and a one-shot order-flags request.
 */
package com.galrotia.nlstore.module.banners;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BannersVM extends ViewModel {

    private final static String LOG_TAG = "BANNERS_VM";

    private final static String ALIAS_app_homepage_mainlomanager = "app-homepage-mainlomanager";

    private final static String ALIAS_order_succsess_marathon = "order_succsess_marathon";

    private final CompositeDisposable disposables = new CompositeDisposable();

    private final NLApp app;
    private final NLApi api;
    private final UserVM userVM;
    private final CityVM cityVM;

    /**
     * Both are written with postValue, so they may be updated from background threads.
     */
    public final MutableLiveData<List<Banner>> banners = new MutableLiveData<>();
    public final MutableLiveData<List<NgBanner>> ng_banners = new MutableLiveData<>();

    private final BannerDAO bannerDAO;

    public BannersVM(NLApp app) {
        this.app = app;

        // network
        api = app.getNlApi();
        userVM = app.getUserVM();
        cityVM = app.getCityVM();

        // db
        bannerDAO = app.getNlDb().bannerDAO();

        // подпиской көрсөтулөрдү бирден алабыз
        disposables.add(bannerDAO.getAll().subscribe(banners::postValue));

        // бэктан жаңы банерлерди алабыз
        fetch();
    }

    public void fetch() {
        banners_executor.start(api.getBanners(), false);
    }

    public void fetch_ng_banners() {
        ng_banner_executor.start(api.get_ng_banners(userVM.ng_token_header(), cityVM.current_city().id), true);
    }

    /**
     * Linear search that returns the first banner whose place alias equals alias. It returns null
     * when the list is absent (while loading or after a failure) or when nothing matches; alias
     * must be non-null.
     */
    public NgBanner get_by_alias(String alias) {
        List<NgBanner> value = ng_banners.getValue();
        if (value == null) return null;
        for (NgBanner b : value) {
            if (b.place != null) {
                if (alias.equals(b.place.alias)) {
                    return b;
                }
            }
        }
        return null;
    }

    public NgBanner alias_app_homepage_mainlomanager() {
        return get_by_alias(ALIAS_app_homepage_mainlomanager);
    }

    public NgBanner alias_order_succsess_marathon() {
        return get_by_alias(ALIAS_order_succsess_marathon);
    }

    /**
     * The blocking request runs on the io scheduler and the result arrives on the main thread. A
     * thrown exception or a null body (map rejects null) ends the Single with an error.
     */
    public Single<NgOrderFlagsResponse> get_ng_order_flags(String order_id) {
        return Single.just(true)
                .subscribeOn(Schedulers.io())
                .map(b -> api.get_ng_order_flags(userVM.ng_token_header(), order_id).execute().body())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The response is written to the database on an io thread; a null body, as Retrofit gives for
     * an unsuccessful response, is stored as an empty list. A network failure leaves the cached
     * banners untouched.
     */
    private final CallExecutor<List<Banner>> banners_executor = new CallExecutor<List<Banner>>() {
        @Override protected void onStart() {}
        @Override protected void onResponse(Call<List<Banner>> call, Response<List<Banner>> response) {
            List<Banner> banners = response.body();

            // храним БД
            Observable.just(banners == null ? new ArrayList<Banner>() : banners)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<List<Banner>>() {
                        @Override public void onSubscribe(Disposable d) {
                            // Tracked so onCleared can cancel a pending write.
                            disposables.add(d);
                        }
                        @Override public void onNext(List<Banner> banners) {
                            // RoomDatabase
                            bannerDAO.deleteAll();
                            bannerDAO.insertAll(banners);
                        }
                        @Override public void onError(Throwable e) {
                            Log.e(LOG_TAG, "Database error: " + e.getMessage());
                        }
                        @Override public void onComplete() {}
                    });
        }
        @Override protected void onFailure(Call<List<Banner>> call, Throwable t) {
            Log.e(LOG_TAG, "Network Error: " + t.getMessage());
        }
    };

    /**
     * Null is posted on start and on failure, so observers and get_by_alias treat null as "not
     * available".
     */
    private final CallExecutor<List<NgBanner>> ng_banner_executor = new CallExecutor<List<NgBanner>>() {
        @Override protected void onStart() {
            ng_banners.postValue(null);
        }
        @Override protected void onResponse(Call<List<NgBanner>> call, Response<List<NgBanner>> response) {
            ng_banners.postValue(response.body());
        }
        @Override protected void onFailure(Call<List<NgBanner>> call, Throwable t) {
            ng_banners.postValue(null);
        }
    };

    /**
     * Disposes the table subscription and any pending database writes.
     */
    @Override protected void onCleared() {
        super.onCleared();
        disposables.dispose();
    }

}
