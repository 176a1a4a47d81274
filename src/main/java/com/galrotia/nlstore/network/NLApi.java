/*
 * Declares a Retrofit service interface for the store app. Each method describes one HTTP request
 * and returns a Call that the caller runs with execute or enqueue. Relative paths resolve against
 * the base URL the Retrofit instance is built with. Methods whose annotation holds a full address
 * go straight to that host, so one proxy reaches several backends. Some endpoints take credentials
 * as explicit header parameters (an Authorization token, or a cookie plus a CSRF token), while the
 * rest send only what the shared HTTP client adds.
 */
package com.galrotia.nlstore.network;

import com.galrotia.nlstore.module.baa.Answer;
import com.galrotia.nlstore.module.baa.NGLoginRequest;
import com.galrotia.nlstore.module.baa.NgLoginResponse;
import com.galrotia.nlstore.module.baa.Program;
import com.galrotia.nlstore.module.baa.ProgramSelectPOSTRequest;
import com.galrotia.nlstore.module.baa.ProgramSelected;
import com.galrotia.nlstore.module.banners.Banner;
import com.galrotia.nlstore.module.banners.NgBanner;
import com.galrotia.nlstore.module.banners.NgOrderFlagsResponse;
import com.galrotia.nlstore.module.cities.CityListResponse;
import com.galrotia.nlstore.module.cities.CityResponse;
import com.galrotia.nlstore.module.cities.RegistrationGeoChoices;
import com.galrotia.nlstore.module.cities._deprecated.City;
import com.galrotia.nlstore.module.cities._deprecated.CityAutocomplete;
import com.galrotia.nlstore.module.contacts.MapPoint;
import com.galrotia.nlstore.module.contacts.RegionInfo;
import com.galrotia.nlstore.module.contacts.RegionItem;
import com.galrotia.nlstore.module.delivery2.CartRequest;
import com.galrotia.nlstore.module.delivery2.CartResponse;
import com.galrotia.nlstore.module.delivery2.CartShareCreateResponse;
import com.galrotia.nlstore.module.delivery2.CartShareResponse;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;
import com.galrotia.nlstore.module.delivery2.CityRequest;
import com.galrotia.nlstore.module.delivery2.CreateOrderRequest;
import com.galrotia.nlstore.module.delivery2.CreateOrderResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryOfficeDetailsResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryTypesRequest;
import com.galrotia.nlstore.module.delivery2.DeliveryTypesResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryVariantRequest;
import com.galrotia.nlstore.module.delivery2.DeliveryVariantResponse;
import com.galrotia.nlstore.module.delivery2.ValidateOrderRequest;
import com.galrotia.nlstore.module.delivery2.ValidateOrderResponse;
import com.galrotia.nlstore.module.delivery2.templates.Template;
import com.galrotia.nlstore.module.delivery2.templates.TemplateForm;
import com.galrotia.nlstore.module.devices.DeviceInfo;
import com.galrotia.nlstore.module.devices.DevicesDeleteRequest;
import com.galrotia.nlstore.module.devices.DevicesPostRequest;
import com.galrotia.nlstore.module.dowline2.Downline2Response;
import com.galrotia.nlstore.module.history.NgOrderHistoryResponse;
import com.galrotia.nlstore.module.history.OrderHistoryDetailsResponse;
import com.galrotia.nlstore.module.history.OrderHistoryDocumentType;
import com.galrotia.nlstore.module.history.OrderHistoryResponse;
import com.galrotia.nlstore.module.history.OrderQR;
import com.galrotia.nlstore.module.history.feedback.FeedbackOrderRequest;
import com.galrotia.nlstore.module.history.feedback.FeedbackOrderResponse;
import com.galrotia.nlstore.module.history.feedback.FeedbackProductRequest;
import com.galrotia.nlstore.module.history.feedback.FeedbackProductResponse;
import com.galrotia.nlstore.module.mindbox.AzureRequest;
import com.galrotia.nlstore.module.mindbox.ClickRequest;
import com.galrotia.nlstore.module.mindbox.InstallRequest2;
import com.galrotia.nlstore.module.mindbox.LoginRequest2;
import com.galrotia.nlstore.module.mindbox.MindboxRegisterResponse;
import com.galrotia.nlstore.module.mindbox.events.SetCartRequest;
import com.galrotia.nlstore.module.mindbox.events.ViewCategoryRequest;
import com.galrotia.nlstore.module.mindbox.events.ViewProductRequest;
import com.galrotia.nlstore.module.notification_center.UserNotificationsCountResponse;
import com.galrotia.nlstore.module.notification_center.UserNotificationsResponse;
import com.galrotia.nlstore.module.products.ProductResponse;
import com.galrotia.nlstore.module.products.availability.AvailabilityResponse;
import com.galrotia.nlstore.module.products.certificates.Certificate;
import com.galrotia.nlstore.module.products.recommendations.ProductRecommendationsResponse;
import com.galrotia.nlstore.module.products.reviews.ProductReviewResponse;
import com.galrotia.nlstore.module.promo.PromoResponse;
import com.galrotia.nlstore.module.promo.PromoTicket;
import com.galrotia.nlstore.module.starter_offers.StartOffersResponse;
import com.galrotia.nlstore.module.sun_city.SunCityActive;
import com.galrotia.nlstore.module.sun_city.SunCityGetResponse;
import com.galrotia.nlstore.module.sun_city.SunCityPostRequest;
import com.galrotia.nlstore.module.user.ClientInfoResponse;
import com.galrotia.nlstore.module.user.GetManagerResponse;
import com.galrotia.nlstore.module.user.LoginResponse;
import com.galrotia.nlstore.module.user.ManagerInfoResponse;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.ReferralLink;
import com.galrotia.nlstore.module.user.client_list.Client;
import com.galrotia.nlstore.module.user.client_list.ClientListItemRequest;
import com.galrotia.nlstore.module.user.client_list.ClientListItemResponse;
import com.galrotia.nlstore.module.user.client_list.ClientListResponse;
import com.galrotia.nlstore.module.user.registration.AddNewClientResponse;
import com.galrotia.nlstore.module.user.registration.AuthSelfRegisterResponse;
import com.galrotia.nlstore.module.user.registration.CardsResponse;
import com.galrotia.nlstore.module.user.registration.CicCreateResponse;
import com.galrotia.nlstore.module.user.registration.RegisterMetadata;
import com.galrotia.nlstore.module.user.registration.StatusCards;
import com.galrotia.nlstore.module.user.registration.StatusClient;
import com.galrotia.nlstore.module.user.restore.ConfirmCodeRequest;
import com.galrotia.nlstore.module.user.restore.GetCodeRequest;
import com.galrotia.nlstore.module.user.restore.GetCodeResponse;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Each returned Call can be executed or enqueued only once, so a retry must use clone() or call
 * the method again; failures reach the caller as an exception or callback, not as a null result.
 */
