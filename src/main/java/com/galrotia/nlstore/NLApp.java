/*
 * Sets up the app's process-wide services once in onCreate and hands them out through getters
 * afterwards. onCreate builds a Room database, an OkHttp client with a cookie jar and fixed
 * headers, and a Retrofit NLApi that parses JSON with the shared gson. It then starts push
 * registration, Mindbox customer tracking, the map key and the location manager. Each view-model
 * getter creates its object on first call with this app as argument and returns that same object
 * afterwards. The NLApi, database and cookie jar getters return null until onCreate has run, and
 * onTerminate marks the lifecycle destroyed before it clears order history and closes the
 * database.
 */
package com.galrotia.nlstore;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.room.Room;

import cloud.mindbox.mindbox_firebase.MindboxFirebase;
import cloud.mindbox.mobile_sdk.Mindbox;
import cloud.mindbox.mobile_sdk.MindboxConfiguration;
import cloud.mindbox.mobile_sdk.pushes.MindboxPushService;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.data.NLRoomDB;
import com.galrotia.nlstore.module.app.AnalyticsVM;
import com.galrotia.nlstore.module.app.AppSettingsVM;
import com.galrotia.nlstore.module.baa.BaaVM;
import com.galrotia.nlstore.module.banners.BannersVM;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.contacts.ContactsVM;
import com.galrotia.nlstore.module.cookies.CookieMonster;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;
import com.galrotia.nlstore.module.delivery2.CreateOrderRequest;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.delivery2.ValidateOrderRequest;
import com.galrotia.nlstore.module.delivery2.templates.TemplatesVM2;
import com.galrotia.nlstore.module.devices.DevicesVM;
import com.galrotia.nlstore.module.dowline2.Downline2VM;
import com.galrotia.nlstore.module.history.OrderHistoryVM;
import com.galrotia.nlstore.module.history.feedback.FeedbackVM;
import com.galrotia.nlstore.module.mindbox.SDK.MindboxSDKVM;
import com.galrotia.nlstore.module.notification_center.NotificationCenterVM;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.module.products.availability.AvailabilityVM;
import com.galrotia.nlstore.module.products.certificates.CertificateVM;
import com.galrotia.nlstore.module.products.recommendations.ProductRecommendationsVM;
import com.galrotia.nlstore.module.products.reviews.ProductReviewVM;
import com.galrotia.nlstore.module.promo.PromoVM;
import com.galrotia.nlstore.module.starter_offers.StarterOffersVM;
import com.galrotia.nlstore.module.sun_city.SunCityVM;
import com.galrotia.nlstore.module.user.MoneyBalance;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.module.user.client_list.ClientListVM;
import com.galrotia.nlstore.module.user.registration.RegisterVM;
import com.galrotia.nlstore.module.user.restore.RestoreVM;
import com.galrotia.nlstore.network.NLApi;
import com.galrotia.nlstore.network.serializers.BadDeliveryStoreDeserializer;
import com.galrotia.nlstore.network.serializers.BadIntArrayDeserializer;
import com.galrotia.nlstore.network.serializers.DateDeserializer;
import com.galrotia.nlstore.network.serializers.MoneyBalanceDeserializer;
import com.galrotia.nlstore.network.serializers.ValidateOrderRequestSerializer;
import com.pushwoosh.Pushwoosh;
import com.yandex.mapkit.MapKitFactory;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Acts as its own LifecycleOwner, so observers can be tied to the process rather than a screen;
 * its state is set by hand in onCreate and onTerminate.
 */
public class NLApp extends Application implements LifecycleOwner {

    private static final String LOG_TAG = "NLAPP_MAIN";

    /**
     * Shared Gson for Retrofit and any other caller. Gson matches registered types exactly, so the
     * int-array adapter applies only to values typed ArrayList<Integer>, not List<Integer>. Both
     * ValidateOrderRequest and CreateOrderRequest are written by ValidateOrderRequestSerializer.
     * setLenient makes the reader accept JSON that strict parsing would reject.
     */
    public static final Gson gson = new GsonBuilder()
        .registerTypeAdapter(Date.class, new DateDeserializer())
        .registerTypeAdapter(new TypeToken<ArrayList<Integer>>() {
        }.getType(), new BadIntArrayDeserializer())
        .registerTypeAdapter(MoneyBalance.class, new MoneyBalanceDeserializer())
        .registerTypeAdapter(ValidateOrderRequest.class, new ValidateOrderRequestSerializer())
        .registerTypeAdapter(CityPostResponse.Store.class, new BadDeliveryStoreDeserializer())
        .registerTypeAdapter(CreateOrderRequest.class, new ValidateOrderRequestSerializer())
        .setLenient().create();

