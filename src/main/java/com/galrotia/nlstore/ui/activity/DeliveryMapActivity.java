/*
 * Shows pickup points on a map and returns the one the user picks. Postamats and delivery offices
 * arrive as intent extras, and the map view is started only once every marker icon has loaded.
 * Offices within a short distance of each other are merged into one set marker, and all markers go
 * through a cluster manager. Tapping an office marker fetches its missing details in the
 * background. Tapping an info window, or choosing from the set dialog, pushes the choice to the
 * app's delivery view model and closes the activity, while a geocoder-backed search field can move
 * the camera to an address.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;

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
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryOfficeDetailsResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryOffices;
import com.galrotia.nlstore.ui.dialog.DeliveryPickUpPointsDialog;
import com.galrotia.nlstore.ui.view.SearchFieldView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;

public class DeliveryMapActivity extends AppCompatActivity implements OnMapReadyCallback
{
    /**
     * Intent extra key for a serialized array of postamats; read once in onCreate.
     */
    public static final String POSTAMATS_TAG = "POSTAMATS_TAG";
    /**
     * Intent extra key for the serialized office list with its type table; read once in onCreate.
     */
    public static final String DELIVERY_OFFICES_TAG = "DELIVERY_OFFICES_TAG";
    private static final String LOG_TAG = "DELIVERY_MAP_A";
    /**
     * Largest distance, in meters, between an office and a group's current centroid for the office
     * to join that group; larger values merge more offices into set markers.
     */
    public static final float MIN_DISTANCE = 30.0f; // 30 meters

    /**
     * Loads every marker bitmap before the map is created and converts each one to a map
     * descriptor. It calls onReady once both maps hold no null value, so the renderer never has to
     * handle a missing icon.
     */
    private abstract class MarkerIconFactory
    {
        /**
         * Keyed by drawable resource id, and filled by the loads started in the constructor; null
         * means the icon is still loading.
         */
        HashMap<Integer,BitmapDescriptor> defaults = new HashMap<>();
        /**
         * Keyed by office type id; holds each type's own icon, or the plain default icon when the
         * type's icon failed to load.
         */
        HashMap<Integer,BitmapDescriptor> offices = new HashMap<>();
        /**
         * Holds a reference to each pending Picasso target, because Picasso keeps targets only
         * weakly and a collected target would never report back; cleared once everything has
         * loaded.
         */
        Set<Target> targets = new HashSet<>();
        /**
         * Type ids whose icon failed before the plain default icon arrived; they get that default
         * once it loads.
         */
        Set<Integer> failed_types = new HashSet<>();


        /**
         * Reads map_marker_w and map_marker_h from the activity, so it must be built after
         * onCreate has set them. It must also be built after MapsInitializer.initialize, because
         * its callbacks use BitmapDescriptorFactory.
         */
        public MarkerIconFactory(HashMap<Integer,DeliveryOffices.Type> types)
        {
            // Default icons: one for a single point, one each for sets of two to five offices, and
            // one for any larger set.
            defaults.put(R.drawable.marker_pick_up_point_default, null);
            defaults.put(R.drawable.marker_pick_up_point_default_2, null);
            defaults.put(R.drawable.marker_pick_up_point_default_3, null);
            defaults.put(R.drawable.marker_pick_up_point_default_4, null);
            defaults.put(R.drawable.marker_pick_up_point_default_5, null);
            defaults.put(R.drawable.marker_pick_up_point_default_x, null);

            // With no types, only the six defaults are loaded and offices stays empty, so the
            // first loop in check() passes at once.
            if (types != null && !types.isEmpty())
            {
                for (Map.Entry<Integer, DeliveryOffices.Type> entry : types.entrySet())
                {
                    // Seeds every type key with null first, so check() cannot finish while any
                    // type load is still pending, even if the defaults all arrive first.
                    offices.put(entry.getKey(), null);
                }

                for (Map.Entry<Integer, DeliveryOffices.Type> entry : types.entrySet())
                {
                    Target tg = new Target()
                    {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                        {
                            offices.put
                            (
                                    entry.getKey()
                                ,   BitmapDescriptorFactory.fromBitmap(bitmap)
                            );

                            check();
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable)
                        {
                            Log.e(LOG_TAG, "loading type icon is failed! " + e.getMessage());

                            // A failed type icon falls back to the plain default icon so check()
                            // can still complete. If that default has not loaded yet, the entry
                            // is filled once the default icon arrives.
                            offices.put
                            (
                                    entry.getKey()
                                ,   defaults.get(R.drawable.marker_pick_up_point_default)
                            );

                            // Still null means the default icon itself has not loaded yet, so the
                            // key is parked until it does.
                            if (offices.get(entry.getKey()) == null)
                            {
                                failed_types.add(entry.getKey());
                            }

                            check();
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable)
                        {
                        }
                    };

                    targets.add(tg);

                    // Loads the type's icon from its URL at marker size; the result comes back
                    // through tg's callbacks.
                    Picasso.get()
                            .load(entry.getValue().icon)
                            .resize(map_marker_w, map_marker_h)
                            .into(tg)
                    ;
                }
            }

            for (Map.Entry<Integer,BitmapDescriptor> entry : defaults.entrySet())
            {
                // Copied into a final local so the anonymous target below can capture it.
                final int res_id = entry.getKey();

                Target tg = new Target()
                {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                    {
                        defaults.put
                        (
                                res_id
                            ,   BitmapDescriptorFactory.fromBitmap(bitmap)
                        );

                        // Only the plain single-point default can stand in for failed type icons,
                        // so only its arrival fills the parked keys.
                        if (res_id == R.drawable.marker_pick_up_point_default)
                        {
                            for (Integer key : failed_types)
                            {
                                offices.put(key, defaults.get(res_id));
                            }
                            failed_types.clear();
                        }

                        check();
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable)
                    {
                        Log.e(LOG_TAG, "loading default icon is failed! " + e.getMessage());
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable)
                    {
                    }
                };

                targets.add(tg);

                // Loads the bundled drawable at the same size as the type icons.
                Picasso.get()
                        .load(res_id)
                        .resize(map_marker_w, map_marker_h)
                        .into(tg)
                ;
            }
        }


        /**
         * Runs after every successful load or type fallback, and returns at the first null
         * descriptor. Because each callback fills its entry before calling here, only the callback
         * that fills the last null reaches onReady.
         */
        private void check()
        {
            for (Map.Entry<Integer,BitmapDescriptor> entry : offices.entrySet())
            {
                if (entry.getValue() == null)
                {
                    return;
                }
            }


            for (Map.Entry<Integer,BitmapDescriptor> entry : defaults.entrySet())
            {
                if (entry.getValue() == null)
                {
                    return;
                }
            }


            // Drops the target references once every bitmap is held as a descriptor.
            targets.clear();

            onReady();
        }

        /**
         * Implemented in onCreate to start the map view once all icons exist.
         */
        abstract void onReady();
    }

    /**
     * Map item for one office that has no neighbour within MIN_DISTANCE. It uses that office's
     * type icon, and its info window shows the type title plus any details fetched so far.
     */
    private static class PickUpPointClusterMarker implements ClusterItem
    {
        public final DeliveryOffices.OfficeEx officeEx;

        public PickUpPointClusterMarker(DeliveryOffices.OfficeEx officeEx)
        {
            this.officeEx = officeEx;
        }

        @Override
        public LatLng getPosition()
        {
            // Builds a new LatLng on each call from the office coordinates.
            return new LatLng(officeEx.office.lat, officeEx.office.lon);
        }

        @Override
        public String getTitle()
        {
            return officeEx.type.title;
        }

        @Override
        public String getSnippet()
        {
            // Details stay null until the marker is first tapped and the background fetch
            // succeeds; until then the info window shows only the title.
            if (officeEx.details != null)
            {
                final StringBuilder sb = new StringBuilder();

                sb.append(officeEx.details.name);
                sb.append('\n');
                sb.append(officeEx.details.description);
                sb.append('\n');
                sb.append(officeEx.details.address);
                sb.append('\n');
                sb.append(officeEx.details.working_hours);


                // The price line is added only when it is present and not empty, so no blank
                // trailing line appears.
                if (officeEx.details.min_price_verbose != null && !officeEx.details.min_price_verbose.isEmpty())
                {
                    sb.append('\n');
                    sb.append(officeEx.details.min_price_verbose);
                }


                return sb.toString();
            }

            return null;
        }
    }

    /**
     * Map item for two or more offices that lie close together. Its position is the average of
     * their coordinates, cached until the membership changes.
     */
    private static class PickUpSetClusterMarker implements ClusterItem
    {
        /**
         * Null means the centroid must be recomputed; add() resets it whenever a new office
         * actually joins.
         */
        private LatLng cache_position;

        private final HashSet<DeliveryOffices.OfficeEx> set = new HashSet<>();


        public PickUpSetClusterMarker(DeliveryOffices.OfficeEx officeEx)
        {
            set.add(officeEx);
        }

        @Override
        public LatLng getPosition()
        {
            if (cache_position == null)
            {
                // The constructor always adds one office, so the zero fallback below applies only
                // to an empty set.
                double lat = 0.0;
                double lon = 0.0;

                if (!set.isEmpty())
                {
                    for (DeliveryOffices.OfficeEx ex : set)
                    {
                        LatLng pos = new LatLng(ex.office.lat, ex.office.lon);
                        lat += pos.latitude;
                        lon += pos.longitude;
                    }

                    // Plain arithmetic mean; for (55.0, 37.0) and (55.0002, 37.0002) the position
                    // is (55.0001, 37.0001).
                    lat /= set.size();
                    lon /= set.size();
                }

                cache_position = new LatLng(lat, lon);
            }

            return cache_position;
        }

        @Override
        public String getTitle()
        {
            // Joins the type title of each member in HashSet order, separated by "; ", for example
            // "Office; Locker".
            StringBuilder sb = new StringBuilder();

            for (DeliveryOffices.OfficeEx ex : set)
            {
                if (sb.length() != 0)
                {
                    sb.append("; ");
                }
                sb.append(ex.type.title);
            }

            return sb.toString();
        }

        @Override
        public String getSnippet()
        {
            // Sets show no snippet; their members are listed in the pickup points dialog instead.
            return null;
        }

        public boolean contain(DeliveryOffices.OfficeEx officeEx)
        {
            return set.contains(officeEx);
        }

        public int size()
        {
            return set.size();
        }

        /**
         * Straight-line distance in meters from the current centroid to the office, computed by
         * Location.distanceTo. As members join, the centroid moves, so the same office can pass or
         * fail this test depending on the members added before it.
         */
        public float distance(DeliveryOffices.OfficeEx officeEx)
        {
            final LatLng position = getPosition();

            // The double braces create an anonymous Location subclass whose instance initializer
            // sets the coordinates; the provider name is not used.
            final Location loc1 = new Location("")
            {{
               setLatitude(position.latitude);
               setLongitude(position.longitude);
            }};

            final Location loc2 = new Location("")
            {{
                setLatitude(officeEx.office.lat);
                setLongitude(officeEx.office.lon);
            }};


            return loc1.distanceTo(loc2);
        }

        public boolean add(DeliveryOffices.OfficeEx officeEx)
        {
            boolean result;

            // HashSet.add returns false for a duplicate, which then leaves the cached centroid
            // untouched.
            result = set.add(officeEx);

            if (result)
            {
                cache_position = null;
            }

            return result;
        }
    }

    /**
     * Map item for one postamat with known coordinates. It has a fixed title, uses the address as
     * its snippet, and is drawn with the plain default icon.
     */
    private static class PostamatClusterMarker implements ClusterItem
    {
        public final CityPostResponse.Postamat postamat;

        public PostamatClusterMarker(CityPostResponse.Postamat postamat)
        {
            this.postamat = postamat;
        }

        @Override
        public LatLng getPosition()
        {
            return new LatLng(postamat.latitude, postamat.longitude);
        }

        @Override
        public String getTitle()
        {
            return "Postamat";
        }

        @Override
        public String getSnippet()
        {
            return postamat.address;
        }
    }


    private NLApp app;
    private ListPopupWindow popupWindow;

    /**
     * Its lifecycle calls start only in MarkerIconFactory.onReady, so the calls before that point
     * would reach a view that was never created.
     */
    private MapView map_view;
    /**
     * Guards onResume, onPause and onDestroy so they forward to map_view only after onReady has
     * called map_view.onCreate.
     */
    private boolean map_view_created = false;
    /**
     * Null until onMapReady; the address list click ignores selections while it is null.
     */
    private GoogleMap map;
    private View progress_frame;
    private SearchFieldView<List<Address>> search_field;
    /**
     * Marker icon size in pixels, from dimension resources; both are set before the icon factory
     * is built.
     */
    private int map_marker_h;
    private int map_marker_w;

    private ClusterManager<ClusterItem> clusterManager;
    private MarkerIconFactory marker_icon_factory;

    /**
     * Either extra may be absent, in which case its field stays null and its markers are skipped.
     */
    private CityPostResponse.Postamat[] postamats;
    private DeliveryOffices delivery_offices;

    private View back_button;

    /**
     * Collects the office detail requests so that onDestroy can cancel any still running.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Bounding box of all known points, used to limit geocoder searches; all four stay null when
     * there are no usable points.
     */
    private Double search_min_lat = null;
    private Double search_min_lon = null;
    private Double search_max_lat = null;
    private Double search_max_lon = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (NLApp) getApplication();

        setContentView(R.layout.activity_delivery_map);

        back_button = findViewById(R.id.back_button);
        search_field = findViewById(R.id.search_field);
        map_view = findViewById(R.id.map_view);
        progress_frame = findViewById(R.id.progress_frame);

        Resources resources = getResources();
        map_marker_h = resources.getDimensionPixelSize(R.dimen.map_marker_h);
        map_marker_w = resources.getDimensionPixelSize(R.dimen.map_marker_w);

        Intent intent = getIntent();

        if (intent != null)
        {
            // getSerializableExtra returns null for a missing key, and the cast accepts null.
            postamats = (CityPostResponse.Postamat[]) intent.getSerializableExtra(POSTAMATS_TAG);
            delivery_offices = (DeliveryOffices) intent.getSerializableExtra(DELIVERY_OFFICES_TAG);
        }


        // Must run before the icon factory below, whose callbacks create BitmapDescriptors.
        MapsInitializer.initialize(this);


        // Office types are passed only when offices were supplied; otherwise only the default
        // icons load.
        marker_icon_factory = new MarkerIconFactory((delivery_offices != null ? delivery_offices.types : null))
        {
            @Override
            void onReady()
            {
                // Uses the onCreate bundle captured by this anonymous class, so map state restores
                // even though the call happens later, after the icons load.
                map_view.onCreate(savedInstanceState);
                map_view_created = true;
                map_view.onResume();
                map_view.getMapAsync(DeliveryMapActivity.this);
            }
        };


        // Routes through the override below, so the back button first closes an open address list.
        back_button.setOnClickListener(v -> onBackPressed());


        if (postamats != null)
        {
            for (CityPostResponse.Postamat postamat : postamats)
            {
                // Postamats without both coordinates are left out of the box, as they are left off
                // the map in onMapReady.
                if (postamat.latitude != null && postamat.longitude != null)
                {
                    // Widens the box one point at a time; the first point sets both corners, and
                    // each later point can only push min down or max up.
                    search_min_lat = (search_min_lat == null) ? postamat.latitude.floatValue() : Math.min(search_min_lat, postamat.latitude.floatValue());
                    search_min_lon = (search_min_lon == null) ? postamat.longitude.floatValue() : Math.min(search_min_lon, postamat.longitude.floatValue());
                    search_max_lat = (search_max_lat == null) ? postamat.latitude.floatValue() : Math.max(search_max_lat, postamat.latitude.floatValue());
                    search_max_lon = (search_max_lon == null) ? postamat.longitude.floatValue() : Math.max(search_max_lon, postamat.longitude.floatValue());
                }
            }
        }


        if (delivery_offices != null && delivery_offices.offices != null)
        {
            for (DeliveryOffices.Office office : delivery_offices.offices)
            {
                // Offices widen the same box without a null check, so all their coordinates must
                // be present.
                search_min_lat = (search_min_lat == null) ? office.lat : Math.min(search_min_lat, office.lat);
                search_min_lon = (search_min_lon == null) ? office.lon : Math.min(search_min_lon, office.lon);
                search_max_lat = (search_max_lat == null) ? office.lat : Math.max(search_max_lat, office.lat);
                search_max_lon = (search_max_lon == null) ? office.lon : Math.max(search_max_lon, office.lon);
            }
        }


        // Geocoder results are requested in Russian, for Russia.
        final Geocoder geocoder = new Geocoder(DeliveryMapActivity.this, new Locale("ru", "RU"));

        popupWindow = new ListPopupWindow(DeliveryMapActivity.this);

        // The address list drops down beneath the search field.
        popupWindow.setAnchorView(search_field);

        search_field.init(DeliveryMapActivity.this, new SearchFieldView.SearchListener<List<Address>>()
        {
            @Override
            public void on_start(String text_lower_case)
            {
            }

            @Override
            public List<Address> request(String text_lower_case) throws Exception
            {
                final List<Address> result;

                // restrict the search to the area around the known points, with a margin
                if (search_min_lat != null && search_min_lon != null && search_max_lat != null && search_max_lon != null)
                {
                    // At most 20 addresses are requested inside the padded box; the call can
                    // throw, which SearchFieldView passes to on_error.
                    result = geocoder.getFromLocationName
                    (
                            text_lower_case
                        ,   20
                        ,   search_min_lat - 0.2
                        ,   search_min_lon - 0.2
                        ,   search_max_lat + 0.2
                        ,   search_max_lon + 0.2
                    );
                }
                else
                {
                    // Without any points the search runs unbounded.
                    result = geocoder.getFromLocationName(text_lower_case, 20);
                }

                Log.d(LOG_TAG, "geocoder result: " + result);

                return result;
            }

            @Override
            public void on_result(List<Address> addresses)
            {
                // An empty or null result hides the list rather than showing an empty popup.
                if (addresses != null && !addresses.isEmpty())
                {
                    ArrayAdapter<Address> adapter = new ArrayAdapter<Address>(DeliveryMapActivity.this, R.layout.item_spinner_map_search, addresses)
                    {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent)
                        {
                            // Reuses the adapter's row view and replaces its text with the first
                            // address line.
                            final View view = super.getView(position, convertView, parent);

                            if (view instanceof TextView)
                            {
                                ((TextView) view).setText(addresses.get(position).getAddressLine(0));
                                // Stores the Address on the row so the click listener can read it
                                // back.
                                view.setTag(addresses.get(position));
                            }

                            return view;
                        }
                    };

                    popupWindow.setAdapter(adapter);
                    popupWindow.show();
                }
                else
                {
                    popupWindow.setAdapter(null);
                    popupWindow.dismiss();
                }
            }

            @Override
            public void on_error(Throwable t)
            {
                Log.e(LOG_TAG, "geocoder error: " + t.getMessage());
            }
        });


        popupWindow.setOnItemClickListener((parent, view, position, id) ->
        {
            // The listener reads the Address from the row tag that getView set.
            final Object data = view.getTag();

            if (map != null && data instanceof Address)
            {
                Address address = (Address) data;

                // Zoom level 18 puts the map at street level around the chosen address.
                CameraUpdate camera_update = CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), 18);

                map.moveCamera(camera_update);

                search_field.hideKeyboard();

                popupWindow.dismiss();
            }
        });


        progress_frame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        // Hides the spinner that onCreate showed while the icons and map were loading.
        progress_frame.setVisibility(View.GONE);

        this.map = map;


        clusterManager = new ClusterManager<>(this, map);

        // Clusters by on-screen distance between items, without keeping a zoom hierarchy.
        clusterManager.setAlgorithm(new NonHierarchicalDistanceBasedAlgorithm<>());


        clusterManager.setRenderer(new DefaultClusterRenderer<ClusterItem>(this, map, clusterManager)
        {
            @Override
            protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions)
            {
                if (item instanceof PickUpPointClusterMarker)
                {
                    // Looks up the icon by the office's type id. Each value was filled before the
                    // map started, but a type id that is missing from the type table finds no
                    // entry.
                    markerOptions.icon(marker_icon_factory.offices.get(((PickUpPointClusterMarker) item).officeEx.office.type));
                }
                else if (item instanceof PickUpSetClusterMarker)
                {
                    final int res_id;

                    // Sets of two to five offices get a numbered icon and larger sets share one
                    // icon; only sets with at least two offices are added, so case 1 does not
                    // occur with this data.
                    switch (((PickUpSetClusterMarker) item).size())
                    {
                        case 1: res_id = R.drawable.marker_pick_up_point_default; break;
                        case 2: res_id = R.drawable.marker_pick_up_point_default_2; break;
                        case 3: res_id = R.drawable.marker_pick_up_point_default_3; break;
                        case 4: res_id = R.drawable.marker_pick_up_point_default_4; break;
                        case 5: res_id = R.drawable.marker_pick_up_point_default_5; break;
                        default: res_id = R.drawable.marker_pick_up_point_default_x; break;
                    }

                    markerOptions.icon(marker_icon_factory.defaults.get(res_id));
                }
                else
                {
                    // Postamats use the plain single-point default icon.
                    markerOptions.icon(marker_icon_factory.defaults.get(R.drawable.marker_pick_up_point_default));
                }

                super.onBeforeClusterItemRendered(item, markerOptions);
            }
        });


        clusterManager.getMarkerCollection().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoWindow(Marker marker)
            {
                // Inflates a new view for every marker shown; the text joins the title and, when
                // present, a newline and the snippet.
                final View v = LayoutInflater.from(DeliveryMapActivity.this).inflate(R.layout.frame_map_marker_delivery, null);

                final String title = marker.getTitle();
                final String snippet = marker.getSnippet();

                ((TextView) v.findViewById(R.id.text))
                        .setText
                        (
                                (title != null ? title : "") + ((snippet != null) ? ('\n' + snippet) : "")
                        )
                ;

                return v;
            }

            // Never used, because getInfoWindow always returns a view.
            @Override
            public View getInfoContents(Marker marker)
            {
                return null;
            }
        });


        clusterManager.setOnClusterItemClickListener(item ->
        {
            // Postamat markers need no extra data, so only office markers trigger a details fetch.
            if (item instanceof PickUpPointClusterMarker || item instanceof PickUpSetClusterMarker)
            {
                final ArrayList<DeliveryOffices.OfficeEx> officeExes = new ArrayList<>();

                if (item instanceof PickUpPointClusterMarker)
                {
                    officeExes.add(((PickUpPointClusterMarker) item).officeEx);
                }
                else
                {
                    officeExes.addAll(((PickUpSetClusterMarker) item).set);
                }

                // If any office lacks details, details are requested again for every office in the
                // marker, including those that already have them.
                boolean all_offices_with_details = true;

                for (DeliveryOffices.OfficeEx ex : officeExes)
                {
                    if (ex.details == null)
                    {
                        all_offices_with_details = false;
                        break;
                    }
                }



                if (!all_offices_with_details)
                {
                    Single.create((SingleOnSubscribe<HashMap<Long, DeliveryOfficeDetailsResponse.Details>>) emitter ->
                    {
                        StringBuilder sb = new StringBuilder();

                        for (DeliveryOffices.OfficeEx ex : officeExes)
                        {
                            if (sb.length() != 0)
                            {
                                sb.append(',');
                            }
                            // Office ids are joined with commas, for example "12,40,57", so a
                            // single call covers the whole set.
                            sb.append(ex.office.id);
                        }

                        // Runs a blocking Retrofit call, which is why the Single subscribes on the
                        // io scheduler.
                        Response<DeliveryOfficeDetailsResponse> response = app.getNlApi().getDeliveryOfficeDetails(sb.toString()).execute();

                        // A missing response, body or details map is reported as an error, so the
                        // observer sees one outcome either way.
                        if (response != null && response.body() != null && response.body().details != null)
                        {
                            emitter.onSuccess(response.body().details);
                        }
                        else
                        {
                            Log.e(LOG_TAG, "PIO error");

                            emitter.onError(new Exception("Ошибка получения данных"));
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<HashMap<Long, DeliveryOfficeDetailsResponse.Details>>()
                    {
                        @Override
                        public void onSubscribe(Disposable d)
                        {
                            // Registering the subscription lets onDestroy cancel the call before
                            // its result reaches a finished activity.
                            disposables.add(d);
                        }

                        @Override
                        public void onSuccess(HashMap<Long, DeliveryOfficeDetailsResponse.Details> result)
                        {
                            // Matches each returned id to its office in this marker; ids not found
                            // in the marker are ignored.
                            for (Map.Entry<Long, DeliveryOfficeDetailsResponse.Details> entry : result.entrySet())
                            {
                                for (DeliveryOffices.OfficeEx ex : officeExes)
                                {
                                    if (ex.office.id == entry.getKey())
                                    {
                                        ex.details = entry.getValue();
                                        break;
                                    }
                                }
                            }


                            // Tells the cluster manager that the item changed and re-clusters, so
                            // markers are rendered again with the new details.
                            clusterManager.updateItem(item);
                            clusterManager.cluster();
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            Log.e(LOG_TAG, "PIO onError: " + e.getMessage());

                            // The failure reaches the user only as a toast showing the exception
                            // message.
                            Toast.makeText(DeliveryMapActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            // Returning false keeps the default marker click behaviour, so the info window still
            // opens right away.
            return false;
        });


        // The dialog is built once and reused for every set marker; choosing a point in it calls
        // finish_with_result.
        final DeliveryPickUpPointsDialog dialog = new DeliveryPickUpPointsDialog(DeliveryMapActivity.this, this::finish_with_result);


        // A single office or postamat is returned straight away, while a set first opens the
        // dialog so the user can pick one of its members.
        clusterManager.setOnClusterItemInfoWindowClickListener(item ->
        {
            if (item instanceof PickUpPointClusterMarker)
            {
                finish_with_result(((PickUpPointClusterMarker) item).officeEx);
            }
            else if (item instanceof PickUpSetClusterMarker)
            {
                dialog.show();
                dialog.setPoints(((PickUpSetClusterMarker) item).set);
            }
            else if (item instanceof PostamatClusterMarker)
            {
                finish_with_result(((PostamatClusterMarker) item).postamat);
            }
        });


        // The cluster manager re-clusters when the camera stops and receives marker clicks, which
        // feed the cluster item listeners above.
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);


        // Running sums of every placed point, used to center the camera on their average.
        float lat_mid = 0.0f;
        float lon_mid = 0.0f;
        int lat_mid_count = 0;


        if (postamats != null)
        {
            for (CityPostResponse.Postamat postamat : postamats)
            {
                if (postamat.latitude == null || postamat.longitude == null)
                {
                    continue;
                }

                lat_mid += postamat.latitude;
                lon_mid += postamat.longitude;
                lat_mid_count++;


                clusterManager.addItem(new PostamatClusterMarker(postamat));
            }
        }


        if (delivery_offices != null && delivery_offices.offices != null && !delivery_offices.offices.isEmpty())
        {
            final ArrayList<DeliveryOffices.OfficeEx> officeExes_all = new ArrayList<>();
            final ArrayList<ClusterItem> clusterItems_set = new ArrayList<>();
            final HashSet<ClusterItem> clusterItems_point = new HashSet<>();

            // Every office joins the average, even one that ends up inside a set.
            for (DeliveryOffices.Office office : delivery_offices.offices)
            {
                lat_mid += office.lat;
                lon_mid += office.lon;
                lat_mid_count++;

                // Attaches the office's type to it; details start as null and are fetched on first
                // tap.
                final DeliveryOffices.Type type = delivery_offices.getType(office.type);

                officeExes_all.add(new DeliveryOffices.OfficeEx(office, type, null));
            }

            Log.d(LOG_TAG, "offices total=" + officeExes_all.size());


            // group offices lying within MIN_DISTANCE of each other into one marker
            while (officeExes_all.size() > 0)
            {
                // Greedy grouping: the first remaining office seeds a group, and each later office
                // joins it if it lies within MIN_DISTANCE of the group's current centroid. With A
                // as seed, B 20 m east joins, and the centroid moves 10 m east; then C, 35 m east
                // of A, is 25 m from the centroid and joins too.
                PickUpSetClusterMarker master_item = new PickUpSetClusterMarker(officeExes_all.get(0));

                for (int n=1; n<officeExes_all.size(); n++)
                {
                    DeliveryOffices.OfficeEx ex = officeExes_all.get(n);

                    if (!master_item.contain(ex))
                    {
                        if (master_item.distance(ex) <= MIN_DISTANCE)
                        {
                            master_item.add(ex);
                        }
                    }
                }


                // A lone office becomes a point marker with its type icon, and a group of two or
                // more becomes a set marker.
                if (master_item.size() > 1)
                {
                    clusterItems_set.add(master_item);
                }
                else
                {
                    clusterItems_point.add(new PickUpPointClusterMarker(master_item.set.iterator().next()));
                }

                // Removes the seed and every member, so each pass shrinks the list and the loop
                // ends.
                officeExes_all.removeAll(master_item.set);
            }

            Log.d(LOG_TAG, "offices clusters=" + clusterItems_set.size() + " single=" + clusterItems_point.size());


            clusterManager.addItems(clusterItems_set);
            clusterManager.addItems(clusterItems_point);
        }



        if (lat_mid_count > 0)
        {
            // Averages in float; points (55.0, 37.0) and (56.0, 38.0) center the camera on (55.5,
            // 37.5).
            lat_mid /= lat_mid_count;
            lon_mid /= lat_mid_count;

            // Moves the camera without setting a zoom level, so the map keeps its current zoom.
            CameraUpdate camera_update = CameraUpdateFactory.newLatLng(new LatLng(lat_mid, lon_mid));

            map.moveCamera(camera_update);
        }
        else
        {
            // No valid point on the map leaves the camera where it is and shows a toast.
            Toast.makeText(this, "Пункты выдачи не найдены", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Emits a postamat or an office on the delivery view model's subject, then closes, so the
     * result goes through the view model and is not passed back through the intent.
     */
    private void finish_with_result(Serializable result)
    {
        app.getDeliveryVM2().map_subject.onNext(result);

        finish();
    }

    @Override
    public void onBackPressed()
    {
        // The first back press only closes the open address list.
        if (popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (map_view_created)
        {
            map_view.onResume();
        }
    }

    @Override
    protected void onPause()
    {
        // Pauses the map before the activity itself, the reverse of onResume's order.
        if (map_view_created)
        {
            map_view.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (map_view_created)
        {
            map_view.onDestroy();
        }

        super.onDestroy();

        // Cancels any detail request still running, so its callbacks do not act on the destroyed
        // activity.
        disposables.dispose();
    }
}