public interface NLApi {

    /**
     * Interface fields are implicitly public static final. The full ng-host addresses further down
     * repeat this prefix as literal strings rather than using the constant, so editing it does not
     * move those endpoints.
     */
    String NG_BASE_URL = "https://ng.shop.example/ru/api/";

    //region Auth
    @POST("login/")
    @FormUrlEncoded
    Call<LoginResponse> loginUser(
            @Field("login") String login,
            @Field("password") String password);

    /**
     * Posts to the same path as loginUser but sends only the unregistered field, so the server
     * tells the two requests apart by which form fields are present.
     */
    @POST("login/")
    @FormUrlEncoded
    Call<LoginResponse> loginUnregisteredUser(
            @Field("unregistered") String isUnregistered);

    /**
     * Carries no parameters, so which profile comes back depends on the session or credentials the
     * HTTP client attaches.
     */
    @GET("profile/")
    Call<Profile> getLoggedUserInfo();
    //endregion

    //region Products
    @GET("products/")
    Call<ProductResponse> getProducts(@Query("hash") String hash);

    /**
     * The absolute address overrides the base URL, so the whole catalog is fetched as one JSON
     * document from the CDN and parsed into the same ProductResponse type that getProducts
     * returns.
     */
    @GET("https://cdn.shop.example/media/catalog/mobileapp/dev/products.json")
    Call<ProductResponse> getProductsJson();

    /**
     * Retrofit requires HEAD methods to return Call<Void>, because the response has no body. Only
     * the status and headers of the catalog file come back, without downloading it.
     */
    @HEAD("https://cdn.shop.example/media/catalog/mobileapp/dev/products.json")
    Call<Void> getProductsHead();

    /**
     * The primitive long is always sent, so there is no way to call this without a city; an id of
     * 7 yields city_id=7.
     */
    @GET("products-availability/")
    Call<AvailabilityResponse> getProductAvailability(@Query("city_id") long cityId);

