/*
 * Feeds a RecyclerView grid with one category's content: an optional banner row, an optional
 * header row, then the category's subcategories, products and product groups, sorted and grouped.
 * The constructor subscribes to the catalog and banner LiveData, and each catalog emission
 * rebuilds items and sorted_products_only. Every adapter position maps to an items index by
 * subtracting the banner and header rows. Products render as list rows or two-column cards
 * depending on catalogView. Clicks reach onClick through a view tag that holds the bound item:
 * subcategories collapse or restore their products through a cache, and products open
 * ProductActivity and report to analytics.
 */
package com.galrotia.nlstore.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleObserver;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.app.AnalyticsVM;
import com.galrotia.nlstore.module.app.AppSettingsVM;
import com.galrotia.nlstore.module.banners.Banner;
import com.galrotia.nlstore.module.banners.BannersVM;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.products.CatalogNormalizer;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.module.products.Product;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.module.products.ProductGroup;
import com.galrotia.nlstore.module.products.Subcategory;
import com.galrotia.nlstore.module.products.availability.ProductAvailable;
import com.galrotia.nlstore.module.products.availability.Status;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.galrotia.nlstore.ui.dialog.NFSODialog;
import com.galrotia.nlstore.ui.view.BannersView;
import com.galrotia.nlstore.utils.ArrayBufferProcessor;
import com.galrotia.nlstore.utils.ImageUtils;
import com.galrotia.nlstore.utils.StringUtils;
import com.galrotia.nlstore.utils.ViewUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as both the adapter and the click listener for every subcategory, product and group row.
 * items holds only category content; the banner and header rows exist only as position offsets
 * computed from has_banners and has_description.
 */
public class CategoryAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, LifecycleObserver {
    private static final String LOG_TAG = "CATEGORY_ADAPTER";
    /**
     * Distinct view-type codes used by getItemViewType, onCreateViewHolder, getItemObject and the
     * span lookup. When no code applies, getItemViewType returns -1; onCreateViewHolder then
     * builds a list row, and the span lookup gives that position one span.
     */
    private static final int SUBCATEGORY = 1111;
    private static final int PROD_LIST = 222;
    private static final int PROD_CARD = 3333333;
    private static final int HEADER = 487;
    private static final int BANNERS = 598;
    /**
     * Span count passed to getSpanIndex when choosing card padding; full-width rows return a span
     * size of 2 in the span lookup, which matches this value.
     */
    public static final int COLUMN_COUNT = 2;
    /**
     * Resource id used as the key for View.setTag(int, Object). The value stored under it is the
     * bound item object itself (ProductEx, ProductGroup or Subcategory), not a position; onClick
     * and the holders' updateAmount read it back.
     */
    private final int POSITION_TAG = R.string.category_list_adapter_position_tag;

    private final NLApp app;
    private final AppCompatActivity activity;
    /**
     * Category content in display order, mixing ProductEx, ProductGroup and Subcategory objects,
     * with no banner or header entries. onClick removes and reinserts runs of products in place
     * when a subcategory is collapsed or expanded.
     */
    private final ArrayList<Object> items;
    /**
     * Selects PROD_CARD or PROD_LIST for product and group rows in getItemViewType; it starts as
     * CARDS until setCatalogView changes it.
     */
    private AppSettingsVM.CatalogView catalogView = AppSettingsVM.CatalogView.CARDS;
    /**
     * Sorted products of the category captured before grouping. It is only used to look up
     * analytics list positions, so its indices ignore banners, headers, subcategories and
     * grouping.
     */
    private final List<ProductEx> sorted_products_only = new ArrayList<>();
    /**
     * May be null, in which case binds add nothing to the analytics buffer.
     */
    private final ArrayBufferProcessor<AnalyticsVM.ProductItem> arrayBufferProcessor;
    private final String analytics_list_name;
    private final Resources resources;
    /**
     * Base card padding in pixels; cards use one or two multiples of it depending on their column.
     */
    private final int padding_px;
    /**
     * A single drawable instance that every row's image view shows while its preview loads.
     */
    private final Drawable placeholder;
    /**
     * Badge sizes in pixels, read once in the constructor: a square side for most discount badges
     * and the enhanced-formula badge, plus a separate width and height for the new-year badge
     * background.
     */
    private int discount_label_size;
    private int discount_new_year_label_w;
    private int discount_new_year_label_h;
    /**
     * The color applies only to the black-friday badge text, while the typeface is used for both
     * the black-friday and the new-year badge text.
     */
    private int black_friday_color;
    private Typeface black_friday_face;
    private final RecyclerView list_view;
    private final GridLayoutManager layoutManager;
    private final BannersVM bannersVM;
    private final CatalogVM catalogVM;
    private final DeliveryVM2 deliveryVM2;
    private final CityVM cityVM;
    private final AnalyticsVM analyticsVM;
    /**
     * Attached to every card's cart button; cards show that button only while the product or group
     * has a positive cart quantity.
     */
    private final View.OnClickListener cartClickListener;
    /**
     * When set, the first row of the list shows its first_catalog_view_space; for cards, the first
     * two positions show it.
     */
    private final boolean top_space_flag;
    /**
     * Hides the quantity controls on list rows and cards, and also the status and message lines on
     * list rows.
     */
    private boolean hide_controls = false;
    private String category_description;
    /**
     * Views placed inside the header row. A non-empty list alone is enough to make the header row
     * exist, even without a description.
     */
    private List<View> additional_header_views;
    /**
     * Stays null unless banners_flag was set and the banners LiveData has emitted; has_banners
     * treats null and empty the same way.
     */
    private List<Banner> banners;
    /**
     * Created lazily by whichever holder first binds a product where isNFSO is true, then shared
     * by every later holder; all of them reuse the single dialog it holds.
     */
    private View.OnClickListener nfso_click_listener;

    /**
     * Uses indexOf, so the match goes through ProductEx.equals, and it returns -1 when the product
     * is absent. For example, the third product in sorted order reports 2 even when banners,
     * headers or subcategories come before it in the list.
     */
    private int get_product_position(ProductEx product) {
        return sorted_products_only.indexOf(product);
    }

