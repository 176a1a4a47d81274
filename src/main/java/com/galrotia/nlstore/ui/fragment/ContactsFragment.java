/*
 * Shows contact points on a Google map and as an HTML list for one region, switched by two tabs.
 * ContactsVM is the data source: map points become tagged markers, regions become a country and
 * region chooser, and each region info result goes through set_region, which rebuilds the list and
 * moves the camera with the Android Geocoder. Picking a city in CitySearchActivity or a row in the
 * chooser asks ContactsVM for region info, and the answer comes back through the same observer.
 * The fragment keeps region, city, current_point and only_shops as shared state. The three load
 * states are merged to drive the progress frame and at most one retry snackbar.
 */
package com.galrotia.nlstore.ui.fragment;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.contacts.CityInfo;
import com.galrotia.nlstore.module.contacts.ContactsVM;
import com.galrotia.nlstore.module.contacts.MapPoint;
import com.galrotia.nlstore.module.contacts.RCenterInfo;
import com.galrotia.nlstore.module.contacts.RegionInfo;
import com.galrotia.nlstore.module.contacts.RegionItem;
import com.galrotia.nlstore.module.contacts.ShopInfo;
import com.galrotia.nlstore.module.contacts.StoreInfo;
import com.galrotia.nlstore.ui.activity.CitySearchActivity;
import com.galrotia.nlstore.ui.view.HtmlTextView;
import com.galrotia.nlstore.utils.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The map comes asynchronously through onMapReady, and googleMap stays null until then and after
 * onDestroyView, so fill_map and the camera step of set_region do nothing in those periods.
 */
public class ContactsFragment extends Fragment implements OnMapReadyCallback {

    private static final String LOG_TAG = "CONTACTS_F";
    /**
     * Duration in milliseconds, used by both the point info panel and the region chooser slides.
     */
    private static final long POINT_ANIM_DURATION = 500;
    /**
     * Panels slow down as they arrive (decelerate) and speed up as they leave (accelerate).
     */
    private static final TimeInterpolator show_interpolator = new DecelerateInterpolator();
    private static final TimeInterpolator hide_interpolator = new AccelerateInterpolator();
    private View main_container;
    private View progress_frame;
    private View map_tab;
    private View list_tab;
    private MapView map_view;
    private View list_frame;
    private View region_list_points_button;
    private View region_list_headquarters_button;
    private ScrollView list_scroll_view;
    private ViewGroup list_container;
    private HtmlTextView point_info_view;
    private View choice_region_frame;
    private ScrollView choice_region_scroll_view;
    private ViewGroup choice_region_container;
    private GoogleMap googleMap;
    private BitmapDescriptor marker_bitmap_descriptor_black;
    private BitmapDescriptor marker_bitmap_descriptor_orange;
    /**
     * Built once in onViewCreated and shown again by cert5_click_listener on each click.
     */
    private Toast cert5_toast;
    private Geocoder geocoder;
    private View.OnClickListener cert5_click_listener = view -> {
        cert5_toast.show();
    };
    private ContactsVM contactsVM;
    /**
     * When true, the map keeps only points whose status equals "Магазин" ignoring case, and the
     * list skips cities without shops and leaves out r_centers and stores. It is read only when
     * the map is filled or the list is rebuilt, so setOnlyShops has to be called before the view
     * is built.
     */
    private boolean only_shops = false;
    /**
     * Screen size in pixels from the default display. The point info panel hides half a screen
     * height down and the region chooser a full height down.
     */
    private int screen_width;
    private int screen_height;
    /**
     * Point whose HTML is in the panel; null means the panel is hidden. show_point_info compares
     * against it to skip reloading the text when the same marker is tapped again.
     */
    private MapPoint current_point;
    /**
     * Handles a tap on a region row tagged with a RegionItem: it requests that region's info by pk
     * and slides the chooser away. The result arrives later through the region_info_ld observer.
     */
    private final View.OnClickListener region_choice_click_listener = view -> {
        Object tag = view.getTag();
        if (tag instanceof RegionItem) {
            contactsVM.fetch_region_info(((RegionItem) tag).pk);
            hide_region_choice();
        }
    };
    private final View.OnClickListener region_choice_country_click_listener = view -> {
        // First every open region row is removed and its country is recorded, so a tap on an
        // already open country header works as a collapse.
        Set<String> country_set = new HashSet<>();
        // The index moves on only when a child is kept, because removeViewAt shifts the later
        // children down by one.
        for (int i = 0; i < choice_region_container.getChildCount(); ) {
            View child = choice_region_container.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof RegionItem) {
                country_set.add(((RegionItem) tag).country_title);
                choice_region_container.removeViewAt(i);
            } else {
                ++i;
            }
        }