    /**
     * Both ints are substituted into the path, so cityId 3 and productId 42 produce
     * city/3/product/42/max-benefit/. The converter must find a JSON array, because the result
     * type is a List.
     */
    @GET("https://ng.shop.example/ru/api/store/city/{city_id}/product/{product_id}/max-benefit/")
    Call<List<ProductRecommendationsResponse>> get_product_recommendations(
        @Path("city_id") int cityId,
        @Path("product_id") int productId);

    //endregion

    //region Certificates
    @GET("https://shop.example/api/catalog3/certificates/{category_id}/")
    Call<List<Certificate>> getCertificates(@Path("category_id") int categoryId);
    //endregion

    //region My Orders

    @GET("my-orders/")
    Call<OrderHistoryResponse> getOrderHistory();

    /**
     * This overload hits the same path as the no-argument version and adds two always-present int
     * query parameters. For example, month 4 becomes month=4 next to the given year.
     */
    @GET("my-orders/")
    Call<OrderHistoryResponse> getOrderHistory(@Query("year") int year,
                                               @Query("month") int month);
    //endregion

    //region Order Details
    @GET("my-orders/{type}/{id}/")
    Call<OrderHistoryDetailsResponse> getOrderHistoryDetails(@Path("type") OrderHistoryDocumentType requestType,
                                                             @Path("id") long requestId);
    //endregion

    //region Register new flow
    @POST("registration-manager/")
    @FormUrlEncoded
    Call<AuthSelfRegisterResponse> registerManager(@FieldMap Map<String, String> registerWithManagerData);

    //endregion

    //region Profile
    @POST("https://www.shop.example/api/catalog3/v1/delivery-types/")
    @Headers("X-SOURCE: mobile")
    Call<DeliveryTypesResponse> postDeliveryType(@Body DeliveryTypesRequest request);

    /**
     * HEAD on the site root returns only status and headers, so a completed Call shows whether the
     * host answered without transferring content.
     */
    @HEAD("https://www.shop.example")
    Call<Void> nlstar();
    //endregion

    //region Manager
    @POST("i-need-manager/")
    Call<GetManagerResponse> needManager();

    /**
     * The argument is sent as the form field manager_id even though the parameter has another
     * name, so the server reads it under that key.
     */
    @POST("join-client-club/")
    @FormUrlEncoded
    Call<GetManagerResponse> joinClientClub(@Field("manager_id") String clientClubAddClientHash);

    /**
     * Carries no parameters, so the manager returned is resolved from the session the client
     * sends.
     */
    @GET("manager-brief/")
    Call<ManagerInfoResponse> getManagerInfo();

    /**
     * The converter parses a JSON array into the list; an empty array gives an empty list.
     */
    @GET("ref/")
    Call<List<ReferralLink>> getReferralLinks();

    /**
     * ResponseBody is raw, unconverted bytes (here a contact card), and the caller must close it.
     * A null manager or partner id drops that query parameter.
     */
    @GET("downline/get-vcf-card/")
    Call<ResponseBody> getVCFCard(@Query("manager_id") String managerId,
                                  @Query("partner") String partnerId);

    /**
     * The bonus info is resolved from the session alone, because no identifier is passed.
     */
    @GET("client-bonus-info/")
    Call<ClientInfoResponse> getClientInfo();

    /**
     * Uses an absolute catalog3 address, so it ignores the base URL used by the relative endpoints
     * around it.
     */
    @GET("https://www.shop.example/api/catalog3/v1/client/")
    Call<ClientListResponse> getClientList();

    /**
     * The string id is URL-encoded into the path segment, so characters such as a slash cannot
     * break the path.
     */
    @GET("https://www.shop.example/api/catalog3/v1/client/{client_id}/")
    Call<ClientListItemResponse> getClientListItem(@Path("client_id") String clientId);

    /**
     * PATCH sends the converted request body for one client and returns the resulting Client
     * rather than the list item wrapper returned by the GET above.
     */
    @PATCH("https://www.shop.example/api/catalog3/v1/client/{client_id}/")
    Call<Client> patchClientListItem(
            @Path("client_id") String clientId,
            @Body ClientListItemRequest body
    );

