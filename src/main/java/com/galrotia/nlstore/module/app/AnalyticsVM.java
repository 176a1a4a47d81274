/*
 * Sends the store app's user-interaction and ecommerce events to Firebase Analytics through one
 * instance fetched from the application at construction. The event methods end in one of two
 * private log overloads. One sends a fixed event name taken from the Event enum. The other joins a
 * Section, Element and Action into one name and copies those three parts into the bundle ahead of
 * the caller's extras. Many methods also tag the event with a page derived from the current
 * activity and its top fragment, and the nested ProductItem and PromotionItem classes turn item
 * lists into arrays of per-item Bundles; setUser sets the user id and an auth flag on the Firebase
 * instance.
 */
package com.galrotia.nlstore.module.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.ui.activity.CartActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.fragment.CartFragment;
import com.galrotia.nlstore.ui.fragment.HistoryFragment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds only the application and the Firebase handle, both fixed at construction, so the logging
 * methods keep no state of their own between calls and may be called in any order.
 */
public class AnalyticsVM extends ViewModel {
    private final NLApp app;
    private final FirebaseAnalytics firebase_analytics;

    /**
     * The application context is used both to obtain the FirebaseAnalytics instance and to resolve
     * string resources in screen_view.
     */
    public AnalyticsVM(NLApp app) {
        this.app = app;
        this.firebase_analytics = FirebaseAnalytics.getInstance(app);
    }

    /**
     * A null profile clears the user id and sets user_auth to "0". A non-null profile sends
     * profile.id and "1", so this has to be called again on sign-out as well as on sign-in.
     */
    public void setUser(@Nullable Profile profile) {
        firebase_analytics.setUserId(profile != null ? profile.id : null);
        firebase_analytics.setUserProperty("user_auth", profile != null ? "1" : "0");
    }

    /**
     * Constant names are sent as Firebase event names through name(), so renaming a constant
     * renames the reported event; several match Firebase's standard ecommerce names such as
     * purchase and add_to_cart.
     */
    private enum Event {
        screen_view,
        search,
        view_item_list,
        select_item,
        view_item,
        add_to_cart,
        remove_from_cart,
        view_promotion,
        select_promotion,
        begin_checkout,
        add_shipping_info,
        purchase,
    }
    /**
     * Logs a standalone event without the composite section, element and action fields; callers
     * that want a section put event_section into the bundle themselves.
     */
    private void log(@NonNull Event event, @Nullable Bundle bundle) {
        firebase_analytics.logEvent(event.name(), bundle);
    }

    /**
     * Public because callers pass it as the listing name for item and promotion events and as a
     * promotion's creative slot. Its names also open the composite event names, so renaming one
     * changes both.
     */
    public enum Section {
        office,
        programs,
        main,
        category,
        geo,
        cart,
        auth,
        reg,
        checkout,
        header,
        menu,
        detail,
    }
    /**
     * Middle part of the composite event names. Constants are sent by name(), so the exact
     * spelling, including case as in catalogItem, is what appears in reports.
     */
    private enum Element {
        enter,
        notification,
        sort,
        history,
        menu,
        address,
        shipping,
        catalogItem,
        form,
        formLogin,
        formPass,
        registration,
        auth,
        error,
        variantProgram,
        formEmail,
        formPhone,
        formCode,
        registrate,
        reg,
        infoButton,
        catalogTab,
        promoButton,
        constructor,
        lookbook,
        promo,
        mainlomanagerbanner,
    }
    /**
     * Last part of the composite event names, after the section and element.
     */
    private enum Action {
        click,
        scroll,
        input,
        view,
        success,
    }
    /**
     * The only values page_by_activity can report as event_page, apart from null.
     */
    private enum Page {
        main,
        cart,
        history,
    }
    /**
     * Names are used as custom bundle keys, while the item-level keys come from
     * FirebaseAnalytics.Param inside the nested item classes.
     */
    private enum Parameter {
        event_section,
        event_element,
        event_action,
        event_page,
        event_value,
        screen_name,

        item_type,
        item_name,
        item_id,
        registration_variant,
        error_name,
        button_name,
        search_term,

        items,
        value,
        shipping_tier,
        manager_id,

        purchase_type,      // registered or without_registration
        purchase_country,
        shipping,           // shipping price
        currency,
    }