    /**
     * Built once in onCreate and returned by the getters near the end of the class.
     */
    private NLRoomDB nlRoomDB;
    private NLApi nlApi;
    private CookieMonster cookieMonster;

    /**
     * Read only by is_location_option_enable; null until onCreate sets it.
     */
    private LocationManager location_manager;
    private LifecycleRegistry lifecycle_registry;
    /**
     * Each view-model field stays null until its getter first runs, then keeps that one instance
     * for the process lifetime.
     */
    private UserVM userVM;
    private AppSettingsVM appSettingsVM;
    private RegisterVM registerVM;
    private ClientListVM clientListVM;
    private BannersVM bannersVM;
    private CityVM cityVM;
    private ContactsVM contactsVM;
    private AvailabilityVM availabilityVM;
    private DeliveryVM2 deliveryVM2;
    private OrderHistoryVM orderHistoryVM;
    private AnalyticsVM analyticsVM;
    private TemplatesVM2 templatesVM;
    private SunCityVM sunCityVM;
    private Downline2VM downline2VM;
    private FeedbackVM feedbackVM;
    private MindboxSDKVM mindboxSDKVM;
    private CatalogVM catalogVM;
    private StarterOffersVM starterOffersVM;
    private DevicesVM devicesVM;
    private ProductReviewVM productReviewVM;
    private CertificateVM certificateVM;
    private ProductRecommendationsVM productRecommendationsVM;
    private NotificationCenterVM notificationCenterVM;
    private BaaVM baaVM;
    private PromoVM promoVM;
    private RestoreVM restoreVM;

    @Override
    public void onCreate() {
        super.onCreate();

        // Firebase is set up before the Mindbox init below, which registers MindboxFirebase as its
        // push service.
        FirebaseApp.initializeApp(this);

        // Runs before anything reads NLPrefs, so when isFirstTime reports true the later device
        // UUID and installation ID reads see the cleared preferences.
        if (NLPrefs.isFirstTime(this)) {
            NLPrefs.clear(this);
        }

        // allowMainThreadQueries turns off Room's check that throws on main-thread queries, so
        // callers may query from the UI thread. fallbackToDestructiveMigration drops and recreates
        // the tables when the schema version changes with no migration given, losing stored rows.
        nlRoomDB = Room.
                databaseBuilder(getApplicationContext(), NLRoomDB.class, "nl_database").
                allowMainThreadQueries().
                fallbackToDestructiveMigration().
                build();

        final HttpLoggingInterceptor logging_interceptor = new HttpLoggingInterceptor();
        // BuildConfig.DEBUG is false in this build, so the level is NONE and no bodies are logged.
        logging_interceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        final String base_url = "https://www.shop.example/catalog/mobileapp/";

        cookieMonster = new CookieMonster(this);

        // callTimeout caps the whole call at 60 seconds, so a slow response cannot run longer than
        // that in total, even though the read timeout alone also allows 60.
        final OkHttpClient ok_http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> {

                    final Request original_request = chain.request();
                    // addHeader appends rather than replaces, so a request that already sets
                    // Referer or X-SOURCE would carry the header twice.
                    final Request request_builder = original_request.newBuilder()
                            .addHeader("Referer", "https://www.shop.example")
                            .addHeader("X-SOURCE", "mobile")
                            .method(original_request.method(), original_request.body())
                            .build();

                    return chain.proceed(request_builder);

                })
                .addInterceptor(logging_interceptor)
                .cookieJar(cookieMonster)
                .build();

        // The main executor makes enqueued Callback methods run on the UI thread. Retrofit asks
        // converter factories in the order they are added.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base_url)
                .client(ok_http)
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        nlApi = retrofit.create(NLApi.class);

        // Calls cookieMonster.nlstar once on an IO thread so onCreate does not wait on it. The
        // result is dropped, and since subscribe has no error consumer, an exception from nlstar
        // goes to RxJavaPlugins.onError.
        Observable.just(true).subscribeOn(Schedulers.io())
                .map(times -> cookieMonster.nlstar()).subscribe();