    /**
     * The two ints are always sent. Each QueryMap entry adds name=value using the value's
     * toString; a null map, key or value throws when the call is built. Each List repeats its
     * parameter per element, so cities [1, 2] gives cities=1&cities=2, and a null list adds
     * nothing.
     */
    @GET("downline/get-data/")
    Call<Downline2Response> getDownline2(
            @Query("period_year") int periodYear,
            @Query("period_month") int periodMonth,
            @QueryMap Map<String, Object> queryMap,
            @Query("cities") List<Integer> cities,
            @Query("exclusions") List<String> exclusions,
            @Query("quals") List<Integer> qualifications);
    //endregion

    //region SunHelp
    @POST("v1/sun-help/")
    Call<SunCityActive> postSunCity(@Body SunCityPostRequest request);

    /**
     * Shares its relative path with the POST above and the DELETE below; the HTTP method alone
     * selects the operation.
     */
    @GET("v1/sun-help/")
    Call<SunCityGetResponse> getSunCity();

    /**
     * Returns Call<Void>, so only the status tells the caller whether the record was removed.
     */
    @DELETE("v1/sun-help/")
    Call<Void> deleteSunCity();
    //endregion

    //region MainPage
    @GET("https://www.shop.example/catalog/mobileapp/banners")
    Call<List<Banner>> getBanners();
    //endregion

    //region Notification Center
    @FormUrlEncoded
    @POST("https://shop.example/catalog/mobileapp/notifications/mark-notification-received/")
    Call<ResponseBody> markNotificationReceived(@Field("notification_id") long id,
                                                @Field("device_id") String firebaseToken);

    /**
     * The unread count comes from the session, because no user or device id is sent.
     */
    @GET("https://shop.example/catalog/mobileapp/notifications/user-notifications-unread-count/")
    Call<UserNotificationsCountResponse> getNotificationsUnreadCount();

    @GET
    Call<UserNotificationsResponse> getNotifications(@Url String url);
    //endregion

    //region CART
    @POST("https://www.shop.example/api/catalog3/v1/delivery-variants/")
    @Headers("X-SOURCE: mobile")
    Call<DeliveryVariantResponse> postDeliveryVariant(@Body DeliveryVariantRequest arg);


    /**
     * Reuses DeliveryTypesRequest and DeliveryTypesResponse for the offices endpoint, and unlike
     * its neighbours it sends no X-SOURCE header.
     */
    @POST("https://www.shop.example/api/catalog3/v1/delivery-offices/")
    Call<DeliveryTypesResponse> postDeliveryOffice(@Body DeliveryTypesRequest arg);

    /**
     * Same address as getCart; POST sends the cart body and receives the server's CartResponse.
     */
    @POST("https://www.shop.example/api/catalog3/v1/cart/")
    @Headers("X-SOURCE: mobile")
    Call<CartResponse> postCart(@Body CartRequest arg);

    /**
     * Reads the cart for the current session; the static X-SOURCE header marks the request as
     * coming from the mobile client.
     */
    @GET("https://www.shop.example/api/catalog3/v1/cart/")
    @Headers("X-SOURCE: mobile")
    Call<CartResponse> getCart();

    /**
     * Sends the order data for checking and returns a ValidateOrderResponse without using
     * createOrder's endpoint.
     */
    @POST("https://www.shop.example/api/catalog3/v1/validate-order/")
    @Headers("X-SOURCE: mobile")
    Call<ValidateOrderResponse> validateOrder(@Body ValidateOrderRequest arg);

    /**
     * Retrofit keeps the fixed expect_deep_link query string from the annotation, so every order
     * creation asks for a deep link in its response.
     */
    @POST("https://www.shop.example/api/catalog3/v1/create-order/?expect_deep_link=true")
    @Headers("X-SOURCE: mobile")
    Call<CreateOrderResponse> createOrder(@Body CreateOrderRequest arg);



    /**
     * The parameter is sent as a single ids value, so any joining of several ids has to happen in
     * the caller.
     */
    @GET("https://www.shop.example/api/catalog3/v1/delivery-office-details/")
    Call<DeliveryOfficeDetailsResponse> getDeliveryOfficeDetails(@Query("ids") String id);

    /**
     * The share code is URL-encoded into the path and resolved against the shop host rather than
     * the base URL.
     */
    @GET("https://shop.example/share-cart/{cart_share_code}/")
    Call<CartShareResponse> getSharedCart(@Path("cart_share_code") String code);