    /**
     * Reads dimensions, colors, the badge typeface and view models, installs the span lookup, and
     * starts observing catalog data, plus banner data when banners_flag is set. The category
     * argument is captured only by the catalog observer, which uses it to filter products and
     * subcategories.
     */
    public CategoryAdapter(
            NLApp app,
            AppCompatActivity activity,
            RecyclerView list_view,
            ArrayBufferProcessor<AnalyticsVM.ProductItem> arrayBufferProcessor,
            String analytics_list_name,
            boolean banners_flag,
            String category_description,
            Category category,
            View.OnClickListener cartClickListener,
            boolean top_space_flag) {
        super();
        this.app = app;
        this.activity = activity;
        this.items = new ArrayList<>();
        this.arrayBufferProcessor = arrayBufferProcessor;
        this.analytics_list_name = analytics_list_name;
        this.resources = activity.getResources();
        this.padding_px = resources.getDimensionPixelSize(R.dimen.category_activity_cards_layout_padding);
        activity.getLifecycle().addObserver(this);
        // Loaded once here and shared, so image views never inflate their own placeholder copy.
        this.placeholder = resources.getDrawable(R.drawable.ic_placeholder);
        discount_label_size = activity.getResources().getDimensionPixelSize(R.dimen.discount_label_size);
        discount_new_year_label_w = activity.getResources().getDimensionPixelSize(R.dimen.discount_new_year_label_w);
        discount_new_year_label_h = activity.getResources().getDimensionPixelSize(R.dimen.discount_new_year_label_h);
        black_friday_color = activity.getResources().getColor(R.color.black_friday_text);
        // The typeface file is read from assets once per adapter instead of once per bind.
        black_friday_face = Typeface.createFromAsset(activity.getAssets(), "futura_pt_demi.otf");

        this.list_view = list_view;
        // The RecyclerView must already have a GridLayoutManager, or this cast fails. The
        // spanSizeLookup field is declared further down, but field initializers run before the
        // constructor body, so it is non-null at this point.
        this.layoutManager = (GridLayoutManager) list_view.getLayoutManager();
        this.layoutManager.setSpanSizeLookup(spanSizeLookup);
        this.bannersVM = app.getBannersVM();
        this.catalogVM = app.getCatalogVM();
        this.deliveryVM2 = app.getDeliveryVM2();
        this.cityVM = app.getCityVM();
        this.analyticsVM = app.getAnalyticsVM();
        this.cartClickListener = cartClickListener;
        this.top_space_flag = top_space_flag;
        this.category_description = category_description;
        // Only the categories LiveData triggers a rebuild. Products and subcategories are read
        // with getValue at that moment, so a later change to them alone does not refresh this
        // list. LiveData delivers the current value once the activity is at least started.
        catalogVM.categoriesLD.observe(activity, categories -> {
            // Both lists are rebuilt from scratch on each emission, which also discards any
            // collapsed state made in onClick.
            items.clear();
            sorted_products_only.clear();
            List<ProductEx> products = catalogVM.productsExLD.getValue();
            if (products != null) {
                for (ProductEx product : products) {
                    // A positive category id selects products by their category_id. Otherwise the
                    // category's product_id list picks products by id; for example, product_id [5,
                    // 9] keeps only products 5 and 9. A product id listed twice is added twice.
                    if (category.id > 0) {
                        if (product.product.category_id != null)
                            if (product.product.category_id == category.id)
                                items.add(product);
                    } else if (category.product_id != null)
                        for (int pid : category.product_id)
                            if (pid == product.product.id) items.add(product);
                }
            }
            // Subcategories are always matched on category.id, even when products were chosen
            // through product_id.
            List<Subcategory> subcategories = catalogVM.subcategoriesLD.getValue();
            if (subcategories != null)
                for (Subcategory subcategory : subcategories)
                    if (subcategory.category_id != null)
                        if (subcategory.category_id == category.id)
                            items.add(subcategory);
            // Products and subcategories are sorted together. The resulting order decides which
            // products directly follow each subcategory, and onClick collapses exactly that run.
            Collections.sort(items, CatalogNormalizer.COMPARATOR);
            // This snapshot is taken before apply_groups runs. Whatever grouping does to items,
            // analytics positions still count individual products in sorted order.
            for (Object item : items)
                if (item instanceof ProductEx)
                    sorted_products_only.add((ProductEx) item);
            // Runs in place on the sorted items, after the product snapshot has been taken.
            ProductGroup.apply_groups(items);
            // Cached product lists refer to the previous items, so they are dropped; re-expanding
            // a subcategory then finds no cache entry and does nothing.
            subcategory_expand_cache.clear();
            // A full refresh is needed because the item count, the item order and possibly the
            // header offsets have all changed.
            notifyDataSetChanged();
        });
        if (banners_flag) {
            bannersVM.banners.observe(
                    activity,
                    banners -> {
                        // A change from empty to non-empty banners adds a row at position 0 and
                        // shifts every other position by one, so only a full refresh keeps
                        // positions consistent.
                        this.banners = banners;
                        notifyDataSetChanged();
                    });
        }
    }

    /**
     * Same as the first constructor, but it also supplies header views and the hide_controls flag.
     * These are assigned after this(...) returns, so catalog data delivered during that call is
     * bound without them until the next bind.
     */
    public CategoryAdapter(
            NLApp app,
            AppCompatActivity activity,
            RecyclerView list_view,
            ArrayBufferProcessor<AnalyticsVM.ProductItem> arrayBufferProcessor,
            String analytics_list_name,
            boolean banners_flag,
            String category_description,
            Category category,
            View.OnClickListener cartClickListener,
            boolean top_space_flag,
            List<View> additional_header_views,
            boolean hide_controls) {
        this(app, activity, list_view, arrayBufferProcessor, analytics_list_name, banners_flag, category_description, category, cartClickListener, top_space_flag);
        this.additional_header_views = additional_header_views;
        this.hide_controls = hide_controls;
    }