        Pushwoosh.getInstance().registerForPushNotifications();

        // shouldCreateCustomer and subscribeCustomerIfCreated ask Mindbox to create the customer
        // and subscribe it when it is new.
        MindboxConfiguration.Builder mindbox_builder = new MindboxConfiguration.Builder(NLApp.this, "api.mindbox.ru", "YOUR_MINDBOX_ENDPOINT_ID")
                .shouldCreateCustomer(true)
                .subscribeCustomerIfCreated(true);

        // The stored device UUID and installation ID are handed to Mindbox only when present; a
        // null from either read leaves that builder setting untouched.
        String uuid = NLPrefs.readOrNullDeviceUUID(NLApp.this);
        if (uuid != null)
            mindbox_builder.setPreviousDeviceUuid(uuid);

        String install = NLPrefs.readInstallationID(NLApp.this);
        if (install != null)
            mindbox_builder.setPreviousInstallationId(install);

        MindboxConfiguration mindboxConfiguration = mindbox_builder.build();

        // The double-brace list is an anonymous ArrayList subclass holding one push service,
        // MindboxFirebase.
        Mindbox.INSTANCE.init(NLApp.this, mindboxConfiguration, new ArrayList<MindboxPushService>() {{
            add(MindboxFirebase.INSTANCE);
        }});

        // The callback is a Kotlin function type, so it must return Unit.INSTANCE; it only logs
        // each UUID it receives.
        Mindbox.INSTANCE.subscribeDeviceUuid(s -> {
            Log.i("MindboxDeviceUUID", s);
            return Unit.INSTANCE;
        });

        location_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY");

        // Set last in onCreate, so getLifecycle returns null until here. Moving to CREATED and
        // then STARTED makes observers added later get both events.
        lifecycle_registry = new LifecycleRegistry(this);
        lifecycle_registry.setCurrentState(Lifecycle.State.CREATED);

