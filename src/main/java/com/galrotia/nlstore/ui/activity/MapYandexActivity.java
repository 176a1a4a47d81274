/*
 * Lets the user pick a delivery address inside one city on a Yandex MapKit map and publishes the
 * chosen point to the shared DeliveryVM2. onCreate geocodes the city label to centre the camera
 * and to store the city's bounding box, which later limits address suggestions. Typed text goes
 * through a debounced PublishSubject into a suggest session; tapping a suggestion geocodes it and
 * moves the camera. Every finished camera move is reverse-geocoded, and the first matching house
 * in the city becomes `result`, which setResult mirrors into the search field and the save button.
 * All search and suggest requests share one `search_session` slot, and a new request cancels the
 * previous one.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.GeoObject;
import com.yandex.mapkit.GeoObjectCollection;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.search.Address;
import com.yandex.mapkit.search.Response;
import com.yandex.mapkit.search.SearchFactory;
import com.yandex.mapkit.search.SearchManager;
import com.yandex.mapkit.search.SearchManagerType;
import com.yandex.mapkit.search.SearchOptions;
import com.yandex.mapkit.search.SearchType;
import com.yandex.mapkit.search.Session;
import com.yandex.mapkit.search.SuggestItem;
import com.yandex.mapkit.search.SuggestOptions;
import com.yandex.mapkit.search.SuggestSession;
import com.yandex.mapkit.search.SuggestType;
import com.yandex.mapkit.search.ToponymObjectMetadata;
import com.yandex.runtime.Error;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MapYandexActivity extends AppCompatActivity implements TextWatcher, CameraListener, InputListener {
    private static final String CITY_TAG = "CITY";
    private static final String LOG_TAG = "MAP_YANDEX_A";

    /**
     * Serializable address picked on the map; toString gives the text written back into the search
     * field, for example street "Lenina" and house "7" give "Lenina, 7". `flat` is the only
     * mutable field and the constructor does not set it.
     */
    public static class YandexPoint implements Serializable {
        public final double lat;
        public final double lng;
        public final String street;
        public final String house;
        public String flat;

        public YandexPoint(double lat, double lng, String street, String house) {
            this.lat = lat;
            this.lng = lng;
            this.street = street;
            this.house = house;
        }

        @Override
        @NonNull
        public String toString() {
            return street + ", " + house;
        }
    }

    /**
     * Receives every search term, from typing and from the keyboard's search action; the
     * subscription made in onStart debounces it.
     */
    private final PublishSubject<String> term_subject = PublishSubject.create();
    private Disposable term_disposable;
    private City city;
    /**
     * Used when the launching intent carries no readable City.
     */
    private final City default_city = new City(1878, "Россия, Москва", "Москва", "Москва и Московская область", 40, "Россия", 1, true);
    /**
     * Camera target used when the city geocode finds nothing or fails.
     */
    private final Point default_point = new Point(55.751574, 37.573856);

    private final int city_zoom = 12;
    private final int house_zoom = 16;
    private final float default_anim_duration = 0.25f;

    private EditText search_field;
    private MapView map_view;
    private ScrollView suggest_scroll_view;
    private ViewGroup suggest_group_view;
    private Toast error_toast;
    private View search_icon;
    private View save_button;
    private View back_button;

    private SearchManager search_manager;
    private Session search_session;
    private final SearchOptions search_options = new SearchOptions().setSearchTypes(SearchType.GEO.value);
    private final SuggestOptions suggest_options = new SuggestOptions().setSuggestTypes(SuggestType.GEO.value);
    private SuggestSession suggest_session;
    /**
     * Bounding box of the city from the first geocode, passed to every suggest request; null until
     * that response arrives.
     */
    private BoundingBox box;
    private DeliveryVM2 deliveryVM2;
    /**
     * Address currently under the camera centre, or null; the save button is shown only while it
     * is set.
     */
    private YandexPoint result;
    private final View.OnClickListener suggest_click_listener;

    /**
     * A single listener instance, built once here, is shared by all suggestion rows and reads the
     * SuggestItem back from the view tag.
     */
    public MapYandexActivity() {
        suggest_click_listener = this::onItemClick;
    }

    /**
     * The City travels as a Serializable extra under CITY_TAG, which onCreate reads back.
     */
    public static void start(Context context, City city) {
        context.startActivity(new Intent(context, MapYandexActivity.class).putExtra(CITY_TAG, city));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_yandex_address);
        try {
            // Any failure to read or cast the extra is swallowed, so the default city applies
            // below.
            city = (City) getIntent().getSerializableExtra(CITY_TAG);
        } catch (Exception ignored) {
        }
        if (city == null) city = default_city;
        deliveryVM2 = ((NLApp) getApplication()).getDeliveryVM2();
        back_button = findViewById(R.id.back_button);
        back_button.setOnClickListener(v -> finish());
        search_icon = findViewById(R.id.search_icon);
        search_field = findViewById(R.id.search_field);
        map_view = findViewById(R.id.map_view);
        suggest_scroll_view = findViewById(R.id.suggest_scroll_view);
        suggest_group_view = findViewById(R.id.suggest_group_view);
        save_button = findViewById(R.id.save_button);
        // This activity is both camera and input listener: camera stops trigger reverse geocoding,
        // and taps zoom in.
        map_view.getMap().addCameraListener(this);
        map_view.getMap().addInputListener(this);
        map_view.getMap().setTiltGesturesEnabled(false);
        search_field.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                term_subject.onNext(v.getText().toString());
                return true;
            } else {
                return false;
            }
        });
        // Order of watchers: this activity clears the result and queues the term; the anonymous
        // one only toggles the search icon.
        search_field.addTextChangedListener(this);
        search_field.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search_icon.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
            }
        });
        search_manager = SearchFactory.getInstance().createSearchManager(SearchManagerType.COMBINED);
        suggest_session = search_manager.createSuggestSession();
        if (search_session != null) search_session.cancel();
        // Geocodes the city label to find where to open the map. The first non-null result gives
        // the camera point and the box for suggestions; with no result the camera goes to
        // default_point. An animation duration of 0 makes the move immediate.
        search_session = search_manager.submit(city.label, Geometry.fromPoint(new Point()),
                search_options,
                new Session.SearchListener() {
                    @Override
                    public void onSearchResponse(@NonNull Response response) {
                        Point point = default_point;
                        for (GeoObjectCollection.Item item : response.getCollection().getChildren()) {
                            GeoObject geo_object = item.getObj();
                            if (geo_object == null) continue;
                            ToponymObjectMetadata metadata = geo_object.getMetadataContainer().getItem(ToponymObjectMetadata.class);
                            point = metadata.getBalloonPoint();
                            box = geo_object.getBoundingBox();
                            Log.d(LOG_TAG, "city box = " + box);
                            break;
                        }
                        map_view.getMap().move(new CameraPosition(point, city_zoom, 0, 0),
                                new Animation(Animation.Type.SMOOTH, 0), null);
                    }

                    @Override
                    public void onSearchError(@NonNull Error error) {
                        map_view.getMap().move(new CameraPosition(default_point, city_zoom, 0, 0),
                                new Animation(Animation.Type.SMOOTH, 0), null);
                        error_toast.show();
                    }
                });
        // Shared by every search and suggest error path.
        error_toast = Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG);
        // Without a resolved address the click does nothing; otherwise the address goes to the
        // view model and the screen closes.
        save_button.setOnClickListener(v -> {
            if (result != null) {
                deliveryVM2.map_yandex_subject.onNext(result);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // MapKit needs both the factory and the view started here and stopped in onStop.
        MapKitFactory.getInstance().onStart();
        map_view.onStart();
        if (term_disposable != null) term_disposable.dispose();
        // Rebuilt on each start and disposed in onStop, so suggestions only run while the activity
        // is visible. With a 1500 ms debounce, typing "Len" then "Lenin" within that time sends
        // only "Lenin".
        term_disposable = term_subject.debounce(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(term -> {
                    // A new term cancels any pending geocode or reverse-geocode request.
                    if (search_session != null) search_session.cancel();
                    // Terms shorter than three characters after trimming, including empty text,
                    // produce no suggest request and leave the current list unchanged.
                    if (term.trim().length() < 3) return;
                    // An empty box is used when the city geocode has not answered or found
                    // nothing.
                    if (box == null) box = new BoundingBox();
                    // The city name is prefixed so suggestions stay within the chosen city.
                    suggest_session.suggest(city.city + " " +
                                    term,
                            box, suggest_options, new SuggestSession.SuggestListener() {
                                @Override
                                public void onResponse(@NonNull List<SuggestItem> list) {
                                    // Each response replaces the whole list; each row carries its
                                    // SuggestItem as the tag for onItemClick.
                                    suggest_group_view.removeAllViews();
                                    for (SuggestItem item : list) {
                                        TextView view = (TextView) getLayoutInflater().inflate(R.layout.item_yandex_map_suggest, suggest_group_view, false);
                                        view.setText(item.getTitle().getText());
                                        view.setTag(item);
                                        view.setOnClickListener(suggest_click_listener);
                                        suggest_group_view.addView(view);
                                    }
                                    // The list is hidden when the response is empty.
                                    suggest_scroll_view.setVisibility(suggest_group_view.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                                }

                                @Override
                                public void onError(@NonNull Error error) {
                                    error_toast.show();
                                }
                            });
                });
    }

    @Override
    protected void onStop() {
        if (term_disposable != null) term_disposable.dispose();
        if (search_session != null) search_session.cancel();
        map_view.onStop();
        MapKitFactory.getInstance().onStop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open suggestion list, and only a second press leaves the screen.
        if (suggest_scroll_view.getVisibility() == View.VISIBLE) {
            suggest_scroll_view.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Geocodes the tapped suggestion prefixed with the city name and moves the camera to the first
     * point found at house zoom. It does not set the result itself: the camera move ends in
     * onCameraPositionChanged, which reverse-geocodes the new centre.
     */
    private void onItemClick(View view) {
        SuggestItem item = (SuggestItem) view.getTag();
        if (search_session != null) search_session.cancel();
        search_session = search_manager.submit(
                city.city + ", " + item.getTitle().getText(),
                Geometry.fromPoint(new Point()),
                search_options,
                new Session.SearchListener() {
                    @Override
                    public void onSearchResponse(@NonNull Response response) {
                        Point point = null;
                        for (GeoObjectCollection.Item search_item : response.getCollection().getChildren()) {
                            GeoObject geo_object = search_item.getObj();
                            if (geo_object == null) continue;
                            ToponymObjectMetadata metadata = geo_object.getMetadataContainer().getItem(ToponymObjectMetadata.class);
                            point = metadata.getBalloonPoint();
                            break;
                        }
                        if (point != null) {
                            map_view.getMap().move(new CameraPosition(point, house_zoom, 0, 0),
                                    new Animation(Animation.Type.SMOOTH, default_anim_duration), null);
                        } else {
                            error_toast.show();
                        }
                    }

                    @Override
                    public void onSearchError(@NonNull Error error) {
                        error_toast.show();
                    }
                });
        suggest_scroll_view.setVisibility(View.GONE);
    }

    /**
     * Stores the address and animates the save button only when its state flips. Trace: null to
     * null or address to address gives 0 (no animation); address to null gives -1 (slide down 200
     * px, then GONE); null to address gives 1 (start 200 px below, slide up to 0).
     */
    private void setResult(YandexPoint point) {
        int save_anim;
        if (point == null && result == null || point != null && result != null) save_anim = 0; // no animation
        else if (point == null) save_anim = -1; // hide
        else save_anim = 1; // show
        result = point;
        if (point != null) {
            // The watcher is removed while the field is filled, because afterTextChanged would
            // otherwise clear the result just set and queue the address text as a new suggest
            // term.
            search_field.removeTextChangedListener(this);
            String text = point.toString();
            search_field.setText(text);
            // Puts the cursor after the inserted address.
            search_field.setSelection(text.length());
            search_field.addTextChangedListener(this);
        }
        int save_visibility = View.VISIBLE;
        if (save_anim > 0) {
            save_button.animate()
                    .withStartAction(() -> {
                        save_button.setTranslationY(200);
                        save_button.setVisibility(save_visibility);
                    })
                    .translationY(0)
                    .setDuration(250)
                    .start();
        } else if (save_anim < 0) {
            save_button.animate()
                    .withStartAction(() -> {
                        save_button.setTranslationY(0);
                        save_button.setVisibility(save_visibility);
                    })
                    .translationY(200)
                    .setDuration(250)
                    .withEndAction(() -> save_button.setVisibility(View.GONE))
                    .start();
        } else {
            save_button.clearAnimation();
            save_button.setVisibility(result != null ? save_visibility : View.GONE);
        }
    }

    // search field
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit invalidates the picked address until the camera settles on a new one.
        setResult(null);
        term_subject.onNext(s.toString());
    }

    // map
    @Override
    public void onCameraPositionChanged(@NonNull Map map, @NonNull CameraPosition camera_position, @NonNull CameraUpdateReason camera_update_reason, boolean finish) {
        // Only the end of a move is reverse-geocoded, not every intermediate frame.
        if (finish) {
            Point point = new Point(camera_position.getTarget().getLatitude(), camera_position.getTarget().getLongitude());
            Log.d(LOG_TAG, "Point = " + point.getLatitude() + "_" + point.getLongitude());
            if (search_session != null) search_session.cancel();
            // Reverse geocoding at the camera centre, with the zoom truncated to an int. Results
            // are scanned in order, and the first one that passes every check below becomes the
            // result; if none passes, the result is cleared.
            search_session = search_manager.submit(point,
                    (int) camera_position.getZoom(), search_options, new Session.SearchListener() {
                        @Override
                        public void onSearchResponse(@NonNull Response response) {
                            Log.d(LOG_TAG, "search response size = " + response.getCollection().getChildren().size());
                            for (GeoObjectCollection.Item search_item : response.getCollection().getChildren()) {
                                GeoObject geo_object = search_item.getObj();
                                if (geo_object == null) continue;
                                ToponymObjectMetadata metadata = geo_object.getMetadataContainer().getItem(ToponymObjectMetadata.class);
                                if (metadata == null) continue;
                                Address address = metadata.getAddress();
                                String locality = null;
                                for (Address.Component component : address.getComponents()) {
                                    if (component.getKinds().contains(Address.Component.Kind.LOCALITY)) {
                                        locality = component.getName();
                                        break;
                                    }
                                }
                                // Addresses outside the chosen city are skipped; the locality
                                // comparison ignores case.
                                if (locality == null || !locality.equalsIgnoreCase(city.city)) {
                                    Log.e(LOG_TAG, "locality = " + locality + " (вместо " + city.city + ")");
                                    continue;
                                }
                                String house = null;
                                for (Address.Component component : address.getComponents()) {
                                    if (component.getKinds().contains(Address.Component.Kind.HOUSE)) {
                                        house = component.getName();
                                        break;
                                    }
                                }
                                // Only house-level results are accepted, so a blank or missing
                                // house skips the item.
                                if (house == null || house.trim().isEmpty()) {
                                    Log.e(LOG_TAG, "house = " + house);
                                    continue;
                                }
                                String street = null;
                                for (Address.Component component : address.getComponents()) {
                                    if (component.getKinds().contains(Address.Component.Kind.STREET)) {
                                        street = component.getName();
                                        break;
                                    }
                                }
                                // Without a street, the district is used; this loop does not
                                // break, so the last DISTRICT component wins. With neither, the
                                // locality name stands in.
                                if (street == null || street.trim().isEmpty()) {
                                    for (Address.Component component : address.getComponents()) {
                                        if (component.getKinds().contains(Address.Component.Kind.DISTRICT)) {
                                            street = component.getName();
                                        }
                                    }
                                }
                                if (street == null) street = locality;
                                BoundingBox search_box = geo_object.getBoundingBox();
                                if (search_box == null) {
                                    Log.e(LOG_TAG, "geoObject не содержит координат (??)");
                                    continue;
                                }
                                // The stored point is the centre of the object's box: north-east
                                // (55.76, 37.62) and south-west (55.74, 37.60) give (55.75,
                                // 37.61).
                                Point point = search_box.getNorthEast();
                                Point point2 = search_box.getSouthWest();
                                point = new Point(point.getLatitude() / 2 + point2.getLatitude() / 2,
                                        point.getLongitude() / 2 + point2.getLongitude() / 2);
                                setResult(new YandexPoint(point.getLatitude(), point.getLongitude(), street, house));
                                Log.d(LOG_TAG, "search result address: " + locality + ", " + street + ", " + house + " - " + point.getLatitude() + " " + point.getLongitude());
                                // The first accepted item ends the scan, so later results are
                                // ignored.
                                return;
                            }
                            setResult(null);
                        }

                        @Override
                        public void onSearchError(@NonNull Error error) {
                            error_toast.show();
                        }
                    });
        }
    }

    // map
    @Override
    public void onMapTap(@NonNull Map map, @NonNull Point point) {
        // Tapping centres on the tap point and zooms in to at least house zoom: at zoom 12 it
        // moves to 16, and at 18 it stays at 18. The resulting camera stop triggers the reverse
        // geocode.
        float zoom_max = Math.max(map.getCameraPosition().getZoom(), house_zoom);
        map.move(new CameraPosition(point, zoom_max, 0, 0), new Animation(Animation.Type.SMOOTH, default_anim_duration), null);
    }

    // map
    @Override
    public void onMapLongTap(@NonNull Map map, @NonNull Point point) {

    }
}