        // The tag is the country's list of RegionItem, set by the regions observer.
        Object tag = view.getTag();
        if (tag instanceof List) {
            List<?> items = (List<?>) tag;
            // A country with a single region is chosen at once instead of being expanded.
            if (items.size() == 1) {
                Object obj = items.get(0);
                if (obj instanceof RegionItem) {
                    contactsVM.fetch_region_info(((RegionItem) obj).pk);
                    hide_region_choice();
                }
            } else {
                // Region rows go right after the country header and ++index keeps them in list
                // order. For example, a header at index 2 with three regions gets rows at 3, 4 and
                // 5.
                int index = choice_region_container.indexOfChild(view);
                for (Object obj : items) {
                    if (obj instanceof RegionItem) {
                        RegionItem region_item = (RegionItem) obj;
                        // Regions of a country that was open before this tap are skipped, so a
                        // second tap on an open header leaves it closed.
                        if (country_set.contains(region_item.country_title)) {
                            continue;
                        }

                        TextView region_view = (TextView) getLayoutInflater().inflate(
                                R.layout.view_contacts_country_region,
                                choice_region_container, false
                        );
                        region_view.setText(region_item.title);
                        region_view.setTag(obj);
                        region_view.setOnClickListener(region_choice_click_listener);
                        choice_region_container.addView(region_view, ++index);
                    }
                }
            }
        }
    };
    private TextView region_title;
    private Snackbar map_point_error_snackbar;
    private Snackbar regions_error_snackbar;
    private Snackbar region_info_error_snackbar;
    private View region_button;
    private View region_icon;
    /**
     * Регион пользователя. Может не быть
     */
    private RegionInfo region;
    /**
     * Город для которого показываем контакты
     */
    private City city;
    private CityVM cityVM;
    /**
     * registerForActivityResult has to run before the fragment is created, which this field
     * initializer does. The contract returns the serializable "city_tag" extra on RESULT_OK and
     * null in every other case.
     */
    private final ActivityResultLauncher<Void> city_chose_launcher = registerForActivityResult(
            new ActivityResultContract<Void, City>() {
                @NonNull
                @Override
                public Intent createIntent(@NonNull Context context, Void input) {
                    return new Intent(context, CitySearchActivity.class);
                }

                @Override
                public City parseResult(int resultCode, @Nullable Intent intent) {
                    if (resultCode != Activity.RESULT_OK || intent == null) {
                        return null;
                    }
                    return (City) intent.getSerializableExtra("city_tag");
                }
            },
            new ActivityResultCallback<City>() {
                @Override
                public void onActivityResult(City result) {
                    // Only a city with a positive region_id replaces the current one. The fetch
                    // then reaches set_region, where this city's label has priority for geocoding.
                    if (result != null && result.region_id > 0) {
                        city = result;
                        contactsVM.fetch_region_info(result.region_id);
                    }
                }
            }
    );

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // VMs
        NLApp app = (NLApp) getActivity().getApplication();
        contactsVM = app.getContactsVM();
        cityVM = app.getCityVM();
        // The initial city is used when regions finish loading, to fetch its region info, and in
        // set_region for geocoding.
        city = cityVM.current_city();

        // Screen size
        {
            // Only the height is used later, as the slide distance for both panels.
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screen_width = size.x;
            screen_height = size.y;
        }

        main_container = view.findViewById(R.id.main_container);
        progress_frame = view.findViewById(R.id.progress_frame);

        region_button = view.findViewById(R.id.region_button);
        region_icon = view.findViewById(R.id.region_icon);
        region_title = (TextView) view.findViewById(R.id.region_title);
        map_tab = view.findViewById(R.id.map_tab);
        list_tab = view.findViewById(R.id.list_tab);
        map_view = (MapView) view.findViewById(R.id.map_view);
        list_frame = view.findViewById(R.id.list_frame);
        region_list_points_button = view.findViewById(R.id.region_list_points_button);
        region_list_headquarters_button = view.findViewById(R.id.region_list_headquarters_button);
        list_scroll_view = (ScrollView) view.findViewById(R.id.list_scroll_view);
        list_container = (ViewGroup) view.findViewById(R.id.list_container);
        point_info_view = (HtmlTextView) view.findViewById(R.id.point_info_view);
        choice_region_frame = view.findViewById(R.id.choice_region_frame);
        choice_region_scroll_view = (ScrollView) view.findViewById(R.id.choice_region_scroll_view);
        choice_region_container = (ViewGroup) view.findViewById(R.id.choice_region_container);

        cert5_toast = Toast.makeText(getContext(), R.string.delivery_cert5_popup, Toast.LENGTH_LONG);

        // The city search is opened only once the region list has loaded and is not empty; before
        // that, taps are ignored.
        region_button.setOnClickListener((View v) -> {
            List<RegionItem> regions = contactsVM.regions_ld().getValue();
            if (regions == null || regions.size() <= 0) {
                return;
            }
            chose_city();
        });

        map_tab.setOnClickListener((View view1) -> {
            map_tab.setSelected(true);
            list_tab.setSelected(false);
            map_view.setVisibility(View.VISIBLE);
            list_frame.setVisibility(View.GONE);
        });
        // Switching to the list also hides the point info panel.
        list_tab.setOnClickListener((View view1) -> {
            map_tab.setSelected(false);
            list_tab.setSelected(true);
            map_view.setVisibility(View.GONE);
            list_frame.setVisibility(View.VISIBLE);
            hide_point_info();
        });
        // The map tab starts selected.
        map_tab.performClick();

        // Rebuilds the list from the current region info. With no region yet, it opens the region
        // chooser instead. If the button is already selected, it only scrolls to the top, so
        // set_region deselects it first to force a rebuild.
        region_list_points_button.setOnClickListener((View view1) -> {
            RegionInfo region_info = contactsVM.region_info_ld().getValue();
            if (region_info == null) {
                // Нет региона - значит надо выбрать сначала. Предложим выбор региона.
                show_region_choice();
                return;
            }
            if (region_list_points_button.isSelected()) {
                list_scroll_view.fullScroll(ScrollView.FOCUS_UP);
                return;
            }
            // The tab selection is set before the empty check, so a region without cities shows an
            // empty list with this tab selected.
            list_container.removeAllViews();
            region_list_points_button.setSelected(true);
            region_list_headquarters_button.setSelected(false);

            if (region_info.cities == null || region_info.cities.size() <= 0) {
                return;
            }

            for (CityInfo city_info : region_info.cities) {
                // In shops mode a city needs shops; otherwise it needs any kind of point.
                if (only_shops && !city_info.has_shops()) continue;
                if (!only_shops && !city_info.has_any()) continue;

                // Each city gets its heading block and then one block per section, each block
                // being its own HtmlTextView.
                add_html_to_list_container(new StringBuilder().append("<h2>").append(city_info.name).append("</h2>"));

                if (city_info.shops != null && city_info.shops.size() > 0) {
                    add_html_to_list_container(new StringBuilder().append(getString(R.string.contacts_shops_info_html)));

                    for (ShopInfo shop_info : city_info.shops) {
                        StringBuilder shop_html = new StringBuilder();
                        shop_html.append("<p><b>").append("Адрес:").append("</b> ").append(shop_info.address).append("</p>");
                        shop_html.append("<p><b>").append("Часы работы:").append("</b> ").append(shop_info.schedule).append("</p>");
                        // The phone text is turned into tel: links by makeHtmlPhoneLink.
                        shop_html.append("<p><b>").append("Телефон:").append("</b> ").append(makeHtmlPhoneLink(shop_info.phone)).append("</p>");
                        // The directions line is added only when it is not blank, and the photo
                        // link only when the URL is not empty.
                        if (shop_info.description != null && !shop_info.description.trim().isEmpty()) {
                            shop_html.append("<p><b>").append("Как пройти:").append("</b> ").append(shop_info.description).append("</p>");
                        }
                        if (shop_info.image_url != null && !shop_info.image_url.isEmpty()) {
                            shop_html.append("<p><a href=\"").append(shop_info.image_url).append("\">").append("Смотреть фото").append("</a></p>");
                        }
                        add_html_to_list_container(shop_html);
                        // Every shop gets a cert5 view; stores get one only when
                        // is_valid_certificate is set.
                        add_cert5_view_to_list_container();
                    }
                }

                // Representative centers and stores are left out entirely in shops mode.
                if (!only_shops && city_info.r_centers != null && city_info.r_centers.size() > 0) {
                    add_html_to_list_container(new StringBuilder().append(getString(R.string.contacts_r_centers_info_html)));

                    for (RCenterInfo r_center_info : city_info.r_centers) {
                        StringBuilder r_center_html = new StringBuilder();
                        r_center_html.append("<p><b>").append("Адрес:").append("</b> ").append(r_center_info.address).append("</p>");
                        r_center_html.append("<p><b>").append("Часы работы:").append("</b> ").append(r_center_info.schedule).append("</p>");
                        r_center_html.append("<p><b>").append("Телефон:").append("</b> ").append(makeHtmlPhoneLink(r_center_info.phone)).append("</p>");
                        r_center_html.append("<p><b>").append("Контактное лицо:").append("</b> ").append(r_center_info.contact).append("</p>");
                        if (r_center_info.certified) {
                            r_center_html.append("<p><b>\u2611</b> ").append("Представительство сертифицировано").append("</p>");
                        }
                        add_html_to_list_container(r_center_html);
                    }
                }

                if (!only_shops && city_info.stores != null && city_info.stores.size() > 0) {
                    add_html_to_list_container(new StringBuilder().append(getString(R.string.contacts_stores_info_html)));

                    for (StoreInfo store_info : city_info.stores) {
                        StringBuilder store_html = new StringBuilder();
                        store_html.append("<p><b>").append(store_info.status).append("</b></p>");
                        store_html.append("<p><b>").append("Адрес:").append("</b> ").append(store_info.address).append("</p>");
                        store_html.append("<p><b>").append("Часы работы:").append("</b> ").append(store_info.schedule).append("</p>");
                        store_html.append("<p><b>").append("Телефон:").append("</b> ").append(makeHtmlPhoneLink(store_info.phone)).append("</p>");
                        store_html.append("<p><b>").append("Контактное лицо:").append("</b> ").append(store_info.contact).append("</p>");
                        if (store_info.certified) {
                            store_html.append("<p><b>\u2611</b> ").append("Представительство сертифицировано").append("</p>");
                        }
                        add_html_to_list_container(store_html);
                        if (store_info.is_valid_certificate) {
                            add_cert5_view_to_list_container();
                        }
                    }
                }
            }
        });
        // Shows fixed headquarters HTML from a string resource. A tap while already selected only
        // scrolls to the top, as on the points tab.
        region_list_headquarters_button.setOnClickListener((View view1) -> {
            if (region_list_headquarters_button.isSelected()) {
                list_scroll_view.fullScroll(ScrollView.FOCUS_UP);
                return;
            }
            list_container.removeAllViews();
            region_list_points_button.setSelected(false);
            region_list_headquarters_button.setSelected(true);

            add_html_to_list_container(R.string.contacts_headquarters_html);
        });

        // Tapping the panel slides it away.
        point_info_view.setOnClickListener((View view1) -> {
            hide_point_info();
        });

        // The ru_RU locale is used for the lookups set_region makes by name.
        geocoder = new Geocoder(app, new Locale("ru", "RU"));

        // MapView needs its lifecycle forwarded by hand: onCreate with the saved state here, then
        // onResume, onPause, onLowMemory and onDestroy from the matching fragment callbacks.
        // getMapAsync later calls onMapReady.
        MapsInitializer.initialize(getContext());
        map_view.onCreate(savedInstanceState);
        map_view.onResume();
        map_view.getMapAsync(this);

        // The observer is registered before the fetch so the result reaches fill_map. If it
        // arrives before the map is ready, onMapReady replays the stored value.
        contactsVM.map_points_ld().observe(getViewLifecycleOwner(), this::fill_map);
        contactsVM.fetch_map_points();

        // Each regions result rebuilds the chooser with one country header per group from
        // group_regions. The header's title is taken from the group's first region, and the whole
        // group is stored in its tag for the country click listener.
        contactsVM.regions_ld().observe(getViewLifecycleOwner(), (regions) -> {
            if (regions == null) {
                return;
            }

            choice_region_container.removeAllViews();
            for (final List<RegionItem> country_regions : ContactsVM.group_regions(regions)) {
                String country_title = country_regions.get(0).country_title;

                final TextView country_view = (TextView) getLayoutInflater().inflate(
                        R.layout.view_contacts_country,
                        choice_region_container, false
                );
                choice_region_container.addView(country_view);

                country_view.setTag(country_regions);
                country_view.setText(country_title);
                country_view.setOnClickListener(region_choice_country_click_listener);
            }

            // Once regions are loaded, the region of a known city is fetched automatically.
            if (city != null && city.region_id > 0) {
                contactsVM.fetch_region_info(city.region_id);
            }
        });
        contactsVM.fetch_regions();

        // Every region info value, null included, is stored in region and applied through
        // set_region.
        contactsVM.region_info_ld().observe(getViewLifecycleOwner(), new Observer<RegionInfo>() {
            @Override
            public void onChanged(RegionInfo region_info) {
                region = region_info;
                set_region();
            }
        });

        // The snackbars stay up until dismissed, and each retry action repeats only its own
        // request.
        map_point_error_snackbar = Snackbar.make(main_container, R.string.contacts_error_map_point, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.contacts_error_action, (View action_view) -> {
                    contactsVM.fetch_map_points();
                });
        regions_error_snackbar = Snackbar.make(main_container, R.string.contacts_error_regions, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.contacts_error_action, (View action_view) -> {
                    contactsVM.fetch_regions();
                });
        region_info_error_snackbar = Snackbar.make(main_container, R.string.contacts_error_region_info, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.contacts_error_action, (View action_view) -> {
                    contactsVM.fetch_region_info_again();
                });

        // The three load states are merged into one LiveData. Its value is ignored: on every
        // change the observer re-reads all three states. Failures are shown in priority order (map
        // points, then regions, then region info), so at most one snackbar is visible at a time.
        MediatorLiveData<ContactsVM.State> states = new MediatorLiveData<>();
        states.addSource(contactsVM.map_points_state_ld(), states::postValue);
        states.addSource(contactsVM.regions_state_ld(), states::postValue);
        states.addSource(contactsVM.region_info_state_ld(), states::postValue);
        states.observe(getViewLifecycleOwner(), state -> {
            // Progress visibility comes from ContactsVM.is_progress rather than from the merged
            // state value.
            progress_frame.setVisibility(contactsVM.is_progress() ? View.VISIBLE : View.GONE);
            if (contactsVM.map_points_state_ld().getValue() == ContactsVM.State.FAILED) {
                map_point_error_snackbar.show();
                regions_error_snackbar.dismiss();
                region_info_error_snackbar.dismiss();
            } else if (contactsVM.regions_state_ld().getValue() == ContactsVM.State.FAILED) {
                map_point_error_snackbar.dismiss();
                regions_error_snackbar.show();
                region_info_error_snackbar.dismiss();
            } else if (contactsVM.region_info_state_ld().getValue() == ContactsVM.State.FAILED) {
                map_point_error_snackbar.dismiss();
                regions_error_snackbar.dismiss();
                region_info_error_snackbar.show();
            } else {
                map_point_error_snackbar.dismiss();
                regions_error_snackbar.dismiss();
                region_info_error_snackbar.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        map_view.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment's own pause runs.
        map_view.onPause();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // This can be called when no view exists, and then map_view is null.
        if (map_view != null) {
            map_view.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing googleMap makes fill_map and set_region skip the map after the view is gone.
        map_view.onDestroy();
        googleMap = null;
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Слушатель на клик по маркеру
        this.googleMap.setOnMarkerClickListener((Marker marker) -> {
            Object marker_tag = marker.getTag();
            if (marker_tag instanceof MapPoint) {
                MapPoint map_point = ((MapPoint) marker_tag);
                if (map_point.point_type == 0) {
                    show_point_info(map_point);
                }
                Log.d(LOG_TAG, map_point.html);
            }
            // false - поведение по умолчанию, инфоокно откроется.
            return false;
        });
        // Closing a marker's info window also slides the panel away.
        this.googleMap.setOnInfoWindowCloseListener((Marker marker) -> {
            hide_point_info();
        });

        // fill_map gives point_type 1 the black marker and every other type the orange one.
        marker_bitmap_descriptor_black = BitmapDescriptorFactory.fromResource(R.drawable.marker_contact_black);
        marker_bitmap_descriptor_orange = BitmapDescriptorFactory.fromResource(R.drawable.marker_contact_orange);

        // A fixed starting camera position at DEFAULT_ZOOM, used until set_region geocodes a
        // place.
        CameraUpdate camera_update = CameraUpdateFactory.newLatLngZoom(new LatLng(55.039888, 82.935783), DEFAULT_ZOOM);
        this.googleMap.moveCamera(camera_update);

        // Replays map points and region info that arrived before the map was ready.
        fill_map(contactsVM.map_points_ld().getValue());

        region = contactsVM.region_info_ld().getValue();
        set_region();
    }

    /**
     * Clears every marker and adds them again, tagging each with its MapPoint so the click
     * listener can find it. The panel is hidden at the end because the marker it described no
     * longer exists.
     */
    private void fill_map(@Nullable List<MapPoint> map_points) {
        if (googleMap == null) {
            return;
        }
        googleMap.clear();
        if (map_points != null) {
            for (MapPoint map_point : map_points) {
                // In shops mode, points with a null status are dropped as well.
                if (only_shops && (map_point.status == null || !map_point.status.equalsIgnoreCase("Магазин"))) {
                    continue;
                }
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(map_point.lat, map_point.lng))
                        .title(map_point.status)
                        .icon(map_point.point_type == 1 ? marker_bitmap_descriptor_black : marker_bitmap_descriptor_orange)
                );
                if (marker != null) {
                    marker.setTag(map_point);
                }
            }
        }
        hide_point_info();
    }

    /**
     * Applies the current region: header title and icon state, a rebuilt list through the tab
     * click handlers, and a camera move to the geocoded place.
     */
    private void set_region() {
        if (region != null) {
            region_title.setText(region.getName());
            region_icon.setSelected(true);
            // The button is deselected first because its click handler only scrolls when the
            // button is already selected; without this the list would not be rebuilt.
            region_list_points_button.setSelected(false);
            region_list_points_button.performClick();
        } else {
            region_title.setText(null);
            region_icon.setSelected(false);
            // The same deselect-then-click pattern forces the headquarters content to be shown
            // again.
            region_list_headquarters_button.setSelected(false);
            region_list_headquarters_button.performClick();
        }
        if (googleMap != null) {
            try {
                // Город имеет приоритет над регионом.
                String line;
                boolean big;
                if (city != null && city.label != null) {
                    line = city.label;
                    big = false;
                } else if (region != null) {
                    line = region.name_for_geocoding();
                    big = region.is_big();
                } else {
                    // Thrown exceptions end in the catch block, which logs the message and leaves
                    // the camera where it is.
                    throw new Exception("Геокодер: регион или населённый пункт не выбран");
                }
                Log.d(LOG_TAG, "Геокодер: ищем: " + line);
                // Only the first match is asked for and used.
                List<Address> addresses = geocoder.getFromLocationName(line, 1);
                if (addresses == null || addresses.size() == 0) {
                    throw new Exception("Геокодинг: адрес не найден");
                }
                Address address = addresses.get(0);
                Log.d(LOG_TAG, "Геокодер: " + address.toString());
                LatLng position = new LatLng(address.getLatitude(), address.getLongitude());

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, big ? BIG_ZOOM : DEFAULT_ZOOM));
            } catch (Exception e) {
                Log.e(LOG_TAG, "googleMap error: " + e.getMessage());
            }
        }
        hide_point_info();
    }

    /**
     * Any running panel animation is cancelled first. A new point moves the panel half a screen
     * down and loads its HTML. The same point keeps its text and slides back up from wherever it
     * stopped. For example, tapping the same marker while the panel is hiding cancels the hide
     * before its end action runs, so the text and current_point are kept.
     */
    private void show_point_info(MapPoint map_point) {
        point_info_view.animate().cancel();
        boolean animation = map_point != current_point;
        current_point = map_point;
        if (animation) {
            point_info_view.setTranslationY(screen_height / 2.0f);
            point_info_view.setHtmlText(map_point.html);
        }
        point_info_view.setVisibility(View.VISIBLE);
        point_info_view.animate()
                .setDuration(POINT_ANIM_DURATION)
                .translationY(0.0f)
                .setInterpolator(show_interpolator)
                .start();
    }

    /**
     * With nothing shown, the panel is hidden at once with no animation. Otherwise it slides half
     * a screen down, and the end action clears the text and current_point; that action runs only
     * if the slide is not cancelled by a later show.
     */
    private void hide_point_info() {
        point_info_view.animate().cancel();
        if (current_point == null) {
            point_info_view.setTranslationY(screen_height / 2.0f);
            point_info_view.setText(null);
            point_info_view.setVisibility(View.GONE);
            return;
        }
        point_info_view.animate()
                .setDuration(POINT_ANIM_DURATION)
                .translationY(screen_height / 2.0f)
                .setInterpolator(hide_interpolator)
                .withEndAction(() -> {
                    point_info_view.setText(null);
                    point_info_view.setVisibility(View.GONE);
                    current_point = null;
                })
                .start();
    }

    /**
     * Visibility serves as the open flag. It stays VISIBLE until the hide animation ends, so
     * calling show or hide again during the slide-out returns early.
     */
    private boolean is_region_choice() {
        return choice_region_frame.getVisibility() == View.VISIBLE;
    }

    private void show_region_choice() {
        if (is_region_choice()) {
            return;
        }
        choice_region_frame.animate().cancel();
        // The chooser starts one full screen height below its place and slides up.
        choice_region_frame.setTranslationY(screen_height);
        choice_region_frame.setVisibility(View.VISIBLE);
        choice_region_frame.animate()
                .setInterpolator(show_interpolator)
                .setDuration(POINT_ANIM_DURATION)
                .translationY(0.0f)
                .start();
    }

    private void hide_region_choice() {
        if (!is_region_choice()) {
            return;
        }
        choice_region_frame.animate().cancel();
        choice_region_frame.animate()
                .setInterpolator(hide_interpolator)
                .setDuration(POINT_ANIM_DURATION)
                .translationY(screen_height)
                .withEndAction(() -> {
                    choice_region_frame.setVisibility(View.GONE);
                    for (int i = 0; i < choice_region_container.getChildCount(); ) {
                        View child = choice_region_container.getChildAt(i);
                        if (child.getTag() instanceof RegionItem) {
                            choice_region_container.removeViewAt(i);
                        } else {
                            ++i;
                        }
                    }
                    choice_region_scroll_view.scrollTo(0, 0);
                })
                .start();
    }

    /**
     * Keeps the characters StringUtils.mayBePhoneChar accepts and turns each run of other
     * characters into a single comma, never a leading one. It then splits on commas and outputs
     * each non-blank piece as a tel: anchor whose text is the piece itself, joined by ", ". For
     * example, with no accepted characters at all, the result is an empty string.
     */
    private static String makeHtmlPhoneLink(String phone_string) {
        StringBuilder return_phone = new StringBuilder();
        for (char phone_char : phone_string.toCharArray()) {
            if (StringUtils.mayBePhoneChar(phone_char)) {
                return_phone.append(phone_char);
            } else if (return_phone.length() >= 1 && return_phone.charAt(return_phone.length() - 1) != ',') {
                return_phone.append(',');
            }
        }
        // split drops trailing empty pieces, and the blank check below skips the remaining empty
        // or blank ones.
        String[] return_phone_strings = return_phone.toString().split(",");
        return_phone = new StringBuilder();
        for (String return_phone_string : return_phone_strings) {
            if (return_phone_string.trim().isEmpty()) continue;
            if (return_phone.length() > 0) {
                return_phone.append(", ");
            }
            return_phone.append("<a href=\"tel:").append(return_phone_string).append("\">").append(return_phone_string).append("</a>");
        }
        return return_phone.toString();
    }

    /**
     * Each call appends a separate HtmlTextView at the end of list_container, so blocks appear in
     * call order.
     */
    private void  add_html_to_list_container(String html) {
        HtmlTextView html_text_view = new HtmlTextView(this.getContext());
        html_text_view.setHtmlText(html);
        list_container.addView(html_text_view);
    }

    private void add_html_to_list_container(int html_res) {
        add_html_to_list_container(getString(html_res));
    }

    private void add_html_to_list_container(StringBuilder html) {
        add_html_to_list_container(html.toString());
    }

    /**
     * Inflates the cert5 layout and attaches it at the end of list_container.
     */
    private void add_cert5_view_to_list_container() {
        getLayoutInflater().inflate(R.layout.view_contacts_cert5, list_container, true)
                .setOnClickListener(cert5_click_listener);
    }

    /**
     * The input is null because the contract takes Void; the chosen city comes back through the
     * launcher's callback.
     */
    private void chose_city() {
        city_chose_launcher.launch(null);
    }

    public boolean is_only_shops() {
        return only_shops;
    }

    /**
     * Returns this so it can be chained when the fragment is created; it has to run before the
     * view is built to take effect.
     */
    public ContactsFragment setOnlyShops(boolean only_shops) {
        this.only_shops = only_shops;
        return this;
    }

    /**
     * BIG_ZOOM is one level further out than DEFAULT_ZOOM, which is 9, so it is 8; it is used for
     * regions where is_big is true.
     */
    private static final int DEFAULT_ZOOM = 9;
    private static final int BIG_ZOOM = DEFAULT_ZOOM - 1;
}
