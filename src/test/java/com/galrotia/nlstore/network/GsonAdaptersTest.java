/*
 * Exercises the type adapters registered on the shared NLApp.gson by parsing and writing the
 * models they serve: Notification dates, Category id lists, CityPostResponse stores, the validate
 * and create order requests, and manager money balances. Each test feeds literal JSON, or a
 * request built through the model's own setters, and checks the fields afterwards. Many cases
 * check that an unreadable part becomes null or is left out instead of failing the whole object.
 * One test drives the date adapter from six threads at once, since every response is parsed
 * through the same Gson instance.
 */
package com.galrotia.nlstore.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseIntArray;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.CartRequest;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;
import com.galrotia.nlstore.module.delivery2.CityRequest;
import com.galrotia.nlstore.module.delivery2.CreateOrderRequest;
import com.galrotia.nlstore.module.delivery2.DateTimeInterval;
import com.galrotia.nlstore.module.delivery2.DeliveryType;
import com.galrotia.nlstore.module.delivery2.DeliveryTypesRequest;
import com.galrotia.nlstore.module.delivery2.DeliveryVariantRequest;
import com.galrotia.nlstore.module.delivery2.ValidateOrderRequest;
import com.galrotia.nlstore.module.notification_center.Notification;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.module.user.ManagerInfoResponse;
import com.galrotia.nlstore.module.user.MoneyBalance;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The adapters NLApp.gson registers, each through the real models it exists for.
 */
@RunWith(RobolectricTestRunner.class)
public class GsonAdaptersTest {

    /**
     * Puts the value into the created field of a minimal Notification and returns the parsed Date,
     * so each date form goes through the same adapter path as real notifications. The value is
     * inserted raw, so a string must bring its own quotes.
     */
    private static Date created(String json_value) {
        String json = "{\"id\":1,\"type\":\"SM_NN\",\"title\":\"t\",\"created\":" + json_value + ",\"read\":false}";
        return NLApp.gson.fromJson(json, Notification.class).created;
    }

    /**
     * Expected instants in the JVM's default zone; Calendar months start at zero, hence month - 1,
     * and clear zeroes the milliseconds and any field not set.
     */
    private static long local(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal.getTimeInMillis();
    }

    @Test
    public void dateDeserializerReadsTheServersDateForms() {
        // ISO with a T (notifications and orders come with an offset after it), with a space, a day
        assertEquals(local(2024, 10, 1, 9, 0, 0), created("\"2024-10-01T09:00:00+03:00\"").getTime());
        // The first case expects local 09:00 although the text ends in +03:00, so the offset is
        // not applied; the space form and the bare day are read in the default zone too, the day
        // at midnight.
        assertEquals(local(2024, 12, 18, 16, 30, 15), created("\"2024-12-18 16:30:15\"").getTime());
        assertEquals(local(2025, 1, 22, 0, 0, 0), created("\"2025-01-22\"").getTime());
        // an unreadable date is null and leaves the rest of the model readable
        String json = "{\"id\":7,\"title\":\"Итоги месяца\",\"created\":\"вчера\",\"read\":true}";
        Notification notification = NLApp.gson.fromJson(json, Notification.class);
        // The unparsable date becomes null, while title and read after it are still filled in.
        assertNull(notification.created);
        assertEquals("Итоги месяца", notification.title);
        assertTrue(notification.read);
    }

    @Test
    public void datesReadRightWhenSeveralResponsesAreParsedAtOnce() throws Exception {
        // Retrofit converts each response on its own OkHttp thread, all through NLApp.gson.
        ExecutorService threads = Executors.newFixedThreadPool(6);
        try {
            List<Future<String>> results = new ArrayList<>();
            for (int t = 0; t < 6; t++) {
                // Each thread has its own day and time, e.g. t = 2 gives "2024-03-03 13:03:03", so
                // a value leaking in from another thread's parse shows as a wrong time.
                final int day = t + 1;
                results.add(threads.submit(() -> {
                    long expected = local(2024, 3, day, 10 + day, day, day);
                    String text = String.format(Locale.ROOT, "\"2024-03-%02d %02d:%02d:%02d\"", day, 10 + day, day, day);
                    // 2000 parses per thread give overlapping parses a chance to collide.
                    for (int i = 0; i < 2000; i++) {
                        Date date;
                        try {
                            date = created(text);
                        } catch (RuntimeException e) {
                            // Failures come back as text rather than thrown, so the assert below
                            // shows which date failed and how.
                            return text + " failed: " + e;
                        }
                        if (date == null || date.getTime() != expected) return text + " read as " + date;
                    }
                    return null;
                }));
            }
            // get waits for each thread; any non-null message fails the test with that text.
            for (Future<String> result : results) assertNull(result.get());
        } finally {
            threads.shutdownNow();
        }
    }

