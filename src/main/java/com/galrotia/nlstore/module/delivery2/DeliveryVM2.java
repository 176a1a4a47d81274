/*
 * Keeps the shopping cart in local storage, mirrors it to the server, and drives a checkout chain
 * of city, delivery type, delivery variant, order validation and order creation, with each step's
 * request built from the request of the step before. Each network call runs through its own
 * CallExecutor, whose handlers store the parsed answer in a public field and report on one
 * PublishSubject of Event values that subscribers reach through observable(). A new result at any
 * step resets the later steps through clear_up, so results built for an older choice are dropped.
 * A cart answer from the server resets the whole chain unless its goods match those the city
 * request was built from. Cart edits change the local cart first, drop the cached share link and
 * then post the cart, and two further executors create or apply share links.
 */
package com.galrotia.nlstore.module.delivery2;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.mindbox.SDK.CartSetEventRequest;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;
import com.galrotia.nlstore.ui.activity.MapYandexActivity;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class DeliveryVM2 extends ViewModel {
    private final static String LOG_TAG = "DELIVERY_VM";

    private final NLApp app;
    private final NLApi api;

    /**
     * Single status stream for the executors and cart edits; as a PublishSubject it keeps no
     * history, so a subscriber sees only events sent after it subscribes.
     */
    private final PublishSubject<Event> subject = PublishSubject.create();

    /**
     * Status values sent on subject: PROCESS_STARTED comes from every executor's onStart,
     * PROCESS_FAILED from a null body or a failed call, and CART_REMOTE plus CITY through CREATE
     * also name the steps that progress() reports as running.
     */
    public enum Event {
        PROCESS_STARTED,
        PROCESS_FAILED,
        DELIVERY_TYPES_ERROR_RESPONSE,
        VALIDATE_ORDER_ERROR_RESPONSE,
        CART_REMOTE,
        CART_LOCAL,
        CITY,
        TYPES,
        VARIANTS,
        VALIDATE,
        CREATE,
        CART_SHARE_USED,
        CART_SHARE_USE_FAILED,
        CART_SHARE_CREATED,
    }

    /**
     * Local cart that every edit changes first; set_by_remote overwrites it with each server
     * answer, and get_for_remote builds the body for cart and city posts.
     */
    private final CartLocal cart_local;
    /**
     * Runs cart syncs, both the GET started by the constructor and each POST after an edit or
     * catalog change.
     */
    private final CallExecutor<CartResponse> cart_executor = new CallExecutor<CartResponse>() {
        @Override
        protected void onStart() {
            subject.onNext(Event.PROCESS_STARTED);
        }

        @Override
        protected void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
            CartResponse cart_response = response.body();
            if (cart_response == null) {
                subject.onNext(Event.PROCESS_FAILED);
                Log.e(LOG_TAG, "cart_response is null!");
                return;
            }
            // The answer is stored and passed to set_by_remote before the comparison, so same_cart
            // compares the city request against the cart as the server returned it.
            cart_remote = cart_response;
            cart_local.set_by_remote(cart_remote);
            // The reset must run before CART_REMOTE is emitted, so listeners never see a new cart
            // next to city, type or variant results built for the old one. An answer for the very
            // goods the checkout requests already carry (a sync that was still pending when
            // checkout began) leaves the checkout as it is.
            if (cityRequest == null || !cityRequest.same_cart(cart_local.get_for_remote())) {
                clear_up(Event.CART_REMOTE);
            }
            subject.onNext(Event.CART_LOCAL);
            subject.onNext(Event.CART_REMOTE);

            // profile() may be null, and the cart event then goes out with a null id.
            Profile profile = app.getUserVM().profile();

            List<CartSetEventRequest.ProductItem> p_items = new ArrayList<>();
            // Items are added only when extra and extra.cart are present; item ids go out as
            // strings and prices as floats.
            if (cart_response.extra != null && cart_response.extra.cart != null) {
                for (CartItem item : cart_response.extra.cart) {
                    p_items.add(new CartSetEventRequest.ProductItem("" + item.id, item.quantity, item.price.floatValue()));
                }
            }
            // The cart event is sent after every non-null answer, also with an empty list when
            // extra or extra.cart is absent.
            app.getMindboxSDKVM().set_cart_event(profile != null ? profile.id : null, p_items);
        }

        @Override
        protected void onFailure(Call<CartResponse> call, Throwable t) {
            subject.onNext(Event.PROCESS_FAILED);
        }
    };

    /**
     * Carries the share link to subscribers of cart_share_create_observable(), both for a freshly
     * created link and for a cached one.
     */
    private final PublishSubject<String> cart_share_create_subject = PublishSubject.create();
    /**
     * Cached share link for the current cart; each cart edit sets it back to null, so
     * cart_share_create asks the server for a new link only after the cart changed.
     */
    private String cart_share_url;

    private final CallExecutor<CartShareResponse> cart_share_use_executor = new CallExecutor<CartShareResponse>() {
        @Override
        protected void onStart() {
            subject.onNext(Event.PROCESS_STARTED);
        }

        @Override
        protected void onResponse(Call<CartShareResponse> call, Response<CartShareResponse> response) {
            CartShareResponse cart_share_response = response.body();
            // A body without products counts as a failed use, and the local cart is then left as
            // it was.
            if (cart_share_response != null && cart_share_response.products != null) {
                // Rebuilds the cart from the shared products; each of these calls emits
                // CART_LOCAL, nulls cart_share_url and calls cart_post.
                cart_clear();
                for (CartShareResponse.Product product : cart_share_response.products) {
                    cart_add(product.id, product.quantity);
                }
                subject.onNext(Event.CART_SHARE_USED);
                // Set after the loop because each cart_add above resets it; keeping the used link
                // lets cart_share_create hand it out again without a server call.
                cart_share_url = call.request().url().toString();
                Log.d(LOG_TAG, "used cart_share_url = " + cart_share_url);
            } else {
                subject.onNext(Event.CART_SHARE_USE_FAILED);
            }
        }

        @Override
        protected void onFailure(Call<CartShareResponse> call, Throwable t) {
            subject.onNext(Event.CART_SHARE_USE_FAILED);
        }
    };

    private final CallExecutor<CartShareCreateResponse> cart_share_create_executor = new CallExecutor<CartShareCreateResponse>() {
        @Override
        protected void onStart() {
            subject.onNext(Event.PROCESS_STARTED);
        }

        @Override
        protected void onResponse(Call<CartShareCreateResponse> call, Response<CartShareCreateResponse> response) {
            CartShareCreateResponse cart_share_create_response = response.body();
            // A missing body or url reports PROCESS_FAILED, not CART_SHARE_USE_FAILED.
            if (cart_share_create_response == null || cart_share_create_response.url == null) {
                subject.onNext(Event.PROCESS_FAILED);
            } else {
                cart_share_url = cart_share_create_response.url;

                if (cart_share_url != null) {
                    // Links on either the www or the bare host of the share-cart path are
                    // rewritten to another host before they are cached and emitted.
                    if (cart_share_url.startsWith("https://www.store.example/share-cart/") || cart_share_url.startsWith("https://store.example/share-cart/")) {
                        cart_share_url = cart_share_url.replaceFirst("https://www.store.example/", "https://ng.store.example/");
                        cart_share_url = cart_share_url.replaceFirst("https://store.example/", "https://ng.store.example/");
                    }
                }

                Log.d(LOG_TAG, "created cart_share_url = " + cart_share_url);

                // The link is emitted before CART_SHARE_CREATED, so by the time the event arrives,
                // link subscribers already have the value.
                cart_share_create_subject.onNext(cart_share_url);
                subject.onNext(Event.CART_SHARE_CREATED);
            }
        }

        @Override
        protected void onFailure(Call<CartShareCreateResponse> call, Throwable t) {
            subject.onNext(Event.PROCESS_FAILED);
        }
    };

    /**
     * Last server cart; its offers and items feed cart_has_offer, cart_remove_offers and
     * need_email.
     */
    public CartResponse cart_remote;
    /**
     * Posts the chosen city together with the current cart.
     */
    private final CallExecutor<CityPostResponse> city_executor = new CallExecutor<CityPostResponse>() {
        @Override
        protected void onStart() {
            subject.onNext(Event.PROCESS_STARTED);
        }

        @Override
        protected void onResponse(Call<CityPostResponse> call, Response<CityPostResponse> response) {
            CityPostResponse city_post_response = response.body();
            if (city_post_response == null) {
                subject.onNext(Event.PROCESS_FAILED);
                return;
            }
            city_response = city_post_response;
            // clear_up(CITY) keeps the new city_response and drops the type, variant, validation
            // and order results built for the previous city.
            clear_up(Event.CITY);
            subject.onNext(Event.CITY);
        }

        @Override
        protected void onFailure(Call<CityPostResponse> call, Throwable t) {
            subject.onNext(Event.PROCESS_FAILED);
            Log.e(LOG_TAG, "Throwable: " + t.getMessage());
            t.printStackTrace();
        }
    };
    /**
     * Delivery data for the chosen city; type_chosen looks up the requested type in its
     * delivery_type_ext list.
     */
    public CityPostResponse city_response;
    /**
     * Last city request, holding the cart snapshot taken in city_post; every type request is built
     * from it, and the cart handler compares new answers against it.
     */
    private CityRequest cityRequest;

    /**
     * Construction starts a cart GET at once, then posts the cart on each catalog change; the
     * observer is bound to app as its lifecycle owner, not to this view model.
     */
    public DeliveryVM2(NLApp app) {
        this.app = app;
        api = app.getNlApi();
        cart_local = new CartLocal(app);
        cart_get();
        app.getCatalogVM().productsExLD.observe(app, products -> {
            Log.d(LOG_TAG, "catalog changed");
            cart_post();
        });
    }

    /**
     * Each subscriber first gets CART_LOCAL so it can draw the current cart at once, then the live
     * events.
     */
    public final Observable<Event> observable() {
        return subject.startWith(Event.CART_LOCAL);
    }

    public boolean cart_process() {
        return cart_executor.progress();
    }

    public void cart_get() {
        cart_executor.start(api.getCart(), true);
    }

    /**
     * Skipped while a share link is being used or created; otherwise posts the local cart with the
     * current city id, or a null city when none is chosen.
     */
    public void cart_post() {
        if (cart_share_use_executor.progress() || cart_share_create_executor.progress()) {
            return;
        }

        City city = app.getCityVM().current_city();

        cart_executor.start(
                api.postCart(cart_local.get_for_remote().setCity(city == null ? null : city.id)),
                500);
    }

    /**
     * Cart edits follow one order: change cart_local, emit CART_LOCAL so the UI updates before the
     * server answers, drop the cached share link, then post the cart.
     */
    public void cart_add(int product_id, int quantity) {
        cart_local.add(product_id, quantity);
        subject.onNext(Event.CART_LOCAL);
        cart_share_url = null;
        cart_post();
    }

    /**
     * Adds one unit per listed id, so an id listed twice is incremented twice; a null list does
     * nothing and emits no event.
     */
    public void cart_add_bundle(List<Integer> ids) {
        if (ids == null) {
            return;
        }
        for (Integer id : ids) {
            cart_local.inc(id);
        }
        subject.onNext(Event.CART_LOCAL);
        cart_share_url = null;
        cart_post();
    }

    public boolean cart_has_product(int product_id) {
        // True for any quantity above zero.
        return cart_local.get(product_id) > 0;
    }

    /**
     * Sorts the caller's list in place so equal ids sit together, then checks each run. Example:
     * [5, 3, 5] becomes [3, 5, 5]; id 3 ends a run of one and needs quantity 1, and id 5 ends a
     * run of two and needs quantity 2. A null list gives false, and an empty one gives true.
     */
    public boolean cart_has_bundle(List<Integer> ids) {
        if (ids == null)
            return false;

        Collections.sort(ids);

        // every distinct id must be in the cart exactly as many times as it occurs in the bundle
        int isq = 1;
        for (int i=0; i<ids.size(); i++) {
            int cart_pid = ids.get(i);
            int cart_pq = cart_local.get(cart_pid);
            if (i + 1 <ids.size()) {
                int next_pid = ids.get(i+1);
                if (cart_pid == next_pid) {
                    isq++;
                    continue;
                }
            }
            // Reached only at the last id of a run, where isq holds the run length; earlier ids of
            // the run skip ahead through continue.
            if (cart_pq != isq)
                return false;

            isq = 1;
        }

        return true;
    }

    /**
     * Decrements once per listed id, the inverse of cart_add_bundle.
     */
    public void cart_remove_bundle(List<Integer> ids) {
        if (ids == null)
            return;

        for (Integer id : ids) {
            cart_local.dec(id);
        }
        subject.onNext(Event.CART_LOCAL);
        cart_share_url = null;
        cart_post();
    }

    public void cart_inc(int product_id) {
        cart_local.inc(product_id);
        subject.onNext(Event.CART_LOCAL);
        cart_share_url = null;
        cart_post();
    }

    public void cart_dec(int product_id) {
        cart_local.dec(product_id);
        subject.onNext(Event.CART_LOCAL);
        cart_share_url = null;
        cart_post();
    }

    public void cart_delete(int product_id) {
        cart_local.delete(product_id);
        subject.onNext(Event.CART_LOCAL);
        cart_share_url = null;
        cart_post();
    }

    public void cart_clear() {
        cart_local.clear();
        subject.onNext(Event.CART_LOCAL);
        cart_share_url = null;
        cart_post();
    }

    /**
     * Searches the last server cart's offers; false before the first sync or when the answer has
     * no offers.
     */
    public boolean cart_has_offer(String offer_key) {
        if (cart_remote == null || cart_remote.extra == null || cart_remote.extra.offers == null)
            return false;

        for (CartResponse.Offer offer : cart_remote.extra.offers) {
            if (offer.key.equals(offer_key))
                return true;
        }

        return false;
    }

    /**
     * Subtracts the products of each matching offer from the local cart by adding negative
     * quantities; for example, an offer holding product 7 twice calls add(7, -2). Without server
     * offers, it returns before any event or post.
     */
    public void cart_remove_offers(List<String> offer_keys) {
        if (cart_remote == null || cart_remote.extra == null || cart_remote.extra.offers == null)
            return;

        for (CartResponse.Offer offer : cart_remote.extra.offers) {
            if (offer_keys.contains(offer.key)) {
                for (CartItem item : offer.products) {
                    cart_local.add(item.id, -item.quantity);
                }
            }
        }

        subject.onNext(Event.CART_LOCAL);
        cart_share_url = null;
        cart_post();
    }

    public void cart_share_use(String hash) {
        // The running cart sync is cancelled before the shared cart is requested; that sync's
        // handler writes any answer into cart_local through set_by_remote.
        cart_executor.cancel();
        cart_share_use_executor.start(api.getSharedCart(hash), true);
    }

    /**
     * With no cached link, asks the server for a new one, which the executor emits. Otherwise the
     * cached link gets the same host rewrite and is emitted at once, without a CART_SHARE_CREATED
     * event.
     */
    public void cart_share_create() {
        if (cart_share_url == null) {
            cart_share_create_executor.start(api.createSharedCart(), false);
        } else {
            cart_share_url = cart_share_url.replaceFirst("https://www.store.example/", "https://ng.store.example/");
            cart_share_url = cart_share_url.replaceFirst("https://store.example/", "https://ng.store.example/");
            cart_share_create_subject.onNext(cart_share_url);
        }
    }

    public Observable<String> cart_share_create_observable() {
        return cart_share_create_subject;
    }

    /**
     * True when any item of the last server cart is an infoproduct according to the catalog view
     * model; false before the first sync.
     */
    public boolean need_email() {
        if (cart_remote == null || cart_remote.extra == null || cart_remote.extra.cart == null)
            return false;

        for (CartItem item : cart_remote.extra.cart) {
            if (app.getCatalogVM().is_infoproduct(item.id))
                return true;
        }

        return false;
    }

    public int cart_quantity(int product_id) {
        return cart_local.get(product_id);
    }

    public String cart_quantityS(int product_id) {
        return cart_local.getS(product_id);
    }

    /**
     * Totals and position lookups read cart_local directly, so they reflect edits before the
     * server confirms them.
     */
    public int cart_total() {
        return cart_local.total();
    }

    public int cart_positions() {
        return cart_local.positions();
    }

    public int cart_id_by_position(int position) {
        return cart_local.getIdByPosition(position);
    }

    public int cart_quantity_by_position(int position) {
        return cart_local.getQuantityByPosition(position);
    }

    /**
     * Posts a delivery type or pickup point; a rejected request whose error body parses becomes
     * DELIVERY_TYPES_ERROR_RESPONSE instead of a failure.
     */
    private final CallExecutor<DeliveryTypesResponse> types_executor = new CallExecutor<DeliveryTypesResponse>() {
        @Override
        protected void onStart() {
            subject.onNext(Event.PROCESS_STARTED);
        }

        @Override
        protected void onResponse(Call<DeliveryTypesResponse> call, Response<DeliveryTypesResponse> response) {
            DeliveryTypesResponse types_response = response.body();
            if (types_response == null) {
                // error_body.string() reads the body once; the parsed error then gets the
                // requested type id and office copied from type_request. Any exception here,
                // including a missing error body or a null parse result from an empty body, ends
                // in PROCESS_FAILED.
                try {
                    ResponseBody error_body = response.errorBody();
                    if (error_body == null) {
                        throw new IOException("ErrorBody is NULL!");
                    }
                    String error_json = error_body.string();
                    Log.e(LOG_TAG, "error_json: " + error_json);
                    delivery_types_error_response = NLApp.gson.fromJson(error_json, DeliveryTypesErrorResponse.class);
                    delivery_types_error_response.set_delivery_type_id_from_request(type_request.delivery_type);
                    delivery_types_error_response.set_delivery_pick_up_point_from_request(type_request.delivery_office);
                    Log.e(LOG_TAG, "delivery_types_error_response: " + delivery_types_error_response);
                    subject.onNext(Event.DELIVERY_TYPES_ERROR_RESPONSE);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error_response_exception: " + e.getMessage());
                    e.printStackTrace();
                    subject.onNext(Event.PROCESS_FAILED);
                }
                return;
            }
            types_response(types_response);
        }

        private void types_response(DeliveryTypesResponse types_response) {
            // Stores the answer on the outer view model; clear_up(TYPES) then drops variant,
            // validation and order state but keeps this response.
            DeliveryVM2.this.types_response = types_response;
            clear_up(Event.TYPES);
            subject.onNext(Event.TYPES);
        }

        @Override
        protected void onFailure(Call<DeliveryTypesResponse> call, Throwable t) {
            Log.e(LOG_TAG, "POST TYPE ERROR: " + t.getMessage());
            subject.onNext(Event.PROCESS_FAILED);
        }
    };
    public DeliveryTypesErrorResponse delivery_types_error_response;
    /**
     * Last type request; variant requests are built from it, type_chosen reads its delivery_type,
     * and the error path copies its type and office.
     */
    private DeliveryTypesRequest type_request;
    public DeliveryTypesResponse types_response;

    /**
     * Takes a snapshot of the local cart for the new city request; later cart answers for other
     * goods reset the chain, while those for the same goods do not.
     */
    public void city_post(int city_id) {
        cityRequest = new CityRequest(cart_local.get_for_remote(), city_id);
        city_executor.start(api.postCity(cityRequest), true);
    }

    /**
     * Office delivery to a store: uses the TO_OFFICE type id plus the given store id.
     */
    public void type_post(String gid_store) {
        type_request = new DeliveryTypesRequest(cityRequest, DeliveryType.ID.TO_OFFICE.id)
                .set_store_id(gid_store);
        types_executor.start(api.postDeliveryType(type_request), true);
    }

    public void type_post(DeliveryType delivery_type) {
        type_request = new DeliveryTypesRequest(cityRequest, delivery_type.id.id);
        types_executor.start(api.postDeliveryType(type_request), true);
    }

    /**
     * A missing office only logs and returns, so no request is sent and no event, not even
     * PROCESS_FAILED, is emitted.
     */
    public void type_post(DeliveryOffices.OfficeEx office_ex) {
        if (office_ex == null || office_ex.office == null) {
            Log.e(LOG_TAG, "Не указан пункт выдачи заказов");
            return;
        }

        // Pickup points use the PICK_UP_POINT type id and go to their own endpoint,
        // postDeliveryOffice.
        type_request = new DeliveryTypesRequest(cityRequest, DeliveryType.ID.PICK_UP_POINT.id)
                .set_delivery_office(office_ex.office.id);
        types_executor.start(api.postDeliveryOffice(type_request), true);
    }

    /**
     * Returns the city's delivery type whose id equals the requested one; null when city data or a
     * type request is missing, or when no type matches.
     */
    public DeliveryType type_chosen() {
        if (city_response == null || city_response.data == null ||
            city_response.data.delivery_type_ext == null ||
                type_request == null) return null;

        for (DeliveryType type : city_response.data.delivery_type_ext) {
            if (type.id.id == type_request.delivery_type)
                return  type;
        }

        return null;
    }

    /**
     * Posts the chosen variant; its total, discount and minimal fiscal price feed the price
     * getters below.
     */
    private final CallExecutor<DeliveryVariantResponse> variant_executor = new CallExecutor<DeliveryVariantResponse>() {
        @Override
        protected void onStart() {
            subject.onNext(Event.PROCESS_STARTED);
        }

        @Override
        protected void onResponse(Call<DeliveryVariantResponse> call, Response<DeliveryVariantResponse> response) {
            DeliveryVariantResponse variant_response = response.body();
            if (variant_response == null) {
                subject.onNext(Event.PROCESS_FAILED);
                return;
            }
            DeliveryVM2.this.variant_response = variant_response;
            clear_up(Event.VARIANTS);
            subject.onNext(Event.VARIANTS);
        }

        @Override
        protected void onFailure(Call<DeliveryVariantResponse> call, Throwable t) {
            subject.onNext(Event.PROCESS_FAILED);
        }
    };
    private DeliveryVariantRequest variant_request;
    public DeliveryVariantResponse variant_response;

    /**
     * Without a type request, it throws DeliveryException instead of sending anything.
     */
    public void variant_post(String variant_id) throws DeliveryException {
        if (type_request == null) {
            throw new DeliveryException("Необходимо выбрать тип доставки");
        }

        variant_request = new DeliveryVariantRequest(type_request, variant_id);
        variant_executor.start(api.postDeliveryVariant(variant_request), true);
    }

    /**
     * Goods price from the variant answer; throws when there is no variant answer with a total
     * price.
     */
    public float cart_price() throws DeliveryException {
        if (variant_response == null ||
            variant_response.extra == null ||
            variant_response.extra.total == null ||
            variant_response.extra.total.price == null) {
            throw  new DeliveryException("Выберите вариант доставки");
        }

        return variant_response.extra.total.price;
    }

    /**
     * Still needs a variant answer, but a missing discount counts as 0.
     */
    public float discount_price() throws DeliveryException {
        if (variant_response == null ||
            variant_response.extra == null) {
            throw  new DeliveryException("Выберите вариант доставки");
        }
        if (variant_response.extra.discount != null && variant_response.extra.discount.total_dicount != null) {
            return variant_response.extra.discount.total_dicount;
        } else {
            return 0;
        }
    }

    /**
     * Returns the price of the type answer's variant whose id equals the requested variant id, or
     * 0 when none matches.
     */
    public float shipping_price() throws DeliveryException {
        if (types_response == null || variant_request == null || variant_request.delivery_variant == null) {
            throw new DeliveryException("Выберите способ и вариант доставки");
        }
        for (DeliveryTypesResponse.Variant variant : types_response.data.delivery.variants) {
            if (variant_request.delivery_variant.equals(variant.id)) {
                return variant.price;
            }
        }
        return 0;
    }


    public float min_fiscal_price() {
        if (variant_response == null ||
                variant_response.extra == null ||
                variant_response.extra.total == null ||
                variant_response.extra.total.min_fiscal_price == null) {
            // Returns 0 when there is no total or no min_fiscal_price.
            return 0;
        }

        return variant_response.extra.total.min_fiscal_price.floatValue();
    }

    /**
     * Возвращаем сумму товаров с учетом скидки и доставки, округлённую до сотых
     */
    public float total_price() throws DeliveryException {
        // Rounds half up to cents: 10.0 goods minus a 2.5 discount plus 3.333 shipping gives
        // 10.833, times 100 is 1083.3, Math.round gives 1083, and the result is 10.83. Any of the
        // three getters can throw, which aborts the sum.
        return Math.round((cart_price() - discount_price() + shipping_price()) * 100) / 100f;
    }

    /**
     * Built lazily from variant_request and reused until clear_up(VARIANTS) drops it.
     */
    private ValidateOrderRequest validate_request;

    /**
     * Returns the same cached request on every call, so callers can fill it in before
     * validate_post_execute; the first call throws when no variant request exists.
     */
    public ValidateOrderRequest validate_post_request() throws DeliveryException {
        if (validate_request == null) {
            if (variant_request == null) {
                throw new DeliveryException("Выберите вариант доставки");
            }
            validate_request = new ValidateOrderRequest(variant_request);
        }
        return validate_request;
    }

    private final CallExecutor<ValidateOrderResponse> validate_executor = new CallExecutor<ValidateOrderResponse>() {
        @Override
        protected void onStart() {
            subject.onNext(Event.PROCESS_STARTED);
        }

        @Override
        protected void onResponse(Call<ValidateOrderResponse> call, Response<ValidateOrderResponse> response) {
            ValidateOrderResponse validate_response = response.body();
            if (validate_response == null) {
                // Same error path as the type executor: a parsed error body becomes
                // VALIDATE_ORDER_ERROR_RESPONSE, and any failure while reading it becomes
                // PROCESS_FAILED.
                try {
                    ResponseBody error_body = response.errorBody();
                    if (error_body == null) {
                        throw new IOException("ErrorBody is NULL!");
                    }
                    String error_json = error_body.string();
                    Log.e(LOG_TAG, "error_json: " + error_json);
                    validate_order_error_response = NLApp.gson.fromJson(error_json, ValidateOrderErrorResponse.class);
                    Log.e(LOG_TAG, "validate_order_error_response: " + validate_order_error_response);
                    subject.onNext(Event.VALIDATE_ORDER_ERROR_RESPONSE);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error_response_exception: " + e.getMessage());
                    e.printStackTrace();
                    subject.onNext(Event.PROCESS_FAILED);
                }
                return;
            }

            DeliveryVM2.this.validate_response = validate_response;
            // clear_up(VALIDATE) drops only the order request and answer.
            clear_up(Event.VALIDATE);
            subject.onNext(Event.VALIDATE);
        }

        @Override
        protected void onFailure(Call<ValidateOrderResponse> call, Throwable t) {
            Log.e(LOG_TAG, "validate_response: " + t.getMessage());
            subject.onNext(Event.PROCESS_FAILED);
        }
    };
    public ValidateOrderResponse validate_response;
    public ValidateOrderErrorResponse validate_order_error_response;

    /**
     * Only logs when validate_post_request() has not built the request; no event is emitted.
     */
    public void validate_post_execute() {
        if(validate_request == null) {
            Log.e(LOG_TAG, "Не забывайте выполнить validate_post_request()..()..()... сначала!!");
            return;
        }
        validate_executor.start(api.validateOrder(validate_request), true);
    }

    private CreateOrderRequest create_request;
    private CallExecutor<CreateOrderResponse> create_executor = new CallExecutor<CreateOrderResponse>() {
        @Override
        protected void onStart() {
            subject.onNext(Event.PROCESS_STARTED);
        }

        @Override
        protected void onResponse(Call<CreateOrderResponse> call, Response<CreateOrderResponse> response) {
            CreateOrderResponse create_response = response.body();
            if (create_response == null) {
                subject.onNext(Event.PROCESS_FAILED);
                return;
            }
            DeliveryVM2.this.create_response = create_response;
            clear_up(Event.CREATE);
            subject.onNext(Event.CREATE);
        }

        @Override
        protected void onFailure(Call<CreateOrderResponse> call, Throwable t) {
            subject.onNext(Event.PROCESS_FAILED);
        }
    };

    public CreateOrderResponse create_response;

    /**
     * @param public_offer - оферта (была выражено согласие/не было)
     */
    public void create_post(boolean public_offer) {
        // Wraps the cached validation request and adds the offer-consent flag.
        create_request = new CreateOrderRequest(validate_request);
        create_request.set_public_offer(public_offer);
        create_executor.start(api.createOrder(create_request), false);
    }

    /**
     * Reports the first running checkout step, checking in chain order starting with the cart
     * sync; the share executors are not checked, and null means none is running.
     */
    public Event progress() {
        if (cart_executor.progress()) return Event.CART_REMOTE;
        if (city_executor.progress()) return Event.CITY;
        if (types_executor.progress()) return Event.TYPES;
        if (variant_executor.progress()) return Event.VARIANTS;
        if (validate_executor.progress()) return Event.VALIDATE;
        if (create_executor.progress()) return Event.CREATE;
        return null;
    }

    // cases fall through: a new result resets every later step of the checkout chain
    private void clear_up(Event clear_event) {
        // The named step keeps its own result, and only later steps are cancelled and nulled:
        // clear_up(TYPES) enters at TYPES and resets variant, validation and creation, but not
        // types_response. CREATE has no label, so clear_up(CREATE) changes nothing, and no case
        // touches cityRequest.
        switch (clear_event) {
            case CART_REMOTE:
                city_executor.cancel();
                city_response = null;
            case CITY:
                types_executor.cancel();
                type_request = null;
                types_response = null;
            case TYPES:
                variant_executor.cancel();
                variant_request = null;
                variant_response = null;
            case VARIANTS:
                validate_executor.cancel();
                validate_request = null;
                validate_response = null;
            case VALIDATE:
                create_executor.cancel();
                create_request = null;
                create_response = null;
        }
    }

    /**
     * Public streams held by the view model: one for any Serializable value and one for points of
     * the map activity.
     */
    public final PublishSubject<Serializable> map_subject = PublishSubject.create();
    public final PublishSubject<MapYandexActivity.YandexPoint> map_yandex_subject = PublishSubject.create();
}