    /**
     * The int named code is the city id placed in the path, so city 12 gives starter-offers/12/.
     */
    @GET("https://shop.example/api/catalog3/starter-offers/{city_id}/")
    Call<StartOffersResponse> getStarterOffers(@Path("city_id") int code);

    /**
     * A GET with no body produces the share link data for the cart the session currently holds.
     */
    @GET("https://www.shop.example/api/catalog3/v1/cart-to-url/")
    Call<CartShareCreateResponse> createSharedCart();
    //endregion

    //region BAA programs
    @GET("https://ng.shop.example/ru/api/baa/answers/")
    Call<List<Answer>> baa_answers(
        @Header("Authorization") String loginToken
    );

    /**
     * The token is passed per call as the Authorization header. Retrofit omits a header whose
     * value is null, so a null token sends an unauthenticated request.
     */
    @GET("https://ng.shop.example/ru/api/baa/program")
    Call<List<Program>> baa_program(
        @Header("Authorization") String loginToken
    );

    /**
     * The slug is path-encoded into program/{slug}/ and yields a single Program rather than the
     * list returned above.
     */
    @GET("https://ng.shop.example/ru/api/baa/program/{slug}/")
    Call<Program> baa_program_slug(
        @Header("Authorization") String loginToken,
        @Path("slug") String slug
    );

    /**
     * GET, POST and DELETE below share this selected-program address; the method chooses read,
     * choose or clear.
     */
    @GET("https://ng.shop.example/ru/api/baa/selected-program/")
    Call<ProgramSelected> baa_program_selected_get(
        @Header("Authorization") String loginToken
    );

    /**
     * Sends the chosen program as a JSON body and returns the resulting ProgramSelected.
     */
    @POST("https://ng.shop.example/ru/api/baa/selected-program/")
    Call<ProgramSelected> baa_program_selected_chose(
        @Header("Authorization") String loginToken,
        @Body ProgramSelectPOSTRequest arg
    );

    /**
     * Returns a raw ResponseBody that the caller should close even if it ignores the content.
     */
    @DELETE("https://ng.shop.example/ru/api/baa/selected-program/")
    Call<ResponseBody> baa_program_selected_delete(
        @Header("Authorization") String loginToken
    );
    //endregion

    @POST("https://ng.shop.example/ru/api/store/login/restore-v2/get-code/")
    Call<GetCodeResponse> get_code_login_restore(@Body GetCodeRequest request);

    /**
     * The confirm step answers with a raw body, so success is judged by status code unless the
     * caller parses it.
     */
    @POST("https://ng.shop.example/ru/api/store/login/restore-v2/confirm/")
    Call<ResponseBody> confirm_login_restore(@Body ConfirmCodeRequest request);

    /**
     * Every map entry becomes a form field; Retrofit throws on a null map, key or value before any
     * request is sent.
     */
    @POST("register-cards/")
    @FormUrlEncoded
    Call<StatusCards> registerNewCards(@FieldMap Map<String, String> cards);

    /**
     * Same form-map rules as registerNewCards: all registration fields come from the map, so its
     * keys must match what the server expects.
     */
    @FormUrlEncoded
    @POST("registration/")
    Call<AuthSelfRegisterResponse> registrationSelf(@FieldMap Map<String, String> registrationData);

    /**
     * A single client_card form field; a null value is skipped, leaving an empty form.
     */
    @FormUrlEncoded
    @POST("registration-init/")
    Call<RegisterMetadata> getRegisterMetadata(@Field("client_card") String clientCard);

    /**
     * No parameters; the converter maps the whole response into RegistrationGeoChoices.
     */
    @GET("registration-geo-choices/")
    Call<RegistrationGeoChoices> getRegistrationGeoChoices();

    /**
     * Posts a new template as JSON and gets back the created Template.
     */
    @Headers("X-SOURCE: mobile")
    @POST("https://www.shop.example/api/catalog3/v1/template/")
    Call<Template> postTemplate(@Body TemplateForm request);


    /**
     * The id is a String here but an Integer in deleteTemplate; both are turned into text for the
     * same path segment.
     */
    @Headers("X-SOURCE: mobile")
    @GET("https://www.shop.example/api/catalog3/v1/template/{id}/")
    Call<Template> getTemplate(@Path("id") String id);

    /**
     * A boxed id allows null, but a null path value makes Retrofit throw when building the
     * request.
     */
    @Headers("X-SOURCE: mobile")
    @DELETE("https://www.shop.example/api/catalog3/v1/template/{id}/")
    Call<ResponseBody> deleteTemplate(@Path("id") Integer id);