    @Test
    public void badIntArrayDeserializerReadsCatalogIdLists() {
        // SubcategoriesID mixes an int, a numeric string, 14.0, a non-numeric string, null and a
        // boolean; the second category has an empty list and a JSON null.
        String json = "[{\"id\":1,\"Sort\":1,\"Title_Rus\":\"Витамины\",\"SubcategoriesID\":[11,\"12\",14.0,\"abc\",null,true],"
                + "\"ProductID\":[\"1001\",1002]},"
                + "{\"id\":2,\"Sort\":2,\"SubcategoriesID\":[],\"ProductID\":null}]";
        Category[] categories = NLApp.gson.fromJson(json, Category[].class);

        // numbers and numeric strings are read, anything else is left out
        assertEquals(Arrays.asList(11, 12, 14), categories[0].subcategories_id);
        // The numeric string "1001" and the number 1002 end up the same.
        assertEquals(Arrays.asList(1001, 1002), categories[0].product_id);
        // An empty array gives an empty list, while JSON null leaves the field null, so readers
        // must handle both.
        assertTrue(categories[1].subcategories_id.isEmpty());
        assertNull(categories[1].product_id);
    }

    @Test
    public void badDeliveryStoreDeserializerReadsObjectsAndChoicePairs() {
        // The stores mix objects with a numeric or string id, an [id, address] pair, a one-element
        // array, an object with no address and a bare string.
        String json = "{\"data\":{\"stores\":["
                + "{\"id\":12,\"address\":\"Москва, ул. Тверская, 12\",\"is_valid_certificate\":true},"
                + "{\"id\":\"13\",\"address\":\"Москва, Ленинский проспект, 45\"},"
                + "[\"14\",\"Москва, ул. Профсоюзная, 7\"],"
                + "[15],{\"id\":16},\"17\"]}}";
        CityPostResponse.Store[] stores = NLApp.gson.fromJson(json, CityPostResponse.class).data.stores;

        // The array keeps all six slots; unreadable stores stay in place as nulls rather than
        // being removed.
        assertEquals(6, stores.length);
        // A numeric id is read as the string "12".
        assertEquals("12", stores[0].id);
        assertEquals("Москва, ул. Тверская, 12", stores[0].address);
        assertTrue(stores[0].is_valid_certificate);
        assertEquals("13", stores[1].id);
        assertFalse("a missing flag is false", stores[1].is_valid_certificate);
        assertEquals("14", stores[2].id);
        assertEquals("Москва, ул. Профсоюзная, 7", stores[2].address);
        assertFalse(stores[2].is_valid_certificate);
        // unreadable stores are null instead of failing the whole city answer
        assertNull(stores[3]);
        assertNull(stores[4]);
        assertNull(stores[5]);
    }