    /**
     * Switching between LIST and CARDS changes the view type of product and group rows only, so
     * only those positions are notified. RecyclerView then rebinds them with holders of the new
     * type. Subcategory, header and banner rows keep their positions and types.
     */
    public void setCatalogView(AppSettingsVM.CatalogView catalogView) {
        this.catalogView = catalogView;
        // The notify shifts the items index i by the banners and header offset.
        int offset = (has_banners() ? 1 : 0) + (has_description() ? 1 : 0);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof ProductEx || item instanceof ProductGroup)
                notifyItemChanged(i + offset);
        }
    }

    /**
     * Refreshes cart counts only in holders currently attached to the list; detached or offscreen
     * rows pick up fresh amounts when onBindViewHolder binds them again.
     */
    public void updateAmounts() {
        for (int i = 0; i < list_view.getChildCount(); i++) {
            View view = list_view.getChildAt(i);
            RecyclerView.ViewHolder holder = list_view.getChildViewHolder(view);
            if (holder instanceof CategoryAdapter.ProductHolder)
                ((CategoryAdapter.ProductHolder) holder).updateAmount();
            else if (holder instanceof CategoryAdapter.CardHolder)
                ((CategoryAdapter.CardHolder) holder).updateAmount();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        switch (viewType) {
            case SUBCATEGORY:
                view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_category_list, parent, false);
                holder = new SubcategoryHolder(view);
                break;
            case PROD_LIST:
                view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_product_list, parent, false);
                holder = new ProductHolder(view);
                break;
            case PROD_CARD:
                view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_product_cards, parent, false);
                holder = new CardHolder(view);
                break;
            case HEADER:
                view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_category_header, parent, false);
                holder = new HeaderHolder(view);
                break;
            case BANNERS:
                holder = new BannersHolder(new BannersView(activity, analyticsVM));
                break;
            // Reached for -1 and any unknown code; it falls back to a product list row.
            default:
                view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_product_list, parent, false);
                holder = new ProductHolder(view);
        }
        return holder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // For the last position, position + 1 is past the end; getItemViewType returns -1 there,
        // so next_item becomes null.
        Object item = getItemObject(position), next_item = getItemObject(position + 1);
        // Plain rows show their top space only at position 0. Cards show it at positions 0 and 1,
        // because two cards share the first grid row, and only when no banner or header row takes
        // the top.
        int first_view_space = top_space_flag && position == 0 ? View.VISIBLE : View.GONE,
                first_catalog_view_space =
                        top_space_flag && !has_banners() && !has_description() && position < 2
                        ? View.VISIBLE
                        : View.GONE;
        if (holder instanceof BannersHolder) {
            BannersHolder banners_holder = (BannersHolder) holder;
            // A null list is passed through as is when banners have not arrived.
            banners_holder.setBanners(banners);
            banners_holder.first_catalog_view_space.setVisibility(first_view_space);
        } else if (holder instanceof HeaderHolder) {
            HeaderHolder header_holder = (HeaderHolder) holder;
            // The header text and its long-click share action both use the current
            // category_description.
            header_holder.description_text.setText(category_description);
            header_holder.description_text.setOnLongClickListener(new ViewUtils.LongClickToShareTextListener(activity, R.string.share_text_title_category_description, category_description));
            header_holder.first_catalog_view_space.setVisibility(first_view_space);
            // The text area hides a blank or whitespace-only description. has_description only
            // checks isEmpty, so whitespace alone still creates a header row, with this part
            // hidden.
            header_holder.description_layout.setVisibility(
                    category_description != null && !category_description.trim().isEmpty()
                    ? View.VISIBLE
                    : View.GONE);
            ViewGroup additional_layout = header_holder.additional_layout;
            if (additional_header_views != null)
                for (View add_view : additional_header_views) {
                    // An Android view can have only one parent, so each extra view is detached
                    // from its previous parent first. On a rebind, the previous parent may be this
                    // same layout, so the child count stays stable.
                    ViewParent parent = add_view.getParent();
                    if (parent != null)
                        ((ViewGroup) parent).removeView(add_view);
                    additional_layout.addView(add_view);
                }
            // The layout's visibility follows whatever children it ended up with, which covers an
            // absent or empty additional_header_views list.
            additional_layout.setVisibility(additional_layout.getChildCount() > 0
                                            ? View.VISIBLE : View.GONE);
        } else if (holder instanceof SubcategoryHolder) {
            SubcategoryHolder category_holder = (SubcategoryHolder) holder;
            category_holder.setSubcategory((Subcategory) item);
            // An up arrow means the subcategory's products follow it, that is, it is expanded.
            // Only a following single ProductEx counts here; a following group, another
            // subcategory or the end of the list gives a down arrow.
            if (next_item instanceof ProductEx)
                category_holder.expand_mark_up();
            else
                category_holder.expand_mark_down();
            category_holder.first_catalog_view_space.setVisibility(first_view_space);
        } else if (holder instanceof ProductHolder) {
            if (item instanceof ProductEx) {
                ProductHolder product_holder = (ProductHolder) holder;
                ProductEx product = (ProductEx) item;
                // Each bind of a single product also adds an analytics entry, so scrolling a row
                // off and back on adds it again.
                product_holder.setProduct(product);
                //Add product to the array buffer
                if (arrayBufferProcessor != null) {
                    Country country = cityVM.current_country();
                    Product p = product.product;
                    arrayBufferProcessor.add(
                            new AnalyticsVM.ProductItem(
                                    p.title,
                                    p.id,
                                    analytics_list_name,
                                    get_product_position(product),
                                    p.getPrice(country),
                                    activity.getString(country.currency_sign_res),
                                    deliveryVM2.cart_quantity(p.id)));
                }
            } else if (item instanceof ProductGroup) {
                ((ProductHolder) holder).setProduct((ProductGroup) item);
            }
            ((ProductHolder) holder)
                    .last_item_margin.setVisibility(next_item instanceof ProductEx ? View.GONE : View.VISIBLE);
            ((ProductHolder) holder).first_catalog_view_space.setVisibility(first_view_space);
            ((ProductHolder) holder).controls_layout.setVisibility(hide_controls ? View.GONE : View.VISIBLE);
            // Done after setProduct because setProduct may have made the status and message lines
            // visible.
            if (hide_controls) {
                ((ProductHolder) holder).product_card_status.setVisibility(View.GONE);
                ((ProductHolder) holder).product_card_message.setVisibility(View.GONE);
            }
        } else if (holder instanceof CardHolder) {
            if (item instanceof ProductEx) {
                CardHolder card_holder = (CardHolder) holder;
                ProductEx product = (ProductEx) item;
                card_holder.setProduct(product);
                //Add product to the array buffer
                if (arrayBufferProcessor != null) {
                    Country country = cityVM.current_country();
                    Product p = product.product;
                    arrayBufferProcessor.add(
                            new AnalyticsVM.ProductItem(
                                    p.title,
                                    p.id,
                                    analytics_list_name,
                                    get_product_position(product),
                                    p.getPrice(country),
                                    activity.getString(country.currency_sign_res),
                                    deliveryVM2.cart_quantity(p.id)));
                }
            } else if (item instanceof ProductGroup) {
                ((CardHolder) holder).setProduct((ProductGroup) item);
            }
            ((CardHolder) holder)
                    .last_item_margin.setVisibility(next_item instanceof ProductEx ? View.GONE : View.VISIBLE);
            // Column 0 gets double outer-left padding and column 1 double outer-right padding.
            // With padding_px of 8, the left card gets 16,16,8,0 and the right card gets
            // 8,16,16,0, so the 16px gap between the cards matches the outer edges.
            switch (layoutManager.getSpanSizeLookup().getSpanIndex(position, COLUMN_COUNT)) {
                case 0:
                    holder.itemView.setPadding(
                            padding_px * 2, padding_px * 2, padding_px, 0);
                    break;
                case 1:
                    holder.itemView.setPadding(
                            padding_px, padding_px * 2, padding_px * 2, 0);
                    break;
            }
            ((CardHolder) holder)
                    .first_catalog_view_space.setVisibility(first_catalog_view_space);
            ((CardHolder) holder).controls_layout.setVisibility(hide_controls ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Null and an empty list both mean that no banner row exists.
     */
    private boolean has_banners() {
        return banners != null && !banners.isEmpty();
    }

    /**
     * True when there is a non-empty description or at least one extra header view; either one
     * creates the header row.
     */
    private boolean has_description() {
        return (category_description != null && !category_description.isEmpty())
                || (additional_header_views != null && !additional_header_views.isEmpty());
    }

    @Override
    public int getItemCount() {
        // Example: 10 items with both banners and a description give 12 rows; with neither, 10.
        return items.size() + (has_banners() ? 1 : 0) + (has_description() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Order of special rows: banners take position 0 when present; the header comes next, at 0
        // or 1.
        if (position == 0 && has_banners()) return BANNERS;
        if (position == 0 && has_description()) return HEADER;
        if (position == 1 && has_banners() && has_description())
            return HEADER;
        // skip the banners and header rows
        position -= (has_banners() ? 1 : 0) + (has_description() ? 1 : 0);
        // Positions past the items, such as position + 1 at the end of the list, fall through to
        // -1.
        if (position < items.size()) {
            Object item = items.get(position);
            if (item instanceof ProductEx || item instanceof ProductGroup)
                switch (catalogView) {
                    case LIST:
                        return PROD_LIST;
                    case CARDS:
                    default:
                        return PROD_CARD;
                }
            else if (item instanceof Subcategory)
                return SUBCATEGORY;
        }
        return -1;
    }

    /**
     * Returns the object behind an adapter position by reusing getItemViewType's mapping. Unknown
     * positions, including one past the end, give null.
     */
    public Object getItemObject(int position) {
        switch (getItemViewType(position)) {
            case PROD_LIST:
            case PROD_CARD:
            case SUBCATEGORY:
                // skip the banners and header rows
                position -=
                        (has_banners() ? 1 : 0) + (has_description() ? 1 : 0);
                return items.get(position);
            case BANNERS:
                // The banner row's object is the whole banner list.
                return banners;
            case HEADER:
                // The header row's object is the description string, which may be null when only
                // extra header views exist.
                return category_description;
            default:
                return null;
        }
    }

    // обработчик нажатий на товар
    @Override
    public void onClick(View v) {
        // The tag was set by the holder's bind, so an item view that was never bound as a product,
        // group or subcategory has no tag and the click is ignored.
        Object tag_object = v.getTag(POSITION_TAG);
        if (tag_object == null) return;
        // _position indexes items, while position is the adapter position, shifted by the banner
        // and header rows. Both use indexOf, so the first equal element wins.
        int _position = items.indexOf(tag_object);
        int position = items.indexOf(tag_object) + (has_banners() ? 1 : 0) + (has_description() ? 1 : 0);
        // An item no longer in items, for example a tag left on a view after a catalog rebuild, is
        // ignored.
        if (_position < 0) return;
        if (tag_object instanceof Subcategory) {
            // если это кнопка "показать товары из подкатегории"

            View view_expand_up = v.findViewById(R.id.mark_expand_up);
            // The arrows are looked up on the clicked view, which is the subcategory row itself.
            View view_expand_down = v.findViewById(R.id.mark_expand_down);
            // проверяем следующий элемент в items
            if (items.size() > _position + 1
                    && (items.get(_position + 1) instanceof ProductEx
                        || items.get(_position + 1) instanceof ProductGroup)) {
                // следующий элемент - это товар, скрываем его
                List<Object> products = new ArrayList<>();
                // Removes every consecutive product or group after the subcategory. For example, a
                // subcategory at index 3 followed by three products at 4 to 6 and another
                // subcategory at 7 removes three items, and the next subcategory moves to index 4.
                while (_position + 1 < items.size()
                        && (items.get(_position + 1) instanceof ProductEx
                            || items.get(_position + 1) instanceof ProductGroup)) {
                    products.add(items.remove(_position + 1));
                }
                // The removed run is stored under the subcategory and kept in its original order,
                // ready for the restore below.
                subcategory_expand_cache.put((Subcategory) tag_object, products);

                // The range starts one row after the subcategory's adapter position, so the banner
                // and header offset is already included.
                notifyItemRangeRemoved(position + 1, products.size());

                // The clicked row is not rebound, so its arrows are flipped here directly to show
                // the collapsed state.
                if (view_expand_up != null && view_expand_down != null) {
                    view_expand_up.setVisibility(View.GONE);
                    view_expand_down.setVisibility(View.VISIBLE);
                }
            } else {
                // следующий элемент не товар, отображаем все товары этой подкатегории
                // если есть товары, которыее нужно вывести
                List<Object> products = subcategory_expand_cache.remove(tag_object);
                if (products == null) return;
                // Reinserts the products right after the subcategory, in the order they were
                // removed.
                items.addAll(_position + 1, products);
                notifyItemRangeInserted(position + 1, products.size());

                if (view_expand_up != null && view_expand_down != null
                        && products.size() > 0) {
                    view_expand_up.setVisibility(View.VISIBLE);
                    view_expand_down.setVisibility(View.GONE);
                    // The subcategory row is scrolled to the top. At position 0 the negative
                    // offset equals its top space height, which moves that space out of view.
                    layoutManager.scrollToPositionWithOffset(
                            position,
                            position == 0 ? -v.findViewById(R.id.first_catalog_view_space).getHeight() : 0);
                }
            }
        } else if (tag_object instanceof ProductEx || tag_object instanceof ProductGroup) {
            // если это кнопка продукта
            ProductEx product = tag_object instanceof ProductEx ? (ProductEx) tag_object :  ((ProductGroup) tag_object).products.get(0);
            ImageView product_card_img = v.findViewById(R.id.product_card_img);
            List<Pair> view_pairs = new ArrayList<>();
            // The image is always a shared element; the other views join only when they currently
            // show something, so the transition never animates an empty view.
            view_pairs.add(Pair.create(product_card_img, "picture_transition"));
            View product_card_gift = v.findViewById(R.id.product_card_gift);
            if (product_card_gift != null && product_card_gift.getVisibility() == View.VISIBLE) {
                view_pairs.add(Pair.create(product_card_gift, "gift_transition"));
            }
            TextView product_card_label = v.findViewById(R.id.product_card_label);
            if (product_card_label != null && !product_card_label.getText().toString().isEmpty()) {
                view_pairs.add(Pair.create(product_card_label, "label_transition"));
            }
            ViewGroup discount_layout = v.findViewById(R.id.discount_layout);
            if (discount_layout != null && discount_layout.getChildCount() > 0) {
                view_pairs.add(Pair.create(discount_layout, "discount_transition"));
            }
            // makeSceneTransitionAnimation takes an array, so the list is copied into a typed
            // array of the same length.
            Pair<View, String>[] view_names = new Pair[view_pairs.size()];
            view_pairs.toArray(view_names);
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            view_names);
            // PreviewImage receives the image view's current on-screen width and height and the
            // same preview URL the row loaded.
            ProductActivity.start(
                    activity,
                    product,
                    new ProductActivity.PreviewImage(
                            product_card_img.getWidth(),
                            product_card_img.getHeight(),
                            product.product.getValidPreviewImageUrl(activity)),
                    options);

            Country country = cityVM.current_country();
            // The same member selection as above, repeated for the analytics item.
            ProductEx product_ex = tag_object instanceof ProductEx ? (ProductEx) tag_object : ((ProductGroup) tag_object).products.get(0);
            // Reports the selection with the product's position in sorted_products_only, its
            // current price and currency sign, and its cart quantity at click time.
            app.getAnalyticsVM().select_item(
                    AnalyticsVM.Section.category,
                    new AnalyticsVM.ProductItem[]{
                            new AnalyticsVM.ProductItem(
                                    product_ex.product.title,
                                    product_ex.product.id,
                                    analytics_list_name,
                                    get_product_position(product_ex),
                                    product_ex.product.getPrice(country),
                                    activity.getString(country.currency_sign_res),
                                    deliveryVM2.cart_quantity(product_ex.product.id))
                    });
        }
    }

    // объект представления товара
    class ProductHolder extends RecyclerView.ViewHolder {
        View first_catalog_view_space;
        ViewGroup product_card_layout;
        ImageView product_card_img;
        TextView product_card_label;
        View product_card_gift;
        TextView product_card_name;
        TextView product_card_status;
        TextView product_card_message;
        TextView product_card_price;
        TextView product_card_pv;
        TextView product_card_amount;
        View product_card_decrement;
        View product_card_increment;
        View last_item_margin;
        View controls_layout;

        /**
         * All child lookups are done once here, so bind calls only touch cached fields.
         */
        ProductHolder(View itemView) {
            super(itemView);
            first_catalog_view_space = itemView.findViewById(R.id.first_catalog_view_space);
            product_card_layout = itemView.findViewById(R.id.product_card_layout);
            product_card_img = itemView.findViewById(R.id.product_card_img);
            product_card_label = itemView.findViewById(R.id.product_card_label);
            product_card_gift = itemView.findViewById(R.id.product_card_gift);
            product_card_name = itemView.findViewById(R.id.product_card_name);
            product_card_status = itemView.findViewById(R.id.product_card_status);
            product_card_message = itemView.findViewById(R.id.product_card_message);
            product_card_price = itemView.findViewById(R.id.product_card_price);
            product_card_pv = itemView.findViewById(R.id.product_card_pv);
            product_card_amount = itemView.findViewById(R.id.product_card_amount);
            product_card_decrement = itemView.findViewById(R.id.product_card_decrement);
            product_card_increment = itemView.findViewById(R.id.product_card_increment);
            last_item_margin = itemView.findViewById(R.id.last_item_margin);
            controls_layout = itemView.findViewById(R.id.controls_layout);
        }

        @SuppressLint("SetTextI18n")
        void setProduct(ProductEx product) {

            Country country = cityVM.current_country();

            // Starts from the light theme; the image callback below may switch the row to dark
            // colors once the picture has loaded.
            product_card_layout.setBackground(
                    resources.getDrawable(R.drawable.background_rounded_white_solid));
            product_card_name.setTextColor(resources.getColor(R.color.black));
            product_card_pv.setTextColor(resources.getColor(R.color.grey));
            product_card_message.setTextColor(resources.getColor(R.color.grey));
            product_card_price.setTextColor(resources.getColor(R.color.orange));
            // Cancels any load still pending for this recycled image view, so an older product's
            // picture cannot land on the new row.
            Picasso.get().cancelRequest(product_card_img);
            product_card_img.setImageDrawable(placeholder);
            String preview_url = product.product.getValidPreviewImageUrl(activity);
            if (preview_url != null)
                Picasso.get()
                        .load(preview_url)
                        .placeholder(placeholder)
                        .fit()
                        .centerInside()
                        .into(
                                product_card_img,
                                new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // a grey-themed image switches the card to the dark colors
                                        if (ImageUtils.isGreyThemeItem(product_card_img)) {
                                            product_card_layout.setBackground(
                                                    resources.getDrawable(R.drawable.background_rounded_grey9_solid));
                                            product_card_name.setTextColor(resources.getColor(R.color.white));
                                            product_card_pv.setTextColor(resources.getColor(R.color.grey8));
                                            product_card_message.setTextColor(resources.getColor(R.color.grey8));
                                            product_card_price.setTextColor(
                                                    resources.getColor(R.color.orange_light));
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                    }
                                });
            // Default counter state: status and message hidden, buttons visible but dimmed to 0.25
            // opacity and without listeners. The branches below restore opacity and listeners only
            // where buying is possible.
            product_card_status.setVisibility(View.GONE);
            product_card_message.setVisibility(View.GONE);
            product_card_decrement.setVisibility(View.VISIBLE);
            product_card_increment.setVisibility(View.VISIBLE);
            product_card_decrement.setOnClickListener(null);
            product_card_increment.setOnClickListener(null);
            product_card_amount.setAlpha(0.25f);
            product_card_decrement.setAlpha(0.25f);
            product_card_increment.setAlpha(0.25f);
            ProductAvailable product_available = product.available;
            // For products where isNFSO is true, the amount field opens the shared dialog instead
            // of counting, and the buttons are hidden while keeping their space.
            if (product.product.isNFSO(country)) {
                product_card_amount.setAlpha(1f);
                product_card_amount.setText("?");
                // Built once and kept on the adapter, so all rows share the listener and its
                // single dialog.
                if (CategoryAdapter.this.nfso_click_listener == null) {
                    CategoryAdapter.this.nfso_click_listener = new View.OnClickListener() {
                        final Dialog dialog = new NFSODialog(CategoryAdapter.this.activity);
                        @Override
                        public void onClick(View v) {
                            dialog.show();
                        }
                    };
                }
                product_card_amount.setOnClickListener(CategoryAdapter.this.nfso_click_listener);
                product_card_decrement.setVisibility(View.INVISIBLE);
                product_card_increment.setVisibility(View.INVISIBLE);
            } else if (product_available == null) {
//Если нет данных, делаем с активными счетчиками
                product_card_amount.setAlpha(1f);
                product_card_decrement.setAlpha(1f);
                product_card_increment.setAlpha(1f);
            } else {
                switch (product_available.getStatus()) {
//В остальных случаях разрешаем покупать товар
                    case ON_TRANSFER:
//При замени товара ставим флаг
                        product_card_status.setVisibility(View.VISIBLE);
                        product_card_status.setText(R.string.to_cart_button_transfer);
                    // ON_TRANSFER has no break, so it shows its status text and then continues
                    // into this case to get working counters like an available product.
                    case AVAILABLE:
                        product_card_amount.setAlpha(1f);
                        product_card_decrement.setAlpha(1f);
                        product_card_increment.setAlpha(1f);
                        product_card_decrement.setOnClickListener(
                                v -> {
                                    // The quantity is read before decrementing so analytics gets
                                    // the new quantity: with 3 in the cart it reports 2.
                                    int qty = deliveryVM2.cart_quantity(product.product.id);
                                    deliveryVM2.cart_dec(product.product.id);
                                    product_card_amount.setText(
                                            deliveryVM2.cart_quantityS(product.product.id));
                                    //Analytics remove from cart
                                    app.getAnalyticsVM().remove_from_cart(
                                            AnalyticsVM.Section.main,
                                            new AnalyticsVM.ProductItem[]{
                                                    new AnalyticsVM.ProductItem(
                                                            product.product.title,
                                                            product.product.id,
                                                            null,
                                                            0,
                                                            product.product.getPrice(country),
                                                            country.currency_code,
                                                            qty - 1)
                                            });
                                });
                        product_card_increment.setOnClickListener(
                                v -> {
                                    // Same pattern for adding: with 3 in the cart, the cart goes
                                    // to 4 and analytics reports 4.
                                    int qty = deliveryVM2.cart_quantity(product.product.id);
                                    deliveryVM2.cart_inc(product.product.id);
                                    product_card_amount.setText(
                                            deliveryVM2.cart_quantityS(product.product.id));
                                    //Analytics add to cart
                                    app.getAnalyticsVM().add_to_cart(
                                            AnalyticsVM.Section.main,
                                            new AnalyticsVM.ProductItem[]{
                                                    new AnalyticsVM.ProductItem(
                                                            product.product.title,
                                                            product.product.id,
                                                            null,
                                                            0,
                                                            product.product.getPrice(country),
                                                            country.currency_code,
                                                            qty + 1)
                                            });

                                });
                        break;
                    // Out of stock shows its status text; the counters stay dimmed and without
                    // listeners. Other statuses change nothing here.
                    case OUT_OF_STOCK:
                        product_card_status.setVisibility(View.VISIBLE);
                        product_card_status.setText(R.string.to_cart_button_out);
                        break;
                }
                // The availability message is shown only when it has text; otherwise it stays
                // hidden from the reset above.
                if (product_available.message != null && !product_available.message.isEmpty()) {
                    product_card_message.setVisibility(View.VISIBLE);
                    product_card_message.setText(product_available.message);
                }
                product_card_layout.setSelected(deliveryVM2.cart_quantity(product.product.id) > 0);
            }
            // Label text, label color, gift marker, price and PV all depend on the current
            // country.
            product_card_label.setText(product.product.getLabelTitleRes(country));
            product_card_label.setBackgroundColor(resources.getColor(product.product.getLabelColorRes(country)));
            product_card_gift.setVisibility(product.product.getPresent(country) ? View.VISIBLE : View.GONE);
            product_card_name.setText(product.product.title);
            product_card_price.setText(StringUtils.formatDecimal(product.product.getPrice(country),
                    CategoryAdapter.this.activity.getString(country.currency_sign_res)));
            product_card_pv.setText(StringUtils.formatDecimal(product.product.getPv(country), "PV"));
            // The tag must be set before updateAmount, because updateAmount reads the item back
            // from this tag.
            itemView.setTag(POSITION_TAG, product);
            itemView.setOnClickListener(CategoryAdapter.this);
            updateAmount();
        }

        /**
         * Group rows have no counter buttons; clicking the row opens the group through onClick,
         * and the amount shows the total across members.
         */
        void setProduct(ProductGroup group) {
            product_card_layout.setBackground(resources.getDrawable(R.drawable.background_rounded_white_solid));
            product_card_name.setTextColor(resources.getColor(R.color.black));
            product_card_pv.setTextColor(resources.getColor(R.color.grey));
            product_card_message.setVisibility(View.INVISIBLE);
            product_card_message.setText("");
            product_card_price.setTextColor(resources.getColor(R.color.orange));
            Picasso.get().cancelRequest(product_card_img);
            product_card_img.setImageDrawable(placeholder);
            // The group supplies its own preview URL; no callback is attached, so group rows
            // always keep the light theme.
            String preview_url = group.image(activity);
            if (preview_url != null)
                Picasso.get()
                        .load(preview_url)
                        .placeholder(placeholder)
                        .fit()
                        .centerInside()
                        .into(product_card_img);
            product_card_status.setVisibility(View.GONE);
            product_card_message.setVisibility(View.GONE);
            // INVISIBLE keeps the buttons' space so group rows line up with single-product rows.
            product_card_decrement.setVisibility(View.INVISIBLE);
            product_card_increment.setVisibility(View.INVISIBLE);
            product_card_decrement.setOnClickListener(null);
            product_card_increment.setOnClickListener(null);
            product_card_amount.setAlpha(1f);

            Country country = cityVM.current_country();
            product_card_label.setText(group.getLabelTitleRes(country));
            product_card_label.setBackgroundColor(resources.getColor(group.getLabelColorRes(country)));
            product_card_gift.setVisibility(group.present(country) ? View.VISIBLE : View.GONE);
            product_card_name.setText(group.title());
            // A group shows its lowest member price and lowest PV.
            product_card_price.setText(StringUtils.formatDecimal(group.getMinPrice(country),
                    CategoryAdapter.this.activity.getString(country.currency_sign_res)));
            product_card_pv.setText(StringUtils.formatDecimal(group.getMinPV(country), "PV"));
            itemView.setTag(POSITION_TAG, group);
            itemView.setOnClickListener(CategoryAdapter.this);
            updateAmount();
        }

        /**
         * A single product shows its own cart quantity, and a group shows the sum over its
         * members. For example, members with 1 and 2 units show 3. The row is marked selected
         * whenever the total is positive.
         */
        void updateAmount() {
            Object tag_object = itemView.getTag(POSITION_TAG);
            int amount = 0;
            if (tag_object instanceof ProductEx) {
                ProductEx product_ex = (ProductEx) tag_object;
                amount = deliveryVM2.cart_quantity(product_ex.product.id);
            } else if (tag_object instanceof ProductGroup) {
                ProductGroup group = (ProductGroup) tag_object;
                for (ProductEx product_ex : group.products) {
                    amount += deliveryVM2.cart_quantity(product_ex.product.id);
                }
            }
            product_card_amount.setText("" + amount);
            product_card_layout.setSelected(amount > 0);
        }
    }

    /**
     * Card holder for the grid. A single main button adds to the cart or shows why it can't; once
     * the cart quantity is positive, the amount and cart button replace it.
     */
    class CardHolder extends RecyclerView.ViewHolder {
        View first_catalog_view_space;
        ViewGroup product_card_layout;
        ImageView product_card_img;
        TextView product_card_name;
        TextView product_card_price;
        TextView product_card_pv;
        TextView product_card_label;
        TextView product_card_amount;
        TextView product_card_button;
        TextView product_card_cart_button;
        TextView product_card_message;
        View product_card_gift;
        View last_item_margin;
        ViewGroup discount_layout;
        View controls_layout;

        CardHolder(View itemView) {
            super(itemView);
            first_catalog_view_space =
                    itemView.findViewById(R.id.first_catalog_view_space);
            product_card_layout = itemView.findViewById(R.id.product_card_layout);
            product_card_img = itemView.findViewById(R.id.product_card_img);
            product_card_name = itemView.findViewById(R.id.product_card_name);
            product_card_price = itemView.findViewById(R.id.product_card_price);
            product_card_pv = itemView.findViewById(R.id.product_card_pv);
            product_card_label = itemView.findViewById(R.id.product_card_label);
            product_card_amount = itemView.findViewById(R.id.product_card_amount);
            product_card_button = itemView.findViewById(R.id.product_card_button);
            product_card_cart_button =
                    itemView.findViewById(R.id.product_card_cart_button);
            product_card_message = itemView.findViewById(R.id.product_card_message);
            product_card_gift = itemView.findViewById(R.id.product_card_gift);
            last_item_margin = itemView.findViewById(R.id.last_item_margin);
            discount_layout = itemView.findViewById(R.id.discount_layout);
            controls_layout = itemView.findViewById(R.id.controls_layout);
        }

        @SuppressLint("SetTextI18n")
        void setProduct(ProductEx product) {
            ProductAvailable product_available = product.available;

            Country country = cityVM.current_country();

            product_card_layout.setBackground(resources.getDrawable(R.drawable.background_rounded_white_solid));
            product_card_name.setTextColor(resources.getColor(R.color.black));
            product_card_pv.setTextColor(resources.getColor(R.color.grey));
            product_card_message.setTextColor(resources.getColor(R.color.grey));
            product_card_price.setTextColor(resources.getColor(R.color.orange));
            
            // Default grey button. The branches below recolor it; only the out-of-stock branch
            // keeps grey.
            product_card_button.setBackground(
                    resources.getDrawable(R.drawable.background_rounded_grey7_solid));
            product_card_button.setTextColor(resources.getColor(R.color.white));
            product_card_button.setText(R.string.to_cart_button_norm);
            product_card_button.setTextColor(resources.getColor(R.color.white));

            // The cart button always gets the adapter's listener; updateAmount decides whether it
            // is visible.
            product_card_cart_button.setOnClickListener(CategoryAdapter.this.cartClickListener);

            // Badges are rebuilt on each bind, so the previous item's badge views must be removed
            // first.
            discount_layout.removeAllViews();
            // The branch order matters: the isNFSO check comes before availability, so such a
            // product gets the dialog button even when it is available.
            if (product.product.isNFSO(country)) {
                product_card_button.setVisibility(View.VISIBLE);
                product_card_button.setBackgroundResource(R.drawable.background_rounded_orange_solid);
                product_card_button.setText(R.string.to_cart_button_not_for_sale_online);
                if (CategoryAdapter.this.nfso_click_listener == null) {
                    CategoryAdapter.this.nfso_click_listener = new View.OnClickListener() {
                        final Dialog dialog = new NFSODialog(CategoryAdapter.this.activity);
                        @Override
                        public void onClick(View v) {
                            dialog.show();
                        }
                    };
                }
                product_card_button.setOnClickListener(CategoryAdapter.this.nfso_click_listener);
            } else if (product_available == null || product_available.getStatus() == Status.AVAILABLE) {
                product_card_button.setVisibility(View.VISIBLE);
                product_card_button.setBackgroundResource(R.drawable.background_rounded_orange_solid);
                product_card_button.setText(R.string.to_cart_button_norm);
                // Each tap adds one unit and reports a quantity of 1, which is the number of units
                // added rather than the new cart total.
                product_card_button.setOnClickListener(v -> {
                    deliveryVM2.cart_inc(product.product.id);
                    //Analytics add to cart
                    app.getAnalyticsVM().add_to_cart(
                            AnalyticsVM.Section.main,
                            new AnalyticsVM.ProductItem[]{
                                    new AnalyticsVM.ProductItem(
                                            product.product.title,
                                            product.product.id,
                                            null,
                                            0,
                                            product.product.getPrice(country),
                                            country.currency_code,
                                            1)
                            });
                });
            } else {
                // Transfer items can be added like available ones but carry the transfer caption.
                if (product_available.getStatus() == Status.ON_TRANSFER) {
                    product_card_button.setVisibility(View.VISIBLE);
                    product_card_button.setBackgroundResource(R.drawable.background_rounded_orange_solid);
                    product_card_button.setText(R.string.to_cart_button_transfer);
                    product_card_button.setOnClickListener(v -> {
                        deliveryVM2.cart_inc(product.product.id);
                        //Analytics add to cart
                        app.getAnalyticsVM().add_to_cart(
                                AnalyticsVM.Section.main,
                                new AnalyticsVM.ProductItem[]{
                                        new AnalyticsVM.ProductItem(
                                                product.product.title,
                                                product.product.id,
                                                null,
                                                0,
                                                product.product.getPrice(country),
                                                country.currency_code,
                                                1)
                                });
                        });
                } else if (product_available.getStatus() == Status.OUT_OF_STOCK) {
                    product_card_button.setVisibility(View.VISIBLE);
                    product_card_button.setBackground(resources.getDrawable(R.drawable.background_rounded_grey7_solid));
                    product_card_button.setTextColor(resources.getColor(R.color.white));
                    product_card_button.setText(R.string.to_cart_button_out);
                    product_card_button.setOnClickListener(null);
                } else {
                    product_card_button.setVisibility(View.INVISIBLE);
                    product_card_button.setOnClickListener(null);
                }
            }
            // The message line is shown whenever availability exists, even if its message is null
            // or empty.
            if (product_available != null) {
                product_card_message.setVisibility(View.VISIBLE);
                product_card_message.setText(product_available.message);
            } else {
                product_card_message.setVisibility(View.INVISIBLE);
            }

            // Shared square layout parameters for the summer, black-friday, converse and
            // enhanced-formula badges.
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(
                            discount_label_size, discount_label_size);
            if (product_available != null
                    && product_available.discount != null) {
                View v;
                // A null discount id is mapped to an empty string so the switch does not throw; it
                // matches no case and adds no badge.
                switch (product_available.discount.id == null ? "" : product_available.discount.id) {
                    case "summer_sale":
                        v = new View(activity);
                        v.setLayoutParams(layoutParams);
                        v.setBackgroundResource(R.drawable.background_discount_summer_sale);
                        discount_layout.addView(v);
                        break;
                    case "black_friday":
                        v = new View(activity);
                        v.setLayoutParams(layoutParams);
                        v.setBackgroundResource(R.drawable.background_discount_circle_black_friday);
                        discount_layout.addView(v);
                        TextView tv = new TextView(activity);
                        tv.setLayoutParams(layoutParams);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTypeface(black_friday_face);
                        tv.setTextColor(black_friday_color);
                        tv.setRotation(-11);
                        // With a percent, the badge reads "-" then the percent then "%", for
                        // example "-30%" for 30; without one it shows two fixed lines of text.
                        if (product_available.discount.percent != null) {
                            tv.setTextSize(14f);
                            tv.setText("-" + product_available.discount.percent + "%");
                        } else {
                            tv.setTextSize(10f);
                            tv.setText("BLACK\nFRIDAY");
                        }
                        discount_layout.addView(tv);
                        break;
                    case "new_year_sale":
                        v = new View(activity);
                        // The new-year background uses its own width and height, while its text
                        // stays square and is anchored to the bottom-end corner.
                        v.setLayoutParams(new FrameLayout.LayoutParams(discount_new_year_label_w, discount_new_year_label_h));
                        v.setBackgroundResource(R.drawable.background_discount_new_year_ball);
                        discount_layout.addView(v);
                        tv = new TextView(activity);
                        tv.setLayoutParams(new FrameLayout.LayoutParams(discount_label_size, discount_label_size, Gravity.BOTTOM | Gravity.END));
                        tv.setGravity(Gravity.CENTER);
                        tv.setTypeface(black_friday_face);
                        tv.setTextColor(Color.WHITE);
                        tv.setRotation(-11);
                        if (product_available.discount.percent != null) {
                            tv.setTextSize(16f);
                            tv.setText("-" + product_available.discount.percent + "%");
                        } else {
                            tv.setTextSize(10f);
                            tv.setText("NEW\nYEAR");
                        }
                        discount_layout.addView(tv);
                        break;
                    case "converse_promo":
                        v = new View(activity);
                        v.setLayoutParams(layoutParams);
                        v.setBackgroundResource(R.drawable.background_discount_converse_promo);
                        discount_layout.addView(v);
                        break;
                    default:
                        break;
                }
            }
            // The enhanced-formula badge appears only when no discount badge was added, so the two
            // never overlap.
            if (product.product.enhanced_formula)
                if (discount_layout.getChildCount() == 0) {
                    View v = new View(activity);
                    v.setLayoutParams(layoutParams);
                    v.setBackgroundResource(R.drawable.ic_enhanced_formula);
                    discount_layout.addView(v);
                }

            // Same cancel-then-placeholder order as the list row, so a stale load cannot overwrite
            // this card.
            Picasso.get().cancelRequest(product_card_img);
            product_card_img.setImageDrawable(placeholder);
            String preview_url = product.product.getValidPreviewImageUrl(activity);
            if (preview_url != null)
                Picasso.get()
                        .load(preview_url)
                        .placeholder(placeholder)
                        .fit()
                        .centerInside()
                        .into(
                                product_card_img,
                                new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // a grey-themed image switches the card to the dark colors
                                        if (ImageUtils.isGreyThemeItem(product_card_img)) {
                                            product_card_layout.setBackground(resources.getDrawable(R.drawable.background_rounded_grey9_solid));
                                            product_card_name.setTextColor(resources.getColor(R.color.white));
                                            product_card_pv.setTextColor(resources.getColor(R.color.grey8));
                                            product_card_message.setTextColor(resources.getColor(R.color.grey8));
                                            product_card_price.setTextColor(resources.getColor(R.color.orange_light));
                                            // On a dark card, an out-of-stock button switches to
                                            // darker grey colors. The else branch restores the
                                            // light grey look, which this recycled button may have
                                            // lost on a dark card bound earlier.
                                            if (product_available != null && product_available.getStatus() == Status.OUT_OF_STOCK) {
                                                product_card_button.setBackground(
                                                        resources.getDrawable(R.drawable.background_rounded_grey7d_solid));
                                                product_card_button.setTextColor(
                                                        resources.getColor(R.color.grey10));
                                            }
                                        } else {
                                            if (product_available != null && product_available.getStatus() == Status.OUT_OF_STOCK) {
                                                product_card_button.setBackground(resources.getDrawable(R.drawable.background_rounded_grey7_solid));
                                                product_card_button.setTextColor(resources.getColor(R.color.white));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                    }
                                });

            // These texts are set for every product, whatever its availability.
            product_card_label.setText(product.product.getLabelTitleRes(country));
            product_card_label.setBackgroundColor(resources.getColor(product.product.getLabelColorRes(country)));
            product_card_gift.setVisibility(product.product.getPresent(country) ? View.VISIBLE : View.GONE);
            product_card_name.setText(product.product.title);
            product_card_price.setText(StringUtils.formatDecimal(product.product.getPrice(country),
                    CategoryAdapter.this.activity.getString(country.currency_sign_res)));
            product_card_pv.setText(StringUtils.formatDecimal(product.product.getPv(country), "PV"));
            // The product is passed directly, so this call does not depend on the tag that is set
            // on the next line.
            updateAmount(product);
            itemView.setTag(POSITION_TAG, product);
            itemView.setOnClickListener(CategoryAdapter.this);
        }

        @SuppressLint("SetTextI18n")
        void setProduct(ProductGroup group) {
            product_card_layout.setBackground(resources.getDrawable(R.drawable.background_rounded_white_solid));
            product_card_name.setTextColor(resources.getColor(R.color.black));
            product_card_pv.setTextColor(resources.getColor(R.color.grey));
            product_card_message.setVisibility(View.INVISIBLE);
            product_card_message.setText("");
            product_card_price.setTextColor(resources.getColor(R.color.orange));
            
            product_card_button.setBackground(
                    resources.getDrawable(R.drawable.background_rounded_orange_solid));
            product_card_button.setTextColor(resources.getColor(R.color.white));
            product_card_button.setText(R.string.choice_group_card_button);
            product_card_button.setTextColor(resources.getColor(R.color.white));
            // Forwards the button tap to the row's click listener, which is set at the end of this
            // method to the adapter, so it opens the group like a tap on the card.
            product_card_button.setOnClickListener(v -> itemView.callOnClick());

            product_card_cart_button.setOnClickListener(cartClickListener);

            discount_layout.removeAllViews();
            View v;
            // The group supplies its own discount id and percent; a null id adds no discount
            // badge.
            String group_discount_id = group.discount_id();
            Integer group_discount_percent = group.discount_percent();
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(
                            discount_label_size, discount_label_size);
            if (group_discount_id != null) {
                switch (group_discount_id) {
                    case "summer_sale":
                        v = new View(activity);
                        v.setLayoutParams(layoutParams);
                        v.setBackgroundResource(R.drawable.background_discount_summer_sale);
                        discount_layout.addView(v);
                        break;
                    case "black_friday":
                        v = new View(activity);
                        v.setLayoutParams(layoutParams);
                        v.setBackgroundResource(R.drawable.background_discount_circle_black_friday);
                        discount_layout.addView(v);
                        TextView tv = new TextView(activity);
                        tv.setLayoutParams(layoutParams);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTypeface(black_friday_face);
                        tv.setTextColor(black_friday_color);
                        tv.setRotation(-11);
                        if (group_discount_percent != null) {
                            tv.setTextSize(14f);
                            tv.setText("-" + group_discount_percent + "%");
                        } else {
                            tv.setTextSize(10f);
                            tv.setText("BLACK\nFRIDAY");
                        }
                        discount_layout.addView(tv);
                        break;
                    case "new_year_sale":
                        v = new View(activity);
                        v.setLayoutParams(new FrameLayout.LayoutParams(discount_new_year_label_w, discount_new_year_label_h));
                        v.setBackgroundResource(R.drawable.background_discount_new_year_ball);
                        discount_layout.addView(v);
                        tv = new TextView(activity);
                        tv.setLayoutParams(new FrameLayout.LayoutParams(discount_label_size, discount_label_size, Gravity.BOTTOM | Gravity.END));
                        tv.setGravity(Gravity.CENTER);
                        tv.setTypeface(black_friday_face);
                        tv.setTextColor(Color.WHITE);
                        tv.setRotation(-11);
                        if (group_discount_percent != null) {
                            tv.setTextSize(16f);
                            tv.setText("-" + group_discount_percent + "%");
                        } else {
                            tv.setTextSize(10f);
                            tv.setText("NEW\nYEAR");
                        }
                        discount_layout.addView(tv);
                        break;
                    case "converse_promo":
                        v = new View(activity);
                        v.setLayoutParams(layoutParams);
                        v.setBackgroundResource(R.drawable.background_discount_converse_promo);
                        discount_layout.addView(v);
                        break;
                    default:
                        break;
                }
            }
            // As with single products, the enhanced-formula badge is added only when no discount
            // badge is present.
            if (discount_layout.getChildCount() == 0 && group.enhanced_formula()) {
                v = new View(activity);
                v.setLayoutParams(layoutParams);
                v.setBackgroundResource(R.drawable.ic_enhanced_formula);
                discount_layout.addView(v);
            }

            Picasso.get().cancelRequest(product_card_img);
            product_card_img.setImageDrawable(placeholder);
            String preview_url = group.image(activity);
            if (preview_url != null)
                Picasso.get()
                        .load(preview_url)
                        .placeholder(placeholder)
                        .fit()
                        .centerInside()
                        .into(product_card_img);

            // The country is read after the image load has started, right before the
            // country-dependent texts.
            Country country = cityVM.current_country();
            product_card_label.setText(group.getLabelTitleRes(country));
            product_card_label.setBackgroundColor(resources.getColor(group.getLabelColorRes(country)));
            product_card_gift.setVisibility(group.present(country) ? View.VISIBLE : View.GONE);
            product_card_name.setText(group.title());
            product_card_price.setText(StringUtils.formatDecimal(group.getMinPrice(country),
                    CategoryAdapter.this.activity.getString(country.currency_sign_res)));
            product_card_pv.setText(StringUtils.formatDecimal(group.getMinPV(country), "PV"));
            // Like the single-product case, the amount is computed from the group passed in, then
            // the tag is set.
            updateAmount(group);
            itemView.setTag(POSITION_TAG, group);
            itemView.setOnClickListener(CategoryAdapter.this);
        }

        @SuppressLint("SetTextI18n")
        void updateAmount(ProductEx product) {
            product_card_amount.setText(deliveryVM2.cart_quantityS(product.product.id));
            int amount = deliveryVM2.cart_quantity(product.product.id);
            product_card_amount.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
            product_card_button.setVisibility(amount > 0 ? View.GONE : View.VISIBLE);
            product_card_cart_button.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
            product_card_layout.setSelected(amount > 0);
        }

        /**
         * Sums the cart quantities of all members, for example 2 and 0 give 2, and then toggles
         * the same views as the single-product version.
         */
        void updateAmount(ProductGroup group) {
            int amount = 0;
            for (ProductEx product : group.products)
                amount += deliveryVM2.cart_quantity(product.product.id);
            product_card_amount.setText("" + amount);
            product_card_amount.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
            product_card_button.setVisibility(amount > 0 ? View.GONE : View.VISIBLE);
            product_card_cart_button.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
            product_card_layout.setSelected(amount > 0);
        }

        /**
         * Used by updateAmounts; it dispatches on the tag set by the last bind and does nothing
         * for an untagged card.
         */
        void updateAmount() {
            Object tag_object = itemView.getTag(POSITION_TAG);
            if (tag_object instanceof ProductEx)
                updateAmount((ProductEx) tag_object);
            else if (tag_object instanceof ProductGroup)
                updateAmount((ProductGroup) tag_object);
        }
    }

    /**
     * Header row holder for the description, its "more" button and the extra header views.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {
        View first_catalog_view_space;
        TextView description_text;
        View more_button;
        ViewGroup description_layout;
        ViewGroup additional_layout;

        HeaderHolder(View itemView) {
            super(itemView);
            first_catalog_view_space =
                    itemView.findViewById(R.id.first_catalog_view_space);
            description_text = itemView.findViewById(R.id.description_text);
            more_button = itemView.findViewById(R.id.more_button);
            description_layout = itemView.findViewById(R.id.description_layout);
            additional_layout = itemView.findViewById(R.id.additional_layout);
            // для показа кнопки "ещё" необходимо дождаться отрисовки текста и отмасштабировать,
            // если текст выходит за рамки максимального размера.
            itemView.addOnLayoutChangeListener(
                    (view, i, i1, i2, i3, i4, i5, i6, i7) -> {
                        // The listener runs after every layout pass, once the text has been
                        // measured. The button appears only when the last visible line is
                        // ellipsized.
                        Layout layout = description_text.getLayout();
                        if (layout != null) {
                            int lines = layout.getLineCount();
                            if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
                                more_button.setVisibility(View.VISIBLE);
                                more_button.setOnClickListener(
                                        view1 -> {
                                            // Raising the limit to 50 lines shows the full text in
                                            // most cases. If it is still ellipsized at 50 lines,
                                            // the next layout pass shows the button again.
                                            description_text.setMaxLines(50);
                                            more_button.setVisibility(View.GONE);
                                        });
                            } else {
                                more_button.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * Holder for the programmatically built banner row; the top-space view is looked up inside the
     * BannersView.
     */
    class BannersHolder extends RecyclerView.ViewHolder {
        View first_catalog_view_space;

        BannersHolder(BannersView itemView) {
            super(itemView);
            first_catalog_view_space = itemView.findViewById(R.id.first_catalog_view_space);
        }

        /**
         * Passes the banners straight through to the BannersView.
         */
        void setBanners(List<Banner> banners) {
            ((BannersView) itemView).setBanners(banners);
        }
    }

    /**
     * Holder for a subcategory row whose arrows show whether its products are shown below it.
     */
    class SubcategoryHolder extends RecyclerView.ViewHolder {
        View first_catalog_view_space;
        View layout;
        TextView category_title;
        View mark_expand_up;
        View mark_expand_down;

        SubcategoryHolder(View itemView) {
            super(itemView);
            first_catalog_view_space =
                    itemView.findViewById(R.id.first_catalog_view_space);
            layout = itemView.findViewById(R.id.layout);
            category_title = itemView.findViewById(R.id.category_title);
            mark_expand_up = itemView.findViewById(R.id.mark_expand_up);
            mark_expand_down = itemView.findViewById(R.id.mark_expand_down);
        }

        /**
         * The tag holds the subcategory itself, which onClick uses both to find its index in items
         * and as the key into the expand cache.
         */
        void setSubcategory(Subcategory category) {
            category_title.setText(category.title);
            itemView.setTag(POSITION_TAG, category);
            itemView.setOnClickListener(CategoryAdapter.this);
        }

        /**
         * The down arrow marks the collapsed state.
         */
        void expand_mark_down() {
            mark_expand_up.setVisibility(View.GONE);
            mark_expand_down.setVisibility(View.VISIBLE);
        }

        /**
         * The up arrow marks the expanded state.
         */
        void expand_mark_up() {
            mark_expand_up.setVisibility(View.VISIBLE);
            mark_expand_down.setVisibility(View.GONE);
        }
    }

    /**
     * Every full-width type returns 2 spans and cards return 1, so two cards fill a row. Unknown
     * positions also fall to 1 span.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup =
            new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Goes through getItemViewType, so span sizes follow catalogView and the
                    // banner and header offsets without extra state.
                    switch (getItemViewType(position)) {
                        case PROD_LIST:
                        case SUBCATEGORY:
                        case HEADER:
                        case BANNERS:
                            return 2;
                        case PROD_CARD:
                        default:
                            return 1;
                    }
                }
            };

    /**
     * Holds the product runs hidden by collapsing a subcategory, keyed by that subcategory. It is
     * filled and emptied by onClick and cleared on every catalog rebuild.
     */
    private final HashMap<Subcategory, List<Object>> subcategory_expand_cache =
            new HashMap<>();
}
