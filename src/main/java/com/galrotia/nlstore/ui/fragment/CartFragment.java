/*
 * Shows the shopping cart screen: a scrollable list of cart lines, gift positions and a totals
 * footer, plus a promo banner with a points counter. All data comes from view models held by the
 * application object. The fragment subscribes twice to the DeliveryVM2 event stream. On
 * CART_REMOTE the adapter re-reads and sorts the remote cart. On CART_LOCAL it rebinds rows,
 * toggles the empty-cart hint and recomputes the points counter. On view creation it either
 * applies a shared cart URL from its arguments or posts the local cart, and the answer arrives
 * through those same events. The inner adapter maps list positions to cart rows, gift rows and one
 * footer, and all three subscriptions are released in onDestroy.
 */
package com.galrotia.nlstore.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.app.AnalyticsVM;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.CartItem;
import com.galrotia.nlstore.module.delivery2.CartResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.products.availability.AvailabilityVM;
import com.galrotia.nlstore.module.products.availability.ProductAvailable;
import com.galrotia.nlstore.module.promo.PromoResponse;
import com.galrotia.nlstore.module.promo.PromoVM;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.network.NLUrls;
import com.galrotia.nlstore.ui.activity.DeliveryActivity2;
import com.galrotia.nlstore.ui.activity.LoginActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.galrotia.nlstore.ui.activity.WebActivity;
import com.galrotia.nlstore.utils.ImageUtils;
import com.galrotia.nlstore.utils.StringUtils;
import com.galrotia.nlstore.utils.ViewUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CartFragment extends Fragment {

    /**
     * Bundle key for a CartResponse.Availability passed by the caller. When present, cart rows it
     * marks as unavailable or in transfer get grey status and message text, and this overrides the
     * per-product availability shown otherwise.
     */
    public static final String UNAVAILABLE_PRODUCTS = "unavailableProducts";

    private static final String LOG_TAG = "CART_F";

    private RecyclerView list_view;
    private CartAdapter adapter;
    private AvailabilityVM availabilityVM;
    private DeliveryVM2 deliveryVM2;
    private CityVM cityVM;
    private UserVM userVM;
    private PromoVM promoVM;
    /**
     * Read once from the arguments in onViewCreated and null when none were given. Every
     * ItemHolder bind consults it after the regular availability, so its marks win.
     */
    private CartResponse.Availability unavailableProducts;

    /**
     * Disposables for the two event-stream subscriptions and the share-link subscription. They are
     * kept as fields so that a repeat onViewCreated on the same instance can drop the old
     * subscriptions, and so that onDestroy can release all three.
     */
    private Disposable cart_observer;
    private Disposable cart_call_observer;
    private Disposable cart_share_create_observer;

    private View empty_cart_hint;
    private View list_view_container;

    private View begin_shopping_button;

    private AnalyticsVM analyticsVM;

    /**
     * Promo banner views. The counter text is rewritten on every CART_LOCAL event, while the range
     * and prize texts and the banner visibility are set in onResume.
     */
    private TextView promo_2024_02_counter;
    private TextView promo_2024_02_range;
    private TextView promo_2024_02_prize;
    private View promo_2024_02_banner;
    private View promo_2024_02_info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        // Attaching it here as well would give the view a parent twice.
        return inflater.inflate(R.layout.fragment_cart,  container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = this.getArguments();
        if (args != null) {
            // Bundle.get returns Object, so the caller must store a CartResponse.Availability
            // under this key. Any other type stored there throws ClassCastException at this cast.
            unavailableProducts = (CartResponse.Availability) args.get(UNAVAILABLE_PRODUCTS);
        }
        // getActivity() is treated as non-null because onViewCreated runs only while the fragment
        // is attached to its host.
        @SuppressWarnings("ConstantConditions")
        final NLApp app = (NLApp) getActivity().getApplication();
        app.getAnalyticsVM().screen_view(getActivity(), R.string.ga_basket_screen);

        // Every view model is an application-wide object obtained from NLApp, so the cart and
        // promo state it holds outlives this fragment and its views.
        availabilityVM = app.getAvailabilityVM();
        deliveryVM2 = app.getDeliveryVM2();
        cityVM = app.getCityVM();
        userVM = app.getUserVM();
        analyticsVM = app.getAnalyticsVM();
        promoVM = app.getPromoVM();

        empty_cart_hint = view.findViewById(R.id.empty_cart_hint);
        begin_shopping_button = view.findViewById(R.id.begin_shopping_button);
        // Inside MainActivity the button just resets that activity's fragment. From any other host
        // it starts MainActivity as a fresh task, clearing the current task, so pressing back does
        // not return to this cart.
        begin_shopping_button.setOnClickListener(v -> {
            final FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).resetFragment();
            } else {
                final Intent intent = new Intent(getContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        promo_2024_02_banner = view.findViewById(R.id.promo_2024_02_banner);
        promo_2024_02_counter = view.findViewById(R.id.promo_2024_02_counter);
        promo_2024_02_range =  view.findViewById(R.id.promo_2024_02_range);
        promo_2024_02_prize =  view.findViewById(R.id.promo_2024_02_prize);
        promo_2024_02_info = view.findViewById(R.id.promo_2024_02_info);
        // The dialog is built once per created view and reused on every tap of the info view, not
        // rebuilt per tap.
        final AlertDialog promo_2024_02_dialog = new AlertDialog.Builder(getContext()).create();
        promo_2024_02_dialog.setMessage("При оплате с юнит-счёта, бонусы не начисляются");
        promo_2024_02_info.setOnClickListener(v -> promo_2024_02_dialog.show());

        list_view_container = view.findViewById(R.id.list_view_container);
        list_view = view.findViewById(R.id.list_view);
        list_view.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CartAdapter();
        list_view.setAdapter(adapter);

        // Dispose the previous subscription first. onViewCreated can run again on the same
        // instance when its view is recreated, and without this the old subscription would keep
        // writing into views of the discarded layout.
        if (cart_observer != null) {
            cart_observer.dispose();
        }
        cart_observer = deliveryVM2.observable().subscribe(event -> {
            // CART_LOCAL rebinds all rows without re-reading the remote list (that only happens on
            // CART_REMOTE). It also swaps the empty hint and the list by cart_positions() and
            // recomputes the promo counter.
            if (event == DeliveryVM2.Event.CART_LOCAL) {
                adapter.notifyDataSetChanged();
                // For example, cart_positions() == 0 shows empty_cart_hint and hides
                // list_view_container; any positive count does the reverse.
                final boolean cart_empty = deliveryVM2.cart_positions() == 0;
                empty_cart_hint.setVisibility(cart_empty ? View.VISIBLE : View.GONE);
                list_view_container.setVisibility(cart_empty ? View.GONE : View.VISIBLE);

                // Each link of the chain can be null before the first server reply. In that case
                // no total is read and the price used for the counter is 0.
                final boolean cart_exists = deliveryVM2.cart_remote != null && deliveryVM2.cart_remote.extra != null && deliveryVM2.cart_remote.extra.total != null;
                final CartResponse.Total total = cart_exists ? deliveryVM2.cart_remote.extra.total : null;
                final float LP_COST = cart_exists ? total.price.floatValue() : 0.0f;
                int count_promo_2024_02 = 0;

                try {
                    // Points are ceil(price × country rate). For example, 1234.5 × 0.1 = 123.45
                    // becomes 124. Any exception is logged, including promo_response() returning
                    // null, and the count stays 0, so the counter then shows 0.
                    count_promo_2024_02 = (int)Math.ceil(LP_COST * promoVM.promo_response().getCourceForCountry(cityVM.current_country()));
                    Log.d(LOG_TAG, "PRICE = " + count_promo_2024_02);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "PRICE: " + e.getMessage());
                }
                set_promo_2024_02_counter(count_promo_2024_02);
            }
            // A failed shared-cart apply has no dedicated message; a generic error toast is shown.
            if (event == DeliveryVM2.Event.CART_SHARE_USE_FAILED) {
                Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
            }
        });

        if (cart_call_observer != null) {
            cart_call_observer.dispose();
        }

        // A second subscription to the same stream reacts only to CART_REMOTE. update_cart
        // re-reads the remote cart and presents, sorts them and rebinds the whole list.
        cart_call_observer = deliveryVM2.observable().subscribe(event -> {
            if (event == DeliveryVM2.Event.CART_REMOTE) {
                adapter.update_cart();
            }
        });

        // Subscription for share links. onSubscribe stores the new disposable after disposing any
        // earlier one. onNext hands the URL to the system share sheet. Errors and completion are
        // ignored, so a failed link creation shows nothing to the user.
        deliveryVM2.cart_share_create_observable().subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (cart_share_create_observer != null) {
                    cart_share_create_observer.dispose();
                }
                cart_share_create_observer = d;
            }

            @Override
            public void onNext(String cart_url) {
                ViewUtils.shareUrl(getContext(), cart_url);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });

        // If the arguments carry "tag_cart_url", the shared cart is applied; otherwise the local
        // cart is posted. Either way the results come back as events, which is why all
        // subscriptions above are set up before this call.
        final String cart_url = args != null && args.containsKey("tag_cart_url") ? args.getString("tag_cart_url") : null;
        if (cart_url != null) {
            deliveryVM2.cart_share_use(cart_url);
        } else {
            deliveryVM2.cart_post();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on every resume so the banner reflects whatever country and promo_response()
        // hold at that moment, including after returning from other screens.
        final Country country = cityVM.current_country();
        final PromoResponse promoResponse = promoVM.promo_response();
        // The banner is active only if: a promo response exists, it has a rate for the country,
        // ranges is non-null, and either points are unknown or the last range is still above them.
        // For example, with a last range of 3000 and love_points 3200, the banner is hidden.
        final boolean active_2024_02 =
                promoResponse!=null && promoResponse.hasCourceForCountry(country)
                && promoResponse.ranges != null
                && (
                    promoResponse.love_points == null
                    || promoResponse.ranges.get(promoResponse.ranges.size() - 1) > promoResponse.love_points
                );

        if (active_2024_02) {
            promo_2024_02_banner.setVisibility(View.VISIBLE);
            // The listener reads promoResponse captured at this resume. A later response change
            // only takes effect after the next onResume.
            promo_2024_02_banner.setOnClickListener(v -> {
                WebActivity.start(getContext(), promoResponse.promo_page_url);
            });
            // Null points count as 0. Ranges at indices 1 through 4 are the tier thresholds and
            // index 0 is not read here, so an active promo needs at least five range entries.
            final int love_points = promoResponse.love_points == null ? 0 : promoResponse.love_points;
            final int love_range_0 = promoResponse.ranges.get(1);
            final int love_range_1 = promoResponse.ranges.get(2);
            final int love_range_2 = promoResponse.ranges.get(3);
            final int love_range_3 = promoResponse.ranges.get(4);

            // The first threshold above the points picks the remaining amount and the prize. For
            // example, with ranges [0,100,500,1000,3000] and 250 points: 250 is not below 100 but
            // is below 500, so the text shows 250 remaining with chance true. Only the lowest tier
            // passes chance false.
            if (love_points < love_range_0) {
                set_promo_2024_02_range(love_range_0 - love_points, false, "бонус на Юнит-счёт");
            } else if (love_points < love_range_1) {
                set_promo_2024_02_range(love_range_1 - love_points, true, "Эксклюзивный мерч NL");
            } else if (love_points < love_range_2) {
                set_promo_2024_02_range(love_range_2 - love_points, true, "Технику Apple, Dyson и многое другое");
            } else if (love_points < love_range_3) {
                set_promo_2024_02_range(love_range_3 - love_points, true, "Один из трёх авторских туров");
            }
        } else {
            promo_2024_02_banner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Releases all three subscriptions so the application-wide view models stop calling into
        // this fragment. Each is null-checked because any of them may never have been created.
        if (cart_observer != null) {
            cart_observer.dispose();
        }
        if (cart_call_observer != null) {
            cart_call_observer.dispose();
        }
        if (cart_share_create_observer != null) {
            cart_share_create_observer.dispose();
        }
        super.onDestroy();
    }

    /**
     * Builds the counter text as a fixed prefix, the number in a medium typeface and accent
     * colour, and a heart that is drawn as an icon.
     */
    private void set_promo_2024_02_counter(int value) {
        final String value_s = String.valueOf(value);
        final SpannableStringBuilder banner = new SpannableStringBuilder();
        banner.append("Начислится до ").append(value_s).append(" ♥");
        // 14 is the length of the fixed prefix "Начислится до ", so the spans cover exactly the
        // digits. For example, value 124 spans indices 14 to 17. Any change to the prefix text
        // must change this offset too.
        banner.setSpan(new TypefaceSpan("sans-serif-medium"), 14, 14 + value_s.length(), 0);
        banner.setSpan(new ForegroundColorSpan(Color.parseColor("#FF2D5F")), 14, 14 + value_s.length(), 0);
        // The last character is the heart, which the ImageSpan replaces with the large promo icon.
        // This relies on the text always ending with that single character.
        banner.setSpan(new ImageSpan(getContext(), R.drawable.icon_promo_2024_02_big), banner.length() - 1, banner.length(), 0);
        promo_2024_02_counter.setText(banner);
    }

    /**
     * Builds the "remaining to next tier" line. When chance is true, extra words are appended. The
     * prize text goes to a separate view.
     */
    private void set_promo_2024_02_range(int value_remain, boolean chance, String subtitle) {
        final String value_s = String.valueOf(value_remain);
        final SpannableStringBuilder banner = new SpannableStringBuilder();
        banner.append("Накопи ").append(value_s).append(" ").append("♥").append(" и получи");
        if (chance) {
            banner.append(" шанс выиграть");
        }
        // The prefix "Накопи " is 7 characters, followed by the digits and one space, so the heart
        // sits at index 8 + digits. For example, with 250 the heart is at index 11 and the small
        // icon spans 11 to 12.
        banner.setSpan(new ImageSpan(getContext(), R.drawable.icon_promo_2024_02_small), 8 + value_s.length(), 9 + value_s.length(), 0);
        promo_2024_02_range.setText(banner);
        promo_2024_02_prize.setText(subtitle);
    }

    /**
     * Rows are laid out as the sorted cart items, then the present positions, then exactly one
     * footer. The position helpers below all assume this order.
     */
    class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type ids. ITEM_PRESENT has no case of its own in onCreateViewHolder and is served
         * by the default branch.
         */
        private final int ITEM_OFFER = 32533;
        private final int ITEM = 32534;
        private final int ITEM_PRESENT = 32535;
        private final int FOOTER = 354651;

        /**
         * Shared display state for all holders. update_cart and FooterHolder.update refresh it,
         * and item binds read currency_sign_res and country.currency_code from here.
         */
        private Country country;
        private String currency_sign_res;
        private PromoResponse promoResponse;
        /**
         * Stays null until the first CART_REMOTE. Until then the list holds only present rows
         * (none yet) and the footer.
         */
        private List<CartItem> cart;
        private List<CartResponse.Present> presents;

        /**
         * Starts with no cart and no presents, so getItemCount() is 1 and the list shows just the
         * footer. country.currency_sign_res is a string resource id resolved through getString.
         */
        CartAdapter() {
            country = cityVM.current_country();
            currency_sign_res = getString(country.currency_sign_res);
            promoResponse = promoVM.promo_response();
        }

        void update_cart() {
            country = cityVM.current_country();
            currency_sign_res = getString(country.currency_sign_res);
            // Arrays.asList returns a list backed by the response array, so the sort below
            // reorders cart_remote.extra.cart itself and not a copy.
            cart = deliveryVM2.cart_remote != null && deliveryVM2.cart_remote.extra != null && deliveryVM2.cart_remote.extra.cart != null
                    ?
                    Arrays.asList(deliveryVM2.cart_remote.extra.cart)
                    :
                    null;
            if (cart != null) {
                // Offer header and footer detection in onBindViewHolder compares neighbouring
                // rows. Items of one offer must therefore end up adjacent after this sort.
                Collections.sort(cart, CartItem.cart_comparator);
            }
            presents = deliveryVM2.cart_remote != null && deliveryVM2.cart_remote.extra != null && deliveryVM2.cart_remote.extra.presents != null
                    ?
                    Arrays.asList(deliveryVM2.cart_remote.extra.presents)
                    :
                    null;
            // A full rebind, because both the row count and the row types can change with a new
            // cart.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
            switch (type) {
                case ITEM: {
                    final View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cart_fragment, viewGroup, false);
                    return new ItemHolder(item);
                }
                case FOOTER: {
                    final View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cart_fragment_footer, viewGroup, false);
                    return new FooterHolder(item);
                }
                case ITEM_OFFER: {
                    final View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cart_fragment_offer, viewGroup, false);
                    return new ItemOfferHolder(item);
                }
                // Covers ITEM_PRESENT and any other unexpected type.
                default: {
                    final View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cart_fragment_present, viewGroup, false);
                    return new ItemPresentHolder(item);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // ItemPresentHolder extends ItemHolder, so it must be tested before the ItemHolder
            // branch or gift rows would be bound as plain cart items. Cart-backed branches also
            // skip binding while cart is null.
            if (holder instanceof ItemOfferHolder && cart != null) {
                final CartItem item = cart.get(position);
                // A row is an offer header when it is the first of its offer group and a footer
                // when it is the last. For example, with offer_n values [null, A, A, B]: row 1 is
                // header only, row 2 is footer only, and row 3 is both.
                final boolean offer_header = item.offer_n != null && (position == 0 || !item.offer_n.equals(cart.get(position - 1).offer_n));
                final boolean offer_footer = item.offer_n != null && (position == cart.size() -1 || !item.offer_n.equals(cart.get(position + 1).offer_n));
                ((ItemOfferHolder) holder).setProduct(item, offer_header, offer_footer);
            } else if (holder instanceof ItemPresentHolder) {
                // Converts to a position within the presents section. byPosition may yield null,
                // which ItemPresentHolder.setProduct handles.
                final int present_position = getPresentPosition(position);
                final CartItem item = CartResponse.Present.byPosition(presents, present_position);
                ((ItemPresentHolder) holder).setProduct(item);
                ((ItemPresentHolder) holder).setPresent(CartResponse.Present.isFirstPresentPosition(presents, present_position));
            } else if (holder instanceof ItemHolder && cart != null) {
                ((ItemHolder) holder).setProduct(cart.get(position));
            } else if (holder instanceof FooterHolder) {
                ((FooterHolder) holder).update();
            }
        }

        @Override
        public int getItemCount() {
            // For example, 3 cart items and presents spanning 2 positions give 3 + 2 + 1 = 6 rows:
            // 0 to 2 are cart, 3 and 4 are presents, and 5 is the footer.
            return (cart != null ? cart.size() : 0)
                    + CartResponse.Present.getPositionCount(presents)
                    + 1; // footer
        }

        /**
         * Subtracts the number of cart rows. For example, absolute position 4 with 3 cart items
         * gives present position 1.
         */
        private int getPresentPosition(int absolute_position) {
            return absolute_position - (cart != null ? cart.size() : 0);
        }

        @Override
        public int getItemViewType(int position) {
            final int start_presents_position = cart != null ? cart.size() : 0;
            // The footer index is checked first, so with no cart and no presents position 0 is the
            // footer and cart.get is never reached.
            if (position == start_presents_position + CartResponse.Present.getPositionCount(presents)) {
                return FOOTER;
            }

            if (position < start_presents_position) {
                // Items belonging to an offer use the offer layout, which has no quantity controls
                // and groups the offer's rows under one header.
                return cart.get(position).offer_n != null ? ITEM_OFFER : ITEM;
            }

            return ITEM_PRESENT;
        }

        /**
         * A gift row. It reuses the full ItemHolder bind, then overrides the amount, the price
         * colour and the present header visibility.
         */
        class ItemPresentHolder extends ItemHolder {
            View present_header;
            TextView present_header_title;

            ItemPresentHolder(View itemView) {
                super(itemView);
                present_header = itemView.findViewById(R.id.present_header);
                present_header_title = itemView.findViewById(R.id.present_header_title);
            }

            @Override
            void setProduct(CartItem item) {
                // A missing item shows a placeholder name and returns. The row's other views keep
                // whatever an earlier bind on this holder set.
                if (item == null) {
                    product_card_name.setText("ОШИБКА");
                    return;
                }
                super.setProduct(item);
                // The amount comes from deliveryVM2.cart_quantityS(id) rather than item.quantity,
                // overwriting the value set by the base bind.
                product_card_amount.setText(deliveryVM2.cart_quantityS(item.id));
                product_card_price.setTextColor(getResources().getColor(R.color.orange));
                // The header starts hidden on every bind. setPresent, called right after in
                // onBindViewHolder, shows it only for the first position of a present.
                present_header.setVisibility(View.GONE);
            }

            /**
             * A null present leaves the header hidden as setProduct left it.
             */
            void setPresent(CartResponse.Present present) {
                if (present != null) {
                    present_header.setVisibility(View.VISIBLE);
                    present_header_title.setText(present.title);
                }
            }
        }

        /**
         * A row for an item inside an offer. It has no quantity controls. The first row of an
         * offer group shows the offer title and a delete button for the whole offer, and the last
         * row shows the offer's totals.
         */
        class ItemOfferHolder extends RecyclerView.ViewHolder {
            View offer_header;
            TextView offer_header_title;
            View offer_delete_button;
            View product_card_layout;
            ImageView product_card_img;
            TextView product_card_name;
            TextView product_card_amount;
            View offer_total_layout;
            TextView offer_total_currency;
            TextView offer_total_pv;

            ItemOfferHolder(View itemView) {
                super(itemView);
                offer_header = itemView.findViewById(R.id.offer_header);
                offer_header_title = itemView.findViewById(R.id.offer_header_title);
                offer_delete_button = itemView.findViewById(R.id.offer_delete_button);
                product_card_layout = itemView.findViewById(R.id.product_card_layout);
                product_card_img = itemView.findViewById(R.id.product_card_img);
                product_card_name = itemView.findViewById(R.id.product_card_name);
                product_card_amount = itemView.findViewById(R.id.product_card_amount);
                offer_total_layout = itemView.findViewById(R.id.offer_total_layout);
                offer_total_currency = itemView.findViewById(R.id.offer_total_currency);
                offer_total_pv = itemView.findViewById(R.id.offer_total_pv);
            }

            void setProduct(final CartItem item, boolean header, boolean footer) {
                // Holders are recycled, so both optional sections are hidden first and only
                // re-shown when this row needs them.
                offer_header.setVisibility(View.GONE);
                offer_total_layout.setVisibility(View.GONE);

                final String image_url = NLUrls.getValidUrl(getContext(), item.main_image_thumb_300);
                if (image_url != null) {
                    Picasso.get()
                            .load(image_url)
                            .placeholder(R.drawable.ic_placeholder)
                            .fit().centerInside()
                            .into(product_card_img);
                }
                product_card_name.setText(item.short_name);
                product_card_amount.setText(String.format(Locale.getDefault(), "%d", item.quantity));

                // Opens the product screen with a shared-element transition on the toolbar and the
                // image. The image's current size and URL are passed as the preview.
                product_card_layout.setOnClickListener(view -> {
                    final FragmentActivity activity = getActivity();
                    // The click can arrive after the fragment has detached. In that case nothing
                    // is started.
                    if (activity == null) {
                        return;
                    }
                    final ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(activity,
                                    Pair.create(getActivity().findViewById(R.id.toolbar), "toolbar_transition"),
                                    Pair.create(product_card_img, "picture_transition"));
                    ProductActivity.start(getContext(), item.id,
                            new ProductActivity.PreviewImage(product_card_img.getWidth(), product_card_img.getHeight(), image_url),
                            options);
                });

                // The offer is looked up only for rows that need a header or a footer, and stays
                // null before the first remote cart.
                if (header || footer) {
                    final CartResponse.Offer offer = deliveryVM2.cart_remote != null ?
                            deliveryVM2.cart_remote.getOffer(item.offer_n)
                            :
                            null;
                    if (header && offer != null) {
                        offer_header_title.setText(offer.title);
                        // Removes the whole offer by calling cart_add with the negated quantity of
                        // each product listed in the offer. It uses the offer's own product list,
                        // not the visible rows.
                        offer_delete_button.setOnClickListener(view -> {
                            for (CartItem product: offer.products) {
                                deliveryVM2.cart_add(product.id, -product.quantity);
                            }
                        });
                        offer_header.setVisibility(View.VISIBLE);
                    }
                    if (footer && offer != null) {
                        // Totals come from the offer's total, with price in the current currency
                        // sign and PV labelled "PV".
                        offer_total_currency.setText(StringUtils.formatDecimal(offer.total.price, currency_sign_res));
                        offer_total_pv.setText(StringUtils.formatDecimal(offer.total.pv, "PV"));
                        offer_total_layout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * A plain cart row with image, name, quantity controls, price, PV, availability status and
         * message. It is also the base for gift rows.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            View product_card_layout;
            ImageView product_card_img;
            TextView product_card_label;
            View product_card_gift;
            TextView product_card_name;
            View delete_button;
            View product_card_decrement;
            TextView product_card_amount;
            View product_card_increment;
            TextView product_card_price;
            TextView product_card_pv;
            TextView product_card_status;
            TextView product_card_message;
            TextView product_discount;

            ItemHolder(View itemView) {
                super(itemView);
                product_card_layout = itemView.findViewById(R.id.product_card_layout);
                product_card_img = itemView.findViewById(R.id.product_card_img);
                product_card_label = itemView.findViewById(R.id.product_card_label);
                product_card_gift = itemView.findViewById(R.id.product_card_gift);
                product_card_name = itemView.findViewById(R.id.product_card_name);
                delete_button = itemView.findViewById(R.id.delete_button);
                product_card_decrement = itemView.findViewById(R.id.product_card_decrement);
                product_card_amount = itemView.findViewById(R.id.product_card_amount);
                product_card_increment = itemView.findViewById(R.id.product_card_increment);
                product_card_price = itemView.findViewById(R.id.product_card_price);
                product_card_pv = itemView.findViewById(R.id.product_card_pv);
                product_card_status = itemView.findViewById(R.id.product_card_status);
                product_card_message = itemView.findViewById(R.id.product_card_message);
                product_discount = itemView.findViewById(R.id.product_discount);
            }

            void setProduct(final CartItem item) {
                // Every colour is reset on each bind because holders are recycled and the
                // grey-theme callback below may have changed them for a previous item.
                product_card_layout.setBackground(getResources().getDrawable(R.drawable.background_rounded_white_solid));
                product_card_name.setTextColor(getResources().getColor(R.color.black));
                product_card_pv.setTextColor(getResources().getColor(R.color.grey));
                product_card_message.setTextColor(getResources().getColor(R.color.grey));
                product_card_price.setTextColor(getResources().getColor(R.color.black));
                product_discount.setTextColor(getResources().getColor(R.color.orange));
                // Logs the removal with quantity 0 and the item's index in the sorted cart (-1
                // while cart is null), then deletes the item from the cart.
                delete_button.setOnClickListener(view -> {
                    analyticsVM.remove_from_cart(AnalyticsVM.Section.cart,
                            new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(item.short_name, item.id, null,
                                    cart != null ? cart.indexOf(item) : -1,
                                    item.price, country.currency_code, 0)});
                    deliveryVM2.cart_delete(item.id);
                });

                // By default the quantity controls are dimmed to 0.25 and have no listeners. Only
                // the AVAILABLE and ON_TRANSFER cases below re-enable them.
                product_card_amount.setText(String.format(Locale.getDefault(), "%d", item.quantity));
                product_card_amount.setAlpha(0.25f);
                product_card_decrement.setAlpha(0.25f);
                product_card_increment.setAlpha(0.25f);
                product_card_decrement.setOnClickListener(null);
                product_card_increment.setOnClickListener(null);

                final String image_url = NLUrls.getValidUrl(getContext(), item.main_image_thumb_300);
                if (image_url != null) {
                    Picasso.get()
                            .load(image_url)
                            .placeholder(R.drawable.ic_placeholder)
                            .fit().centerInside()
                            .into(product_card_img, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (getActivity() != null && ImageUtils.isGreyThemeItem(product_card_img)) {
                                        product_card_layout.setBackground(getResources().getDrawable(R.drawable.background_rounded_grey9_solid));
                                        product_card_pv.setTextColor(getResources().getColor(R.color.grey8));
                                        product_card_message.setTextColor(getResources().getColor(R.color.grey8));
                                        product_discount.setTextColor(getResources().getColor(R.color.orange_light));
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                }
                            });
                }

                // A tap on the whole row logs select_item with the current cart quantity, then
                // opens the product screen with the same transition as the offer rows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        final ActivityOptionsCompat options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(activity,
                                        Pair.create(getActivity().findViewById(R.id.toolbar), "toolbar_transition"),
                                        Pair.create(product_card_img, "picture_transition"));
                        analyticsVM.select_item(AnalyticsVM.Section.cart,
                                new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(item.short_name, item.id, null,
                                        cart != null ? cart.indexOf(item) : -1,
                                        item.price, country.currency_code, deliveryVM2.cart_quantity(item.id))});
                        ProductActivity.start(getContext(), item.id,
                                new ProductActivity.PreviewImage(product_card_img.getWidth(), product_card_img.getHeight(), image_url),
                                options);
                    }
                });

                // Label and gift badge are never shown on cart rows; they are hidden on every
                // bind.
                product_card_label.setVisibility(View.GONE);
                product_card_gift.setVisibility(View.GONE);
                product_card_name.setText(item.short_name);
                product_card_price.setText(StringUtils.formatDecimal(item.price, currency_sign_res));
                product_card_pv.setText(StringUtils.formatDecimal(item.pv, "PV"));

                // Status comes from the availability cache by product id. With no entry, status
                // and message are hidden and the controls stay dimmed.
                final ProductAvailable availability = availabilityVM.getAvailability(item.id);
                if (availability != null) {
                    switch (availability.getStatus()) {
                        case AVAILABLE:
                            product_card_amount.setAlpha(1.0f);
                            product_card_decrement.setAlpha(1.0f);
                            product_card_increment.setAlpha(1.0f);
                            product_card_decrement.setOnClickListener(view -> {
                                // The analytics quantity is the expected quantity after the
                                // change, current − 1 here and current + 1 for increment, computed
                                // before cart_dec or cart_inc runs.
                                analyticsVM.remove_from_cart(AnalyticsVM.Section.cart,
                                        new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(item.short_name, item.id, null,
                                                cart != null ? cart.indexOf(item) : -1,
                                                item.price, country.currency_code, deliveryVM2.cart_quantity(item.id) - 1)});
                                deliveryVM2.cart_dec(item.id);
                            });
                            product_card_increment.setOnClickListener(view -> {
                                analyticsVM.add_to_cart(AnalyticsVM.Section.cart,
                                        new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(item.short_name, item.id, null,
                                                cart != null ? cart.indexOf(item) : -1,
                                                item.price, country.currency_code, deliveryVM2.cart_quantity(item.id) + 1)});
                                deliveryVM2.cart_inc(item.id);
                            });
                            product_card_status.setVisibility(View.GONE);
                            product_card_status.setText("");
                            break;
                        // An item in transfer stays editable exactly like AVAILABLE and
                        // additionally shows the transfer status text.
                        case ON_TRANSFER:
                            product_card_amount.setAlpha(1.0f);
                            product_card_decrement.setAlpha(1.0f);
                            product_card_increment.setAlpha(1.0f);
                            product_card_decrement.setOnClickListener(view -> {
                                analyticsVM.remove_from_cart(AnalyticsVM.Section.cart,
                                        new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(item.short_name, item.id, null,
                                                cart != null ? cart.indexOf(item) : -1,
                                                item.price, country.currency_code, deliveryVM2.cart_quantity(item.id) - 1)});
                                deliveryVM2.cart_dec(item.id);
                            });
                            product_card_increment.setOnClickListener(view -> {
                                analyticsVM.add_to_cart(AnalyticsVM.Section.cart,
                                        new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(item.short_name, item.id, null,
                                                cart != null ? cart.indexOf(item) : -1,
                                                item.price, country.currency_code, deliveryVM2.cart_quantity(item.id) + 1)});
                                deliveryVM2.cart_inc(item.id);
                            });
                            product_card_status.setVisibility(View.VISIBLE);
                            product_card_status.setText(R.string.to_cart_button_transfer);
                            break;
                        // Out-of-stock items keep the dimmed controls without listeners, so their
                        // quantity cannot be changed here; only deletion remains.
                        case OUT_OF_STOCK:
                            product_card_status.setVisibility(View.VISIBLE);
                            product_card_status.setText(R.string.to_cart_button_out);
                            break;
                        default:
                            product_card_status.setVisibility(View.GONE);
                            product_card_status.setText("");
                            break;
                    }

                    // The message is shown only when it is non-null and not blank after trimming.
                    product_card_message.setText(availability.message);
                    product_card_message.setVisibility(
                            availability.message != null && !availability.message.trim().isEmpty()
                                    ?
                                    View.VISIBLE
                                    :
                                    View.GONE);
                } else {
                    product_card_status.setVisibility(View.GONE);
                    product_card_message.setVisibility(View.GONE);
                }

                // Сообщение о недоступности из статуса заказа
                if (unavailableProducts != null) {
                    // Проверка на Out_of_stock
                    if (unavailableProducts.isUnavailable(item.id)) {
                        // Marks from the arguments override the availability status above and
                        // recolour the status and message grey.
                        product_card_status.setVisibility(View.VISIBLE);
                        product_card_status.setText(R.string.to_cart_button_out);
                        product_card_status.setTextColor(Color.GRAY);
                        product_card_message.setText(unavailableProducts.getMessage(item.id));
                        product_card_message.setVisibility(View.VISIBLE);
                        product_card_message.setTextColor(Color.GRAY);
                    // Проверка на Транзит
                    } else if (unavailableProducts.isOnTransfer(item.id)) {
                        product_card_status.setVisibility(View.VISIBLE);
                        product_card_status.setText(R.string.to_cart_button_transfer);
                        product_card_status.setTextColor(Color.GRAY);
                        product_card_message.setText(unavailableProducts.getMessage(item.id));
                        product_card_message.setVisibility(View.VISIBLE);
                        product_card_message.setTextColor(Color.GRAY);
                    }
                }

                // The per-item discount view is always cleared and hidden on this screen.
                product_discount.setText(null);
                product_discount.setVisibility(View.GONE);
            }
        }

        /**
         * The single last row. It shows cart totals, the promo tickets hint and the discount
         * block, and holds the checkout and share buttons.
         */
        class FooterHolder extends RecyclerView.ViewHolder {
            TextView total_currency, total_pv;
            View checkout_button;
            View share_button;
            View discount_layout;
            TextView discount_currency, discount_percent;
            View total_d_layout;
            TextView total_d_currency, total_d_pv;
            View promo_view;
            TextView promo_info_view;

            FooterHolder(@NonNull View itemView) {
                super(itemView);
                total_currency = itemView.findViewById(R.id.total_currency);
                total_pv = itemView.findViewById(R.id.total_pv);
                checkout_button = itemView.findViewById(R.id.checkout_button);
                share_button = itemView.findViewById(R.id.share_button);
                discount_layout = itemView.findViewById(R.id.discount_layout);
                discount_currency = itemView.findViewById(R.id.discount_currency);
                discount_percent = itemView.findViewById(R.id.discount_percent);
                total_d_layout = itemView.findViewById(R.id.total_d_layout);
                total_d_currency = itemView.findViewById(R.id.total_d_currency);
                total_d_pv = itemView.findViewById(R.id.total_d_pv);
                promo_view = itemView.findViewById(R.id.promo_view);
                promo_info_view = itemView.findViewById(R.id.promo_info_view);

                // Without a user profile, checkout goes to LoginActivity with CART_FLAG set; with
                // one, it goes straight to DeliveryActivity2.
                checkout_button.setOnClickListener(view -> {
                    if (userVM.profile() == null) {
                        startActivity(new Intent(getContext(), LoginActivity.class)
                                .putExtra("CART_FLAG", true));
                    } else {
                        startActivity(new Intent(getContext(), DeliveryActivity2.class));
                    }
                });
                share_button.setOnClickListener(view -> {
                    // Only triggers link creation. The URL arrives through the share subscription
                    // made in onViewCreated.
                    deliveryVM2.cart_share_create();
                });
                // Called here so a newly created footer shows current totals before its first
                // bind, which calls update again.
                update();
            }

            void update() {
                // Refreshes the adapter-wide country, currency and promo fields, so item rows
                // bound after this use the new values.
                country = cityVM.current_country();
                currency_sign_res = getString(country.currency_sign_res);
                promoResponse = promoVM.promo_response();

                final boolean cart_exists = deliveryVM2.cart_remote != null && deliveryVM2.cart_remote.extra != null && deliveryVM2.cart_remote.extra.total != null;
                final CartResponse.Total total = cart_exists ? deliveryVM2.cart_remote.extra.total : null;
                final CartResponse.Discount discount = cart_exists ? deliveryVM2.cart_remote.extra.discount : null;
                final float total_price = cart_exists ? total.price : 0;
                final float total_pv = cart_exists ? total.pv : 0;

                this.total_currency.setText(StringUtils.formatDecimal(total_price, currency_sign_res));
                this.total_pv.setText(StringUtils.formatDecimal(total_pv, "PV"));

                // Tickets are total ÷ denominator, truncated. For example, 2500 ÷ 1000 gives 2
                // tickets. For 700 ÷ 1000 it gives 0 tickets, and 300 is shown as the amount still
                // lacking.
                final Float promoLimitNumerator = total_price;
                final Float promoLimitDenominator;
                final int promoQuantity;
                float priceLackTotal = 0.f;

                if (promoResponse != null
                        && promoResponse.show
                        && promoResponse.active
                        && promoResponse.hasDenominatorForCountry(country)) {
                    promoLimitDenominator = promoResponse.denominatorValue(country);
                    // A null or non-positive denominator yields 0 tickets and so avoids dividing
                    // by zero.
                    if (promoLimitDenominator != null && promoLimitDenominator > 0) {
                        promoQuantity = (int) (promoLimitNumerator / promoLimitDenominator);
                    } else {
                        promoQuantity = 0;
                    }
                    if (promoLimitDenominator != null && promoLimitDenominator > promoLimitNumerator) {
                        priceLackTotal = promoLimitDenominator - promoLimitNumerator;
                    } else {
                        priceLackTotal = 0.f;
                    }
                } else {
                    promoQuantity = 0;
                }

                // The ticket message takes priority over the lacking-amount message. With neither,
                // the promo row is cleared and hidden. The plural form is chosen by the ticket
                // count.
                if (promoQuantity > 0) {
                    promo_info_view.setText(String.format(Locale.getDefault(),
                            getResources().getQuantityString(R.plurals.promo_tickets_cart_title, promoQuantity),
                            promoQuantity));
                    promo_view.setOnClickListener(view -> {
                        WebActivity.start(getContext(), promoResponse.promo_page_url);
                    });
                    promo_view.setVisibility(View.VISIBLE);
                } else if (priceLackTotal > 0.f) {
                    promo_info_view.setText(String.format(Locale.getDefault(),
                            getResources().getString(R.string.promo_lack_cart_title),
                            StringUtils.formatDecimal(priceLackTotal, currency_sign_res)));
                    promo_view.setOnClickListener(view -> {
                        WebActivity.start(getContext(), promoResponse.promo_page_url);
                    });
                    promo_view.setVisibility(View.VISIBLE);
                } else {
                    promo_info_view.setText("");
                    promo_view.setVisibility(View.GONE);
                }

                // Shown only for a positive discount. For example, a total of 2000 with a 200
                // discount shows −200 and a discounted total of 1800, while PV is repeated
                // unchanged.
                if (discount != null && discount.total_dicount > 0) {
                    this.discount_currency.setText(StringUtils.formatDecimal(-discount.total_dicount, currency_sign_res));
                    this.discount_percent.setText(StringUtils.formatPercent(-discount.discount_rate));
                    this.total_d_currency.setText(StringUtils.formatDecimal(total_price - discount.total_dicount, currency_sign_res));
                    this.total_d_pv.setText(StringUtils.formatDecimal(total_pv, "PV"));
                    this.discount_layout.setVisibility(View.VISIBLE);
                    this.total_d_layout.setVisibility(View.VISIBLE);
                } else {
                    this.discount_layout.setVisibility(View.GONE);
                    this.total_d_layout.setVisibility(View.GONE);
                }
            }
        }
    }
}