    /**
     * A null cityId drops the city query parameter, so the request goes out without a city filter.
     */
    @Headers("X-SOURCE: mobile")
    @GET("https://www.shop.example/api/catalog3/v1/template/")
    Call<List<Template>> getTemplateList(@Query("city") Integer cityId);

    /**
     * The search term is URL-encoded as term; the list comes from the managers registration
     * endpoint, not catalog3.
     */
    @GET("https://shop.example/api/managers/registration/city/")
    Call<CityListResponse> search_city_for_registration(@Query("term") String term);

    /**
     * Marked deprecated; the term and country code both become query parameters, and either is
     * omitted when null.
     */
    @Deprecated
    @GET("city-autocomplete/")
    Call<List<CityAutocomplete>> getCitiesByName(@Query("term") String term,
                                                 @Query("country") String countryCode);

    /**
     * Marked deprecated; searchCityByIp below covers the same lookup on the catalog3 host.
     */
    @Deprecated
    @GET("city-by-ip/")
    Call<City> getCityByIp();

    /**
     * The fixed by_ip=1 in the annotation asks the server to pick the city from the request's
     * address, so no arguments are needed.
     */
    @GET("https://www.shop.example/api/catalog3/v1/city/?by_ip=1")
    @Headers("X-SOURCE: mobile")
    Call<CityResponse> searchCityByIp();

    /**
     * Same address as searchCity; here the int id query selects one city and the result type is
     * CityResponse.
     */
    @GET("https://www.shop.example/api/catalog3/v1/city/")
    @Headers("X-SOURCE: mobile")
    Call<CityResponse> fetchCityById(@Query("id") int id);

    /**
     * Term and country become query parameters on the same address as fetchCityById, and the
     * response is parsed as a list.
     */
    @GET("https://www.shop.example/api/catalog3/v1/city/")
    @Headers("X-SOURCE: mobile")
    Call<CityListResponse> searchCity(@Query("term") String term,
                                      @Query("country") String countryCode);

    /**
     * Posting a CityRequest body to the city address returns a CityPostResponse.
     */
    @POST("https://www.shop.example/api/catalog3/v1/city/")
    @Headers("X-SOURCE: mobile")
    Call<CityPostResponse> postCity(@Body CityRequest request);

    /**
     * Lists device records for the session as a JSON array.
     */
    @GET("https://www.shop.example/api/catalog3/device/")
    @Headers("X-SOURCE: mobile")
    Call<List<DeviceInfo>> getDevices();

    /**
     * Registers one device from the request body and returns the stored DeviceInfo.
     */
    @POST("https://www.shop.example/api/catalog3/device/")
    @Headers("X-SOURCE: mobile")
    Call<DeviceInfo> postDevices(@Body DevicesPostRequest request);

    /**
     * Retrofit's DELETE annotation forbids a body, so this uses the generic HTTP annotation with
     * hasBody true to send DevicesDeleteRequest with the DELETE method.
     */
    @HTTP(path= "https://www.shop.example/api/catalog3/device/", hasBody = true, method = "DELETE")
    @Headers("X-SOURCE: mobile")
    Call<List<DeviceInfo>> deleteDevices(@Body DevicesDeleteRequest body);

    /**
     * Carries no parameters; the available cards depend on the session.
     */
    @GET("available-client-cards/")
    Call<CardsResponse> getAvailableCards();

    /**
     * Sends the client data as form fields from the map. The code sent to
     * confirmClientRegistration goes to the separate step2 path.
     */
    @FormUrlEncoded
    @POST("create-client-step1/")
    Call<StatusClient> registerClient(@FieldMap Map<String, String> data);

    /**
     * Sends only the code field to create-client-step2/ and returns AddNewClientResponse.
     */
    @FormUrlEncoded
    @POST("create-client-step2/")
    Call<AddNewClientResponse> confirmClientRegistration(@Field("code") String code);

    /**
     * A boolean field is form-encoded as the text true or false.
     */
    @FormUrlEncoded
    @POST("create-cic/")
    Call<CicCreateResponse> createCic(@Field("is_agree") boolean isAgree);

    /*
    * Contacts
    * */
    @GET("https://www.shop.example/api/catalog3/v1/contacts/regions/")
    Call<List<RegionItem>> getContactRegions();

