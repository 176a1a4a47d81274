/*
 * Holds the chosen country and city as LiveData backed by NLPrefs, and offers Rx Singles that find
 * a city by IP, by the last GPS fix plus reverse geocoding, or by name through NLApi. Choosing a
 * city goes through set_city, which writes NLPrefs and then has update_ld read them back into the
 * LiveData. A stored city without a region is refetched and, if the reply has one, saved again
 * through set_city. Registration choices are fetched on the IO scheduler into reg_geo_choices,
 * with the subscription kept in disposables until onCleared.
 */
package com.galrotia.nlstore.module.cities;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CityVM extends ViewModel {
    public final MutableLiveData<Country> country_ld = new MutableLiveData<>();
    public final MutableLiveData<City> city_ld = new MutableLiveData<>();
    private final Geocoder geocoder;
    private final NLApi api;
    private final NLApp app;
    private static final String LOG_TAG = "CITY_VM";
    private boolean is_new_city = false;
    /**
     * fetch_reg_geo_choices adds its subscription here so that onCleared can cancel it.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
    public final MutableLiveData<RegistrationGeoChoices> reg_geo_choices = new MutableLiveData<>();

    public CityVM(NLApp app) {
        this.app = app;
        this.api = app.getNlApi();
        geocoder = new Geocoder(app, new Locale("ru", "RU"));
        // Fills country_ld and city_ld from NLPrefs at once, so observers see a value before any
        // set_city call.
        update_ld(false);
    }

    /**
     * The blocking execute() runs on the IO scheduler and the result arrives on the main thread; a
     * null body or null data ends in an error.
     */
    public Single<City> get_city_by_ip() {
        return Single.just(true).subscribeOn(Schedulers.io())
                .map(b -> api.searchCityByIp().execute().body())
                .map(r -> r.data)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Nothing runs until subscription: last known location, then one reverse-geocoded address,
     * then a server search by locality and country code, emitting the first match.
     */
    public Single<City> get_city_by_gps() {
        return Single.create( (SingleEmitter<City> emitter) -> {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(app);
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    try {
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses == null || addresses.size() < 1) {
                            emitter.onError(new CityGPSException("GPS List<Address> is empty!"));
                            return;
                        }
                        Address address = addresses.get(0);
                        String countryCode = address.getCountryCode();
                        // Only codes of the Country enum pass, ignoring case, so "kz" passes and
                        // "US" fails.
                        if (!Country.isValidCode(countryCode)) {
                            // This throw and the locality check below land in the outer catch, so
                            // the subscriber gets a wrapping CityGPSException with this one as
                            // cause.
                            throw new CityGPSException("Bad country code = " + countryCode);
                        }
                        String city_name = address.getLocality();
                        // The locality must keep at least three characters after trimming; null or
                        // a two-letter name is rejected.
                        if (city_name == null || city_name.trim().length() < 3) {
                            throw new CityGPSException("Bad city_id name = " + city_name);
                        }
                        api.searchCity(city_name, countryCode).enqueue(new Callback<CityListResponse>() {
                            @Override
                            public void onResponse(@NonNull Call<CityListResponse> call, @NonNull Response<CityListResponse> response) {
                                CityListResponse body_resp = response.body();
                                // Only the first hit is used; a null body or empty array is an
                                // error, not a fallback city.
                                if (body_resp != null && body_resp.data != null && body_resp.data.length >= 1) {
                                    emitter.onSuccess(body_resp.data[0]);
                                } else { emitter.onError(new CityGPSException("Response by GPS Address is empty!")); }
                            }

                            @Override
                            public void onFailure(@NonNull Call<CityListResponse> call, @NonNull Throwable t) {
                                emitter.onError(t);
                            }
                        });
                    } catch (Exception ex) { emitter.onError(new CityGPSException("GPS List<Address> exception", ex)); }
                } else { emitter.onError(new CityGPSException("Last location is empty!")); }
            }).addOnFailureListener(emitter::onError);
        });
    }

    /**
     * Uses setValue, so it must run on the main thread.
     */
    private void update_ld(boolean is_new) {
        Country country = NLPrefs.readCountry(app);
        if (country == null) { country = Country.DEFAULT_COUNTRY; }
        // Country is an enum, so this identity check skips setValue, and a repeat notification,
        // when the country has not changed.
        if (country_ld.getValue() != country) { country_ld.setValue(country); }
        City city = NLPrefs.readCity(app);
        // Unlike country, city is set on every call, so observers fire even when the same city is
        // chosen again.
        city_ld.setValue(city != null ? city : City.DEFAULT);
        // A stored city with a negative region_id and a positive id is refetched by id. The reply
        // is saved only when its region_id is positive, so it no longer meets this condition.
        // Failures are ignored and the stored city stays shown.
        if(city != null && city.region_id < 0 && city.id > 0){
            api.fetchCityById(city.id).enqueue(new Callback<CityResponse>() {
                @Override
                public void onResponse(Call<CityResponse> call, Response<CityResponse> response) {
                    CityResponse cityResponse = response.body();
                    if(cityResponse != null && cityResponse.data != null && cityResponse.data.region_id > 0){
                        // Passes false, so once this reply arrives is_new_city reads false even if
                        // the set_city that led here passed true.
                        set_city(cityResponse.data, false);
                    }
                }
                @Override
                public void onFailure(Call<CityResponse> call, Throwable t) { }
            });
        }
        is_new_city = is_new;
    }

    /**
     * Prefs must be written first, because update_ld reads the city back from NLPrefs rather than
     * from the argument.
     */
    public void set_city(City city, boolean is_new) {
        NLPrefs.writeCity(app, city);
        update_ld(is_new);
    }

    public City current_city() {
        City city = city_ld.getValue();
        return city != null ? city : City.DEFAULT;
    }

    public Country current_country() {
        Country country = country_ld.getValue();
        return country != null ? country : Country.DEFAULT_COUNTRY;
    }

    public boolean need_update() {
        return NLPrefs.needUpdateCity(app);
    }

    public void prolong_city() {
        NLPrefs.prolongCity(app);
    }

    /**
     * No scheduler is applied, so the blocking lookup runs on the subscribing thread; an empty
     * result fails before Play services are even checked.
     */
    public Single<Address> geocode_address(String addr_name) {
        return Single.create(emitter -> {
            List<Address> addresses_list = geocoder.getFromLocationName(addr_name, 1);
            if (addresses_list != null && !addresses_list.isEmpty()) {
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
                if (status == ConnectionResult.SUCCESS) {
                    Address address = addresses_list.get(0);
                    emitter.onSuccess(address);
                } else { emitter.onError(new Exception("Недоступны гугл плей сервисы")); }
            } else { emitter.onError(new Exception("Место на карте не найдено")); }
        });
    }

    /**
     * Searches for a city literally named "Russia" under the RU-FROM-KZ code and emits the first
     * hit; a null or empty reply is an error.
     */
    public final Single<City> call_RU_from_KZ_city() {
        return Single.create( (SingleEmitter<City> emitter) ->
                    api.searchCity("Russia", Country.RU_FROM_KZ.country_code).enqueue(new Callback<CityListResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<CityListResponse> call, @NonNull Response<CityListResponse> response) {
                            CityListResponse resp_body = response.body();
                            if (resp_body != null && resp_body.data != null && resp_body.data.length >= 1) {
                                emitter.onSuccess(resp_body.data[0]);
                            } else { emitter.onError(new Throwable("Ошибка (не найден населённый пункт Russia для RU_FROM_KZ")); }
                        }
                        @Override
                        public void onFailure(@NonNull Call<CityListResponse> call, @NonNull Throwable t) {
                            emitter.onError(t);
                        }
                    })
                );
    }

    /**
     * Success posts to reg_geo_choices; any failure, a null body included, is only logged and
     * leaves the previous value in place.
     */
    public void fetch_reg_geo_choices() {
        Single.just(true).subscribeOn(Schedulers.io())
                .map(b -> api.getRegistrationGeoChoices().execute().body())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<RegistrationGeoChoices>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(RegistrationGeoChoices registrationGeoChoices) {
                        reg_geo_choices.postValue(registrationGeoChoices);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "reg_geo_choices error: " + e.getMessage());
                    }
                });
    }

    @Override
    protected void onCleared() {
        // Cancels only what sits in disposables; enqueued Retrofit calls are not held there.
        disposables.dispose();
        super.onCleared();
    }

    public boolean is_new_city() { return is_new_city; }

    public static class CityGPSException extends Exception {
        CityGPSException(String msg) { super(msg); }
        CityGPSException(String msg, Throwable ex) { super(msg, ex); }
    }

}