        lifecycle_registry.setCurrentState(Lifecycle.State.STARTED);

    }

    /**
     * Returns true when either the GPS or the network provider is on. Example: GPS off and network
     * on gives false || true, which is true.
     */
    public boolean is_location_option_enable() {

        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider is checked in its own try, so an exception from one, or a null manager
        // before onCreate, counts that provider as off without skipping the other.
        try {
            gps_enabled = location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch(Exception ignored) { }

        try {
            network_enabled = location_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch(Exception ignored) { }

        if(gps_enabled || network_enabled) {
            return true;
        }

        return false;
    }

    //Методы получения ложика работы с сетью
    public AnalyticsVM getAnalyticsVM() {
        // Builds the analytics view-model on first call and returns the same one afterwards.
        if (analyticsVM == null)
            analyticsVM = new AnalyticsVM(this);
        return analyticsVM;
    }

    /**
     * synchronized locks this app, so two threads racing on the first call still create only one
     * instance; the other synchronized getters below follow the same pattern.
     */
    public synchronized AppSettingsVM getAppSettingsVM() {
        if (appSettingsVM == null)
            appSettingsVM = new AppSettingsVM(this);
        return appSettingsVM;
    }

    public synchronized UserVM getUserVM() {
        if (userVM == null)
            userVM = new UserVM(this);
        return userVM;
    }

    public synchronized RegisterVM getRegisterVM() {
        if (registerVM == null)
            registerVM = new RegisterVM(this);
        return registerVM;
    }

    public synchronized ClientListVM getClientListVM() {
        if (clientListVM == null)
            clientListVM = new ClientListVM(this);
        return clientListVM;
    }

    public synchronized BannersVM getBannersVM() {
        if (bannersVM == null)
            bannersVM = new BannersVM(this);
        return bannersVM;
    }

    public synchronized CityVM getCityVM() {
        if (cityVM == null)
            cityVM = new CityVM(this);
        return cityVM;
    }

    public synchronized ContactsVM getContactsVM() {
        if (contactsVM == null)
            contactsVM = new ContactsVM(this);
        return contactsVM;
    }

    public synchronized AvailabilityVM getAvailabilityVM() {
        if (availabilityVM == null)
            availabilityVM = new AvailabilityVM(this);
        return availabilityVM;
    }

    /**
     * Shared delivery view-model, so every screen that calls this sees the same instance and
     * state.
     */
    public synchronized DeliveryVM2 getDeliveryVM2() {
        if (deliveryVM2 == null)
            deliveryVM2 = new DeliveryVM2(this);
        return deliveryVM2;
    }

    /**
     * This is the only view-model onTerminate clears, and only when this getter has already
     * created it.
     */
    public synchronized OrderHistoryVM getOrderHistoryVM() {
        if (orderHistoryVM == null)
            orderHistoryVM = new OrderHistoryVM(this);
        return orderHistoryVM;
    }

    public synchronized TemplatesVM2 getTemplatesVM() {
        if (templatesVM == null)
            templatesVM = new TemplatesVM2(this);
        return templatesVM;
    }

    public synchronized SunCityVM getSunCityVM() {
        if (sunCityVM == null)
            sunCityVM = new SunCityVM(this);
        return sunCityVM;
    }

    public synchronized Downline2VM getDownline2VM() {
        if (downline2VM == null)
            downline2VM = new Downline2VM(this);
        return downline2VM;
    }

    public synchronized FeedbackVM getFeedbackVM() {
        if (feedbackVM == null)
            feedbackVM = new FeedbackVM(this);
        return feedbackVM;
    }

    public synchronized MindboxSDKVM getMindboxSDKVM() {
        if (mindboxSDKVM == null)
            mindboxSDKVM = new MindboxSDKVM(this);
        return mindboxSDKVM;
    }

    public synchronized CatalogVM getCatalogVM() {
        if (catalogVM == null)
            catalogVM = new CatalogVM(this);
        return catalogVM;
    }

    public synchronized StarterOffersVM getStarterOffersVM() {
        if (starterOffersVM == null)
            starterOffersVM = new StarterOffersVM(this);
        return starterOffersVM;
    }

    public synchronized DevicesVM getDevicesVM(){
        if (devicesVM == null)
            devicesVM = new DevicesVM(this);
        return devicesVM;
    }

    public synchronized ProductReviewVM getProductReviewVM(){
        if (productReviewVM == null)
            productReviewVM = new ProductReviewVM(this);
        return productReviewVM;
    }

    public synchronized CertificateVM getCertificateVM(){
        if (certificateVM == null)
            certificateVM = new CertificateVM(this);
        return certificateVM;
    }

    public synchronized ProductRecommendationsVM getProductRecommendationsVM(){
        if (productRecommendationsVM == null)
            productRecommendationsVM = new ProductRecommendationsVM(this);
        return productRecommendationsVM;
    }

    public synchronized NotificationCenterVM getNotificationCenterVM(){
        if (notificationCenterVM == null)
            notificationCenterVM = new NotificationCenterVM(this);
        return notificationCenterVM;
    }

    public synchronized BaaVM getBaaVM(){
        if (baaVM == null)
            baaVM = new BaaVM(this);
        return baaVM;
    }

    public synchronized PromoVM getPromoVM(){
        if (promoVM == null)
            promoVM = new PromoVM(this);
        return promoVM;
    }

    /**
     * Like the getters above, each call after the first returns the instance made on that first
     * call.
     */
    public synchronized RestoreVM getRestoreVM(){
        if (restoreVM == null)
            restoreVM = new RestoreVM(this);
        return restoreVM;
    }

    @Override
    public void onTerminate() {
        // DESTROYED is set first so observers tied to this lifecycle stop before the order history
        // is cleared and the database closed.
        lifecycle_registry.setCurrentState(Lifecycle.State.DESTROYED);
        if (orderHistoryVM != null) orderHistoryVM.clear();
        // After this, getNlDb still returns the closed database.
        nlRoomDB.close();
        System.gc();
        super.onTerminate();
    }

    //Методы получения сетевой части приложения
    public CookieMonster getCookieMonster() {
        // The same cookie jar the OkHttp client uses, so cookies it stores are the ones sent with
        // NLApi requests.
        return cookieMonster;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // Null before onCreate has created the registry.
        return lifecycle_registry;
    }

    /**
     * Null before onCreate; afterwards each call returns the one Retrofit proxy, whose callbacks
     * run on the UI thread.
     */
    public NLApi getNlApi() {
        return nlApi;
    }

    /**
     * Null before onCreate; the returned database allows main-thread queries.
     */
    public NLRoomDB getNlDb() {
        return nlRoomDB;
    }

}