    /**
     * Map points come back as a JSON array, separate from the region list above.
     */
    @GET("https://www.shop.example/api/catalog3/v1/contacts/map-points/")
    Call<List<MapPoint>> getContactMapPoints();

    /**
     * The int region id fills the path, so region 5 gives regions/5/.
     */
    @GET("https://www.shop.example/api/catalog3/v1/contacts/regions/{region_id}/")
    Call<RegionInfo> getContactRegionInfo(@Path("region_id") int regionId);

    /*
    Product Reviews
    */
    @GET("https://shop.example/api/catalog3/product-reviews/{product_id}/")
    Call<ProductReviewResponse> getProductReview(
            @Path("product_id") int productId,
            @Query("page") Integer page,
            @Query("page_size") Integer pageSize
    );


    /**
     * The long invoice id is written into the path, and the GET needs no extra headers.
     */
    @GET("https://www.shop.example/api/reviews/product_review/{invoice_id}/")
    Call<FeedbackProductResponse> getProductFeedback(@Path("invoice_id") long id);

    /**
     * Besides the static Referer header, the caller supplies the cookie string and CSRF token per
     * call. A null value omits that header instead of sending it empty.
     */
    @POST("https://www.shop.example/api/reviews/product_review/{invoice_id}/")
    @Headers("Referer: https://www.shop.example")
    Call<FeedbackProductResponse> postProductFeedback(@Path("invoice_id") long id,
                                                      @Header("Cookie") String login,
                                                      @Header("X-CSRFTOKEN") String csrf,
                                                      @Body FeedbackProductRequest request
    );

    /**
     * Reads service feedback for one invoice using only the id in the path.
     */
    @GET("https://www.shop.example/api/reviews/service_review/{invoice_id}/")
    Call<FeedbackOrderResponse> getServiceFeedback(@Path("invoice_id") long id);

    /**
     * Same header arrangement as postProductFeedback: a fixed Referer plus per-call Cookie and
     * X-CSRFTOKEN values, with a JSON body.
     */
    @POST("https://www.shop.example/api/reviews/service_review/{invoice_id}/")
    @Headers("Referer: https://www.shop.example")
    Call<FeedbackOrderResponse> postServiceFeedback(@Path("invoice_id") long id,
                                                    @Header("Cookie") String login,
                                                    @Header("X-CSRFTOKEN") String csrf,
                                                    @Body FeedbackOrderRequest request
    );


    /*
    Mindbox
     */

    @Deprecated
    @POST("https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=AppRegisterAndSubscribe")
    @Headers({"Content-Type: application/json; charset=utf-8",
            "Accept: application/json",
            "Authorization: Mindbox secretKey=\"YOUR_SECRET_KEY\"",
            "User-Agent: nlstore_android_app_231",
            "X-Customer-IP: 127.0.0.1"})
    Call<ResponseBody> mindbox_install2(@Query("deviceUUID") String deviceUUID,
                                       @Body InstallRequest2 request);


    /**
     * The operation name is fixed in the annotation's query string, and deviceUUID is appended to
     * it. The static headers set JSON content, auth, agent and customer IP on every call.
     */
    @POST("https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=AppAuthorizationAndSubscriptionInfo")
    @Headers({"Content-Type: application/json; charset=utf-8",
            "Accept: application/json",
            "Authorization: Mindbox secretKey=\"YOUR_SECRET_KEY\"",
            "User-Agent: nlstore_android_app_231",
            "X-Customer-IP: 127.0.0.1"})
    Call<ResponseBody> mindbox_login2(@Query("deviceUUID") String deviceUUID,
                                      @Body LoginRequest2 request);

    /**
     * Takes the same LoginRequest2 body type as mindbox_login2 and differs only in the operation
     * named in the fixed query string.
     */
    @POST("https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=MobilePushSubscriptionByPhone")
    @Headers({"Content-Type: application/json; charset=utf-8",
            "Accept: application/json",
            "Authorization: Mindbox secretKey=\"YOUR_SECRET_KEY\"",
            "User-Agent: nlstore_android_app_231",
            "X-Customer-IP: 127.0.0.1"})
    Call<ResponseBody> mindbox_push_switch(@Query("deviceUUID") String deviceUUID,
                                           @Body LoginRequest2 request);