    @Test
    public void validateOrderRequestSerializerFlattensPaymentsForBothOrderRequests() {
        // Built the way DeliveryVM2 builds them: cart, city_post, type_post(store), variant_post,
        // validate_post_request() and its setters, then create_post.
        SparseIntArray cart = new SparseIntArray();
        // SparseIntArray keeps keys sorted, so product 1001 is the first cart line in the JSON.
        cart.put(1001, 2);
        cart.put(2003, 1);
        CityRequest city = new CityRequest(new CartRequest(cart) { }, 1878);
        // Delivery to an office, with store "12" carried into both order requests.
        DeliveryTypesRequest type = new DeliveryTypesRequest(city, DeliveryType.ID.TO_OFFICE.id).set_store_id("12");
        DeliveryVariantRequest variant = new DeliveryVariantRequest(type, "office_std");
        ValidateOrderRequest validate = new ValidateOrderRequest(variant)
                .set_payment("payment_card", 1500f)
                .set_payment("payment_reward", 200.5f)
                .set_payment("payment_pod", 10f)
                .set_payment("payment_pod", null)
                .set_comment("   ")
                .set_recipient_name("Мария")
                .set_interval_delivery(new DateTimeInterval(2025, 1, 22, 10, 0, 14, 0));

        // Passing the class makes Gson use the serializer registered for ValidateOrderRequest.
        JsonObject v = NLApp.gson.toJsonTree(validate, ValidateOrderRequest.class).getAsJsonObject();

        assertEquals(1500.0, v.get("payment_card").getAsDouble(), 0.001);
        assertEquals(200.5, v.get("payment_reward").getAsDouble(), 0.001);
        assertFalse(v.has("payment_pod"));
        assertFalse("the map is not sent as an object", v.has("_payment_map_wrapper"));
        assertFalse("null fields are left out", v.has("comment"));
        assertFalse(v.has("postamat"));
        // City, cart, delivery type, store and variant come from the chained requests and are
        // written at the top level of one object.
        assertEquals(1878, v.get("city").getAsInt());
        JsonArray lines = v.getAsJsonArray("cart");
        assertEquals(2, lines.size());
        assertEquals(1001, lines.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(2, lines.get(0).getAsJsonObject().get("quantity").getAsInt());
        assertEquals(DeliveryType.ID.TO_OFFICE.id, v.get("delivery_type").getAsInt());
        assertEquals("12", v.get("store_id").getAsString());
        assertEquals("office_std", v.get("delivery_variant").getAsString());
        // Neither flag was set, so these are the values the request carries by default.
        assertTrue(v.get("force_finish_approved_sum").getAsBoolean());
        assertFalse(v.get("continue_unregistered").getAsBoolean());
        assertEquals("Мария", v.get("recipient_name").getAsString());
        // The interval is written as a nested object; day 22 comes from the DateTimeInterval built
        // above.
        assertEquals(22, v.getAsJsonObject("delivery_interval").get("day_of_month").getAsInt());
        // No cardholder was set, yet an empty object is still sent.
        assertEquals(0, v.getAsJsonObject("cardholder").size());

        // The create request wraps the validate request and must come out with the same flattened
        // payments and fields, plus public_offer.
        CreateOrderRequest create = new CreateOrderRequest(validate).set_public_offer(true);
        JsonObject c = NLApp.gson.toJsonTree(create, CreateOrderRequest.class).getAsJsonObject();

        assertTrue(c.get("public_offer").getAsBoolean());
        assertEquals(1500.0, c.get("payment_card").getAsDouble(), 0.001);
        assertEquals(200.5, c.get("payment_reward").getAsDouble(), 0.001);
        assertFalse(c.has("_payment_map_wrapper"));
        assertEquals("office_std", c.get("delivery_variant").getAsString());
        assertEquals("12", c.get("store_id").getAsString());
        assertEquals("Мария", c.get("recipient_name").getAsString());
        assertEquals(2, c.getAsJsonArray("cart").size());
    }

    @Test
    public void moneyBalanceDeserializerReadsBalanceTriples() {
        // Each balance is a [value, currency, type] array whose value is a string or a number; the
        // fifth lacks the type and the sixth is a bare string.
        String json = "{\"qual\":\"Мастер\",\"private_pv\":\"112.0\",\"money_balances\":["
                + "[\"12500.00\",\"RUB\",\"Вознаграждение\"],"
                + "[\"300\",\"RUB\",\"Вознаграждение\"],"
                + "[3200.5,\"RUB\",\"Юнит-счет\"],"
                + "[\"45000\",\"KZT\",\"Платежный\"],"
                + "[\"1\",\"RUB\"],\"broken\"],\"year\":2025,\"month\":2}";
        ManagerInfoResponse info = NLApp.gson.fromJson(json, ManagerInfoResponse.class);

        // All six entries stay in the list, and the unreadable ones are nulls.
        assertEquals(6, info.money_balances.size());
        MoneyBalance first = info.money_balances.get(0);
        assertEquals(12500.0, first.value, 0.001);
        // The currency "RUB" is read as Country.RU.
        assertEquals(Country.RU, first.country);
        assertEquals("Вознаграждение", first.type);
        assertEquals(3200.5, info.money_balances.get(2).value, 0.001);
        assertNull("a short array is unreadable", info.money_balances.get(4));
        assertNull(info.money_balances.get(5));

        // The two RU entries of the same reward type add up: 12500 + 300 = 12800.
        assertEquals(12800.0, info.getAggregatedRewardBalance(Country.RU).value, 0.001);
        assertEquals(3200.5, info.getAggregatedPriceBalance(Country.RU).value, 0.001);
        // The KZT entry is the only one counted for Country.KZ.
        assertEquals(45000.0, info.getAggregatedPaymentBalance(Country.KZ).value, 0.001);
        // the office's "all balances" list: unreadable entries are left out, the country's first
        List<MoneyBalance> all = info.getAllMoneyBalances(Country.KZ);
        // Six entries minus the two unreadable ones leave 4, with the KZ balance placed first.
        assertEquals(4, all.size());
        assertEquals(Country.KZ, all.get(0).country);
    }
}