    // Event name is built as <section>_<element>_<action>
    private void log(@NonNull Section event_section, @NonNull Element event_element, @NonNull Action event_action, @Nullable Bundle bundle) {

        // For example, menu, catalogItem and click give menu_catalogItem_click. Firebase limits
        // event names to 40 characters; the longest here, office_mainlomanagerbanner_click, has
        // 32, so any new element must keep the joined name within that limit.
        String event_name = event_section.name() + "_" + event_element.name() + "_" + event_action.name();

        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_section.name(), event_section.name());
        event_bundle.putString(Parameter.event_element.name(), event_element.name());
        event_bundle.putString(Parameter.event_action.name(), event_action.name());
        // The caller's extras are added after the three composite fields, so a caller key with one
        // of those names would replace it; no caller here passes such a key.
        if (bundle != null)
            event_bundle.putAll(bundle);

        firebase_analytics.logEvent(event_name, event_bundle);
    }
    /**
     * Variant for events that carry only the three composite fields.
     */
    private void log(@NonNull Section event_section, @NonNull Element event_element, @NonNull Action event_action) {
        log(event_section, event_element, event_action, null);
    }

    /**
     * Returns main, cart or history for event_page. It returns null when the activity is neither
     * MainActivity nor CartActivity, which includes a null activity, since instanceof is false for
     * null.
     */
    private @Nullable String page_by_activity(@Nullable Activity activity) {
        if ( activity instanceof MainActivity) {
            // Inside MainActivity the page follows the fragment now on top: HistoryFragment gives
            // history, CartFragment gives cart, and any other fragment, or none, gives main.
            Fragment top_fragment = ((MainActivity) activity).getTopFragment();
            if ( top_fragment instanceof HistoryFragment )
                return Page.history.name();

            else if ( top_fragment instanceof CartFragment )
                return Page.cart.name();

            else return Page.main.name();
        }
        else if ( activity instanceof CartActivity )
            return Page.cart.name();

        return null;
    }
    /**
     * Maps the catalog layout to the event_value of header_sort_click: CARDS becomes matrix and
     * LIST becomes list. A null argument makes the switch throw NullPointerException.
     */
    @Nullable String value_by_catalog_view(@NonNull AppSettingsVM.CatalogView catalog_view) {
        switch (catalog_view) {
            case CARDS:
                return "matrix";
            case LIST:
                return "list";
        }
        // Reached only for a CatalogView constant other than CARDS and LIST, which then sends a
        // null value.
        return null;
    }

    /**
     * Logs the fixed screen_view event with the screen name and the derived page, which may be
     * null.
     */
    public void screen_view(@Nullable Activity activity, @NonNull String screen_name) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        event_bundle.putString(Parameter.screen_name.name(), screen_name);
        log(Event.screen_view, event_bundle);
    }
    /**
     * Resolves the resource through the application, so the name sent is the text for the device's
     * current locale.
     */
    public void screen_view(@Nullable Activity activity, @StringRes int screen_title_resource) {
        screen_view(activity, app.getString(screen_title_resource));
    }

    /**
     * Parameterless events such as this one carry only the section, element and action fields.
     */
    public void programs_enter_click() {
        log(Section.programs, Element.enter, Action.click);
    }
    public void office_enter_click() {
        log(Section.office, Element.enter, Action.click);
    }

    /**
     * Header, menu and detail events add event_page, so each record also carries the page found by
     * page_by_activity.
     */
    public void header_notification_click(@Nullable Activity activity) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        log(Section.header, Element.notification, Action.click, event_bundle);
    }
    public void header_sort_click(@Nullable Activity activity, @NonNull AppSettingsVM.CatalogView catalog_view) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        event_bundle.putString(Parameter.event_value.name(), value_by_catalog_view(catalog_view));
        log(Section.header, Element.sort, Action.click, event_bundle);
    }
    public void header_history_click(@Nullable Activity activity) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        log(Section.header, Element.history, Action.click, event_bundle);
    }
    public void header_menu_click(@Nullable Activity activity) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        log(Section.header, Element.menu, Action.click, event_bundle);
    }

    public void menu_address_click(@Nullable Activity activity) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        log(Section.menu, Element.address, Action.click, event_bundle);
    }
    /**
     * The entered address text is sent as event_value and may be null.
     */
    public void menu_address_input(@Nullable Activity activity, @Nullable String address_name) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        event_bundle.putString(Parameter.event_value.name(), address_name);
        log(Section.menu, Element.address, Action.input, event_bundle);
    }
    public void menu_enter_click(@Nullable Activity activity) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        log(Section.menu, Element.enter, Action.click, event_bundle);
    }
    public void menu_shipping_click(@Nullable Activity activity) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        log(Section.menu, Element.shipping, Action.click, event_bundle);
    }
    public void menu_catalogItem_click(@Nullable Activity activity, @Nullable String category_name, @Nullable Integer category_id) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        event_bundle.putString(Parameter.item_name.name(), category_name);
        // Concatenation turns the id into text: 42 becomes "42", and a null Integer becomes the
        // four-letter text null rather than a missing value.
        event_bundle.putString(Parameter.item_id.name(), "" + category_id);
        log(Section.menu, Element.catalogItem, Action.click, event_bundle);
    }

    /**
     * Authentication-form events, named auth_ plus element and action, for example
     * auth_formLogin_input.
     */
    public void auth_form_view() {
        log(Section.auth, Element.form, Action.view);
    }
    public void auth_formLogin_input() {
        log(Section.auth, Element.formLogin, Action.input);
    }
    public void auth_formPass_input() {
        log(Section.auth, Element.formPass, Action.input);
    }
    public void auth_registration_click() {
        log(Section.auth, Element.registration, Action.click);
    }
    public void auth_enter_click() {
        log(Section.auth, Element.enter, Action.click);
    }
    public void auth_auth_success() {
        log(Section.auth, Element.auth, Action.success);
    }
    public void auth_error_view() {
        log(Section.auth, Element.error, Action.view);
    }

    /**
     * The variant's enum name, such as personal_manager, is sent as registration_variant.
     */
    public void reg_variantProgram_click(@NonNull RegistrationVariant program) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.registration_variant.name(), program.name());
        log(Section.reg, Element.variantProgram, Action.click, event_bundle);
    }
    public void reg_formEmail_input() {
        log(Section.reg, Element.formEmail, Action.input);
    }
    public void reg_formPhone_input() {
        log(Section.reg, Element.formPhone, Action.input);
    }
    public void reg_registrate_click() {
        log(Section.reg, Element.registrate, Action.click);
    }
    public void reg_reg_success() {
        log(Section.reg, Element.reg, Action.success);
    }
    /**
     * The error text, which may be null, is sent as error_name.
     */
    public void reg_error_view(@Nullable String api_error) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.error_name.name(), api_error);
        log(Section.reg, Element.error, Action.view, event_bundle);
    }

    /**
     * Standard-named list event: listing_name goes in as event_section and the items as an array
     * of per-item Bundles. A null items array yields an empty array rather than a failure.
     */
    public void view_item_list(@Nullable Activity activity, @NonNull Section listing_name, ProductItem[] items) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_section.name(), listing_name.name());
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        event_bundle.putParcelableArray(Parameter.items.name(), ProductItem.product_parcelable_array(items));
        log(Event.view_item_list, event_bundle);
    }
    public void select_item(@NonNull Section listing_name, ProductItem[] items) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_section.name(), listing_name.name());
        event_bundle.putParcelableArray(Parameter.items.name(), ProductItem.product_parcelable_array(items));
        log(Event.select_item, event_bundle);
    }
    /**
     * Always reports the detail section, whatever list led here; the page still comes from the
     * activity.
     */
    public void view_item(@Nullable Activity activity, @Nullable ProductItem[] items) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_section.name(), Section.detail.name());
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        event_bundle.putParcelableArray(Parameter.items.name(), ProductItem.product_parcelable_array(items));
        log(Event.view_item, event_bundle);
    }

    /**
     * Add and remove events tag only the listing section, without a page.
     */
    public void add_to_cart(@NonNull Section listing_name, ProductItem[] items) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_section.name(), listing_name.name());
        event_bundle.putParcelableArray(Parameter.items.name(), ProductItem.product_parcelable_array(items));
        log(Event.add_to_cart, event_bundle);
    }
    public void remove_from_cart(@NonNull Section listing_name, ProductItem[] items) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_section.name(), listing_name.name());
        event_bundle.putParcelableArray(Parameter.items.name(), ProductItem.product_parcelable_array(items));
        log(Event.remove_from_cart, event_bundle);
    }

    /**
     * Promotion events put the Bundles built by PromotionItem under the same items key that
     * products use.
     */
    public void view_promotion(@NonNull Section listing_name, PromotionItem[] items) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_section.name(), listing_name.name());
        event_bundle.putParcelableArray(Parameter.items.name(), PromotionItem.promotion_parcelable_array(items));
        log(Event.view_promotion, event_bundle);
    }
    public void select_promotion(@NonNull Section listing_name, PromotionItem[] items) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_section.name(), listing_name.name());
        event_bundle.putParcelableArray(Parameter.items.name(), PromotionItem.promotion_parcelable_array(items));
        log(Event.select_promotion, event_bundle);
    }

    /**
     * begin_checkout and add_shipping_info set event_section to checkout and pass the caller's
     * value through unchanged as a float.
     */
    public void begin_checkout(float value, ProductItem[] items) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_section.name(), Section.checkout.name());
        event_bundle.putFloat(Parameter.value.name(), value);
        event_bundle.putParcelableArray(Parameter.items.name(), ProductItem.product_parcelable_array(items));
        log(Event.begin_checkout, event_bundle);
    }
    /**
     * shipping_tier may be null and is sent as given.
     */
    public void add_shipping_info(float value, ProductItem[] items, @Nullable String shipping_tier) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_section.name(), Section.checkout.name());
        event_bundle.putFloat(Parameter.value.name(), value);
        event_bundle.putString(Parameter.shipping_tier.name(), shipping_tier);
        event_bundle.putParcelableArray(Parameter.items.name(), ProductItem.product_parcelable_array(items));
        log(Event.add_shipping_info, event_bundle);
    }

    /**
     * Unlike the other ecommerce events, no event_section is set. Country, currency and both
     * amounts pass through unchanged, with value and shipping sent as separate parameters.
     */
    public void purchase(boolean is_registered, @Nullable String country_code, float value, float shipping_price, @Nullable String currency, ProductItem[] items) {
        Bundle event_bundle = new Bundle();
        // true sends registered, and false sends without_registration.
        event_bundle.putString(Parameter.purchase_type.name(), is_registered ? "registered" : "without_registration");
        event_bundle.putString(Parameter.purchase_country.name(), country_code);
        event_bundle.putFloat(Parameter.value.name(), value);
        event_bundle.putFloat(Parameter.shipping.name(), shipping_price);
        event_bundle.putString(Parameter.currency.name(), currency);
        event_bundle.putParcelableArray(Parameter.items.name(), ProductItem.product_parcelable_array(items));
        log(Event.purchase, event_bundle);
    }

    /**
     * product_id is an int, so it is always sent as digits; for example, 1507 becomes "1507".
     */
    public void detail_infoButton_click(@Nullable Activity activity, @Nullable String button_name, @Nullable String product_name, int product_id) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_page.name(), page_by_activity(activity));
        event_bundle.putString(Parameter.event_value.name(), button_name);
        event_bundle.putString(Parameter.item_name.name(), product_name);
        event_bundle.putString(Parameter.item_id.name(), "" + product_id);
        log(Section.detail, Element.infoButton, Action.click, event_bundle);
    }

    public void main_catalogTab_click(@Nullable String tab_name) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.event_value.name(), tab_name);
        log(Section.main, Element.catalogTab, Action.click, event_bundle);
    }
    /**
     * Same keys as menu_catalogItem_click but under the main section. The id is an int here, so it
     * cannot become the text null.
     */
    public void main_catalogItem_click(@Nullable String category_name, int category_id) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.item_name.name(), category_name);
        event_bundle.putString(Parameter.item_id.name(), "" + category_id);
        log(Section.main, Element.catalogItem, Action.click, event_bundle);
    }

    /**
     * Standard search event with the term, which may be null, under search_term.
     */
    public void search(@Nullable String term) {
        Bundle event_bundle = new Bundle();
        event_bundle.putString(Parameter.search_term.name(), term);
        log(Event.search, event_bundle);
    }

    /**
     * Banner and entry-point clicks with no extras; the office ones share the office section with
     * office_enter_click.
     */
    public void main_constructor_click() { log(Section.main, Element.constructor, Action.click); }
    public void office_promo_click() { log(Section.office, Element.promo, Action.click); }
    public void main_lookbook_click() { log(Section.main, Element.lookbook, Action.click); }
    public void office_mainlomanagerbanner_click() { log(Section.office, Element.mainlomanagerbanner, Action.click); }


    /**
     * Sent by name as registration_variant from reg_variantProgram_click.
     */
    public enum RegistrationVariant {
        independent,
        manager,
        card,
        personal_manager,
    }





    /**
     * One product line for the ecommerce events; bundle() translates it into Firebase's standard
     * item parameters.
     */
    public static class ProductItem implements Serializable {
        final String item_name;
        /**
         * Stored as text, because the constructor turns the int id into its decimal string.
         */
        final String item_id;
        final String item_list_name;
        /**
         * The item's position within its list, sent as Firebase's index parameter.
         */
        final int index;
        final float price;
        final String currency;
        final int quantity;

        public ProductItem(String item_name, int item_id, String item_list_name, int index, float price, String currency, int quantity) {
            this.item_name = item_name;
            this.item_id = "" + item_id;
            this.item_list_name = item_list_name;
            this.index = index;
            this.price = price;
            this.currency = currency;
            this.quantity = quantity;
        }

        /**
         * Builds a new Bundle on each call, keyed by FirebaseAnalytics.Param constants, so items
         * appear as standard item fields rather than under the custom Parameter names.
         */
        public Bundle bundle() {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + item_id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, item_list_name);
            bundle.putInt(FirebaseAnalytics.Param.INDEX, index);
            bundle.putFloat(FirebaseAnalytics.Param.PRICE, price);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putInt(FirebaseAnalytics.Param.QUANTITY, quantity);
            return bundle;
        }

        /**
         * Converts items into the Parcelable array that Bundle.putParcelableArray needs. Bundle is
         * itself Parcelable, so each bundle() result goes straight into the array, in the same
         * order as items.
         */
        public static Parcelable[] product_parcelable_array(@Nullable ProductItem[] items) {
            // A null array becomes an empty one, so the event is still logged with an empty items
            // list.
            if  (items == null ) return new Parcelable[] {};

            ArrayList<Bundle> list = new ArrayList<>();
            for (ProductItem value : items )
                list.add(value.bundle());
            // toArray with a zero-length array allocates a new Parcelable[] sized to the list.
            return list.toArray( new Parcelable[] {});
        }
    }

    /**
     * One promotion for view_promotion and select_promotion; its fields are public and final, so
     * they do not change after construction.
     */
    public static class PromotionItem implements Serializable {
        public final String item_name;
        public final String item_id;
        public final int promotion_id;
        public final String promotion_name;
        public final String creative_slot;

        /**
         * creative_slot takes a Section and keeps only its name, so Section.main is stored as
         * main.
         */
        public PromotionItem(String item_name, @NonNull String item_id, int promotion_id, String promotion_name, @NonNull Section creative_slot) {
            this.item_name = item_name;
            this.item_id = item_id;
            this.promotion_id = promotion_id;
            this.promotion_name = promotion_name;
            this.creative_slot = creative_slot.name();
        }

        /**
         * Works like ProductItem.bundle but with promotion keys; item_id arrives here already as a
         * String.
         */
        public Bundle bundle() {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + item_id);
            bundle.putInt(FirebaseAnalytics.Param.PROMOTION_ID, promotion_id);
            bundle.putString(FirebaseAnalytics.Param.PROMOTION_NAME, promotion_name);
            bundle.putString(FirebaseAnalytics.Param.CREATIVE_SLOT, creative_slot);
            return bundle;
        }

        /**
         * Same null-to-empty conversion as product_parcelable_array, with one Bundle per promotion
         * in input order.
         */
        public static Parcelable[] promotion_parcelable_array(@Nullable PromotionItem[] items) {
            if  (items == null ) return new Parcelable[] {};
            ArrayList<Bundle> list = new ArrayList<>();
            for (PromotionItem value : items )
                list.add(value.bundle());
            return list.toArray( new Parcelable[] {});
        }
    }



}