    /**
     * The caller supplies the whole PUT address and the Authorization value. The static headers
     * fix the JSON content type and the service version string.
     */
    @PUT
    @Headers({"Content-Type: application/json",
            "x-ms-version: 2015-01"})
    Call<ResponseBody> mindbox_azure(@Url String url,
                                     @Header("Authorization") String auth,
                                     @Body AzureRequest request);
    /**
     * Has no static headers, so the content type comes from the converter, and the auth headers
     * set on the other operations are absent here.
     */
    @POST("https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=customerviewcategoryMobile")
    Call<ResponseBody> mindbox_view_category(
            @Query("deviceUUID") String deviceUUID,
            @Body ViewCategoryRequest request);

    /**
     * Like mindbox_view_category, the only per-call query value is deviceUUID, and the operation
     * is fixed in the address.
     */
    @POST("https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=customerviewproductMobile")
    Call<ResponseBody> mindbox_view_product(
            @Query("deviceUUID") String deviceUUID,
            @Body ViewProductRequest request);

    /**
     * Sends the cart event body under the cartset operation, with deviceUUID appended as a query
     * parameter.
     */
    @POST("https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=cartsetMobile")
    Call<ResponseBody> mindbox_set_cart(
            @Query("deviceUUID") String deviceUUID,
            @Body SetCartRequest request);

    /**
     * Sets only the Content-Type header and takes no deviceUUID; the click body is the whole
     * payload.
     */
    @Headers("Content-Type: application/json")
    @POST("https://api.mindbox.ru/v3/mobile-push/click?endpointId=YOUR_ENDPOINT_ID")
    Call<ResponseBody> mindbox_click(
        @Body ClickRequest request);

    /**
     * Marked deprecated; this POST has no body parameter and expects a JSON
     * MindboxRegisterResponse.
     */
    @Deprecated
    @POST("https://api.mindbox.ru/v3/mobile-push/register?endpointId=YOUR_ENDPOINT_ID")
    @Headers({"Accept: application/json"})
    Call<MindboxRegisterResponse> mindbox_register();

    //region NG
    @POST("https://ng.shop.example/ru/api/store/login/")
    Call<NgLoginResponse> ng_login(@Body NGLoginRequest body);

    /**
     * The token goes in the Authorization header, and the city id fills the city_pk segment, so
     * city 4 gives city/4/banners/.
     */
    @GET("https://ng.shop.example/ru/api//store/city/{city_pk}/banners/")
    Call<List<NgBanner>> get_ng_banners(
            @Header("Authorization") String loginToken,
            @Path("city_pk") int cityId);

    /**
     * Returns a single PromoResponse for the token's user.
     */
    @GET("https://ng.shop.example/ru/api/store/promo/")
    Call<PromoResponse> ng_promo(
            @Header("Authorization") String loginToken
    );

    /**
     * The tickets are parsed from a JSON array into a list.
     */
    @GET("https://ng.shop.example/ru/api/store/promo/tickets/")
    Call<List<PromoTicket>> ng_promo_tickets(
            @Header("Authorization") String loginToken
    );

    /**
     * The boxed filters may be null, and Retrofit omits null query values. For example, month 3
     * with the other filters null sends only month=3, so any subset of filters can be used.
     */
    @GET("https://ng.shop.example/ru/api/store/my-orders/")
    Call<NgOrderHistoryResponse> get_ng_my_orders(
            @Header("Authorization") String loginToken,
            @Query("doc_num") Long docNum,
            @Query("month") Integer month,
            @Query("year") Integer year
        );


    /**
     * Same filters and null handling as get_ng_my_orders, applied to the archive path.
     */
    @GET("https://ng.shop.example/ru/api/store/my-orders/archive/")
    Call<NgOrderHistoryResponse> get_ng_my_orders_archive(
        @Header("Authorization") String loginToken,
        @Query("doc_num") Long docNum,
        @Query("month") Integer month,
        @Query("year") Integer year
    );

    /**
     * The order id is sent as a string query value next to the Authorization token.
     */
    @GET("https://ng.shop.example/ru/api//store/order/flags/")
    Call<NgOrderFlagsResponse> get_ng_order_flags(
        @Header("Authorization") String loginToken,
        @Query("order_id") String orderId);

    /**
     * The list repeats the query parameter once per id, so ids [10, 11] send two copies of it; an
     * empty list sends none.
     */
    @GET("https://ng.shop.example/ru/api/store/my-orders/order-qr/")
    Call<List<OrderQR>> my_orders_qr(
            @Header("Authorization") String loginToken,
            @Query("orderd_id") List<Long> orderId
    );
    //endregion

}
