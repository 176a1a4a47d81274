/*
 * Shows the main catalog either as an expandable list of categories with product rows or as a
 * three-column grid of category cards, and switches between them whenever the catalog view setting
 * emits. onViewCreated takes shared view models from the application and feeds category and
 * product LiveData into the two adapters. It also relays cart-local events so that visible product
 * amounts refresh. ListAdapter keeps one flat mixed list of Category, ProductEx and ProductGroup
 * items, which a click expands or collapses in place; it sends bound products to a buffered
 * analytics processor and cart button presses to DeliveryVM2. Scroll deltas from the scroll view,
 * plus fixed values of -150000 on layout switches and 150000 on expansion, are published through
 * getScrollObservable.
 */
package com.galrotia.nlstore.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.app.AnalyticsVM;
import com.galrotia.nlstore.module.app.AppSettingsVM;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.products.CatalogNormalizer;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.module.products.Product;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.module.products.ProductGroup;
import com.galrotia.nlstore.module.products.availability.ProductAvailable;
import com.galrotia.nlstore.ui.activity.CategoryActivity;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.galrotia.nlstore.ui.dialog.NFSODialog;
import com.galrotia.nlstore.utils.ArrayBufferProcessor;
import com.galrotia.nlstore.utils.ImageUtils;
import com.galrotia.nlstore.utils.StringUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CatalogGeneralFragment extends Fragment {

    private static final String LOG_TAG = "CATALOG_GEN_FRAG";
    /**
     * Used both as the grid column count in CARDS mode and as the row width that CategoryAdapter
     * pads its list up to, so the two always agree.
     */
    private static final int CARD_SPAN_COUNT = 3;
    /**
     * List name attached to every ProductItem reported while binding list rows.
     */
    private static final String analytics_list_name = "main_catalog";

    /**
     * The view models are not created here: onViewCreated fetches them from the NLApp instance
     * each time the view is built.
     */
    private CatalogVM catalogVM;
    private DeliveryVM2 deliveryVM2;
    private CityVM cityVM;
    private AppSettingsVM appSettingsVM;
    private AnalyticsVM analyticsVM;

    private NestedScrollView scroll_view;
    /**
     * Emits to anyone holding getScrollObservable. Because it is a PublishSubject, subscribers see
     * only values sent after they subscribe, and it outlives view re-creation because it is a
     * fragment field.
     */
    private PublishSubject<Integer> scroll_subject = PublishSubject.create();
    private View catalog_banner_view;
    private RecyclerView catalog_general_list;
    /**
     * Replaced on every catalog view switch: a LinearLayoutManager in LIST mode, a
     * GridLayoutManager in CARDS mode. onClick's cast to LinearLayoutManager relies on ListAdapter
     * being installed only together with the linear manager.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Holds Single subscriptions started from category header buttons; cleared, not disposed, in
     * onDestroyView.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable product_observer;
    private Disposable catalog_view_observer;
    private Disposable cart_observer;

    /**
     * Subscription of the analytics buffer; onViewCreated disposes any earlier one before
     * subscribing again, so a re-created view does not keep two buffers running.
     */
    private Disposable analytics_disposable;

    /**
     * Created lazily on the first NFSO product and then shared by every product holder for the
     * fragment's lifetime; its dialog is built from the activity current at that moment.
     */
    private View.OnClickListener nfso_click_listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catalog_general, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the fragment is attached, since getActivity() is dereferenced directly; all view
        // models come from this one application object.
        NLApp app = (NLApp) getActivity().getApplication();
        catalogVM = app.getCatalogVM();
        deliveryVM2 = app.getDeliveryVM2();
        cityVM = app.getCityVM();
        appSettingsVM = app.getAppSettingsVM();
        analyticsVM = app.getAnalyticsVM();

        scroll_view = view.findViewById(R.id.scroll_view);
        catalog_banner_view = view.findViewById(R.id.catalog_banner_view);
        catalog_general_list = (RecyclerView) view.findViewById(R.id.list_view);

        // Publishes the vertical change per scroll event, for example a move from scrollY 200 to
        // 260 emits 60 and a move back emits -60.
        scroll_view.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            scroll_subject.onNext(scrollY - oldScrollY);
        });

        // The banner logs a click and then opens a fixed external document with ACTION_VIEW,
        // leaving it to whatever app handles that URI.
        catalog_banner_view.setOnClickListener(v ->{
            analyticsVM.main_lookbook_click();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = "https://media.example/media/uploads/2023/07/18/new_lookbook_ru.pdf";
            intent.setData(Uri.parse(url));
            startActivity(intent);
        });

        if (product_observer != null){
            product_observer.dispose();
            product_observer = null;
        }

        // Receives ProductItem entries queued by ListAdapter during binding and reports them to
        // view_item_list for the main section; an empty batch produces no analytics call.
        ArrayBufferProcessor<AnalyticsVM.ProductItem> arrayBufferProcessor = new ArrayBufferProcessor<AnalyticsVM.ProductItem>() {
            @Override
            protected void process(List<AnalyticsVM.ProductItem> array) {
                if (!array.isEmpty()) {
                    app.getAnalyticsVM().view_item_list(CatalogGeneralFragment.this.getActivity(), AnalyticsVM.Section.main, array.toArray(new AnalyticsVM.ProductItem[0]));
                }
            }
        };
        if (analytics_disposable != null){
            analytics_disposable.dispose();
        }

        // Subscribes the buffer with a three-second window; the returned disposable is what
        // onDestroyView disposes.
        analytics_disposable = arrayBufferProcessor.subscribe(3, TimeUnit.SECONDS);

        // Both adapters are built once per view and kept alive across layout switches, so toggling
        // the view setting swaps adapters without reloading their data.
        final ListAdapter listAdapter = new ListAdapter(arrayBufferProcessor);
        final CategoryAdapter cardAdapter = new CategoryAdapter();

        // Each emission rebuilds the layout manager and padding and swaps the adapter. LIST uses
        // no padding and a vertical list; CARDS adds the category-cards padding on every side and
        // a grid of CARD_SPAN_COUNT columns. Nested scrolling is turned off so the outer
        // NestedScrollView does the scrolling.
        catalog_view_observer = appSettingsVM.getCatalogViewObservable().subscribe(value ->{
            switch(value) {
                case LIST:
                    // Sends -150000 on the same stream as real scroll deltas whenever the layout
                    // is switched.
                    scroll_subject.onNext(-150 * 1000);
                    catalog_general_list.setPadding(0, 0, 0, 0);
                    layoutManager = new LinearLayoutManager(getContext());
                    catalog_general_list.setLayoutManager(layoutManager);
                    catalog_general_list.setNestedScrollingEnabled(false);
                    catalog_general_list.setAdapter(listAdapter);
                    break;
                case CARDS:
                    scroll_subject.onNext(-150 * 1000);
                    int padding = getResources().getDimensionPixelSize(R.dimen.general_catalog_category_cards_padding);
                    catalog_general_list.setPadding(padding, padding, padding, padding);
                    layoutManager =  new GridLayoutManager(getContext(), CARD_SPAN_COUNT);
                    catalog_general_list.setLayoutManager(layoutManager);
                    catalog_general_list.setNestedScrollingEnabled(false);
                    catalog_general_list.setAdapter(cardAdapter);
                    break;
            }
        });


        // LiveData observers are bound to the view lifecycle, so they are removed when the view is
        // destroyed without explicit disposal.
        catalogVM.categoriesLD.observe(getViewLifecycleOwner(), cardAdapter::setCategories);
        catalogVM.productsExLD.observe(getViewLifecycleOwner(), products -> {
            // The list adapter reads the categories value current at the moment products arrive.
            // If categories are still null, the list stays empty until products emit again,
            // because a change to categories alone does not rebuild the list.
            List<Category> categories = catalogVM.categoriesLD.getValue();
            listAdapter.setProducts(products, categories);
        });

        // обновить видимые amount`ы, когда обновилась корзина (т.е. случилось событие LOCAL)
        cart_observer = deliveryVM2.observable().subscribe( event -> {
            // Only CART_LOCAL events trigger a refresh, and only when the list adapter is the one
            // installed; the card grid shows no amounts.
            if (event == DeliveryVM2.Event.CART_LOCAL){
                RecyclerView.Adapter adapter = catalog_general_list.getAdapter();
                if (adapter instanceof ListAdapter){
                    ((ListAdapter)adapter).updateAmounts();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Rx subscriptions taken in onViewCreated are not tied to the view lifecycle, so each is
        // disposed here before the view goes away.
        if (product_observer != null){
            product_observer.dispose();
        }
        if (catalog_view_observer != null){
            catalog_view_observer.dispose();
        }
        if (cart_observer != null){
            cart_observer.dispose();
        }
        // CompositeDisposable.clear keeps the container usable. A Single subscribed through it
        // later, for example after the view is re-created, is tracked normally.
        disposables.clear();
        // Stops the analytics buffer subscription; entries still queued are not reported by
        // anything shown here.
        if (analytics_disposable != null){
            analytics_disposable.dispose();
        }
        super.onDestroyView();
    }

    /**
     * Returns the subject itself typed as an Observable; values include real scroll deltas and the
     * fixed -150000 and 150000 values.
     */
    public Observable<Integer> getScrollObservable(){
        return scroll_subject;
    }

    // ---------------------------
    // адаптер для отображения списком
    //-----------------------------
    private class ListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        /**
         * Holds a resource id used as the view tag key; binding and clicks use the same R.string
         * id directly, and the stored tag is the item object rather than a position.
         */
        final int POSITION_TAG = R.string.catalog_list_adapter_position_tag;
        /**
         * Flat rows in display order: Category, ProductEx and ProductGroup objects mixed.
         * Expanding and collapsing edits this list in place.
         */
        final ArrayList<Object> items = new ArrayList<>();
        /**
         * Products in sorted order, captured before grouping, so analytics positions count
         * products only, with categories and groups excluded.
         */
        private final List<ProductEx> sorted_products_only = new ArrayList<>();

        final int CATEGORY = 1;
        final int PRODUCT = 2;

        private final ArrayBufferProcessor<AnalyticsVM.ProductItem> arrayBufferProcessor;

        public ListAdapter(ArrayBufferProcessor<AnalyticsVM.ProductItem> arrayBufferProcessor) {
            this.arrayBufferProcessor = arrayBufferProcessor;
        }

        /**
         * Rebuilds the whole list. Categories and products are merged and sorted with
         * CatalogNormalizer.COMPARATOR; the product-only order is recorded; then
         * ProductGroup.apply_groups rewrites the merged list. If either input is null the list
         * stays empty, and notifyDataSetChanged is still called so old rows disappear.
         */
        void setProducts(List<ProductEx> products, List<Category> categories){
            items.clear();
            sorted_products_only.clear();
            if (categories != null && products != null){
                items.addAll(categories);
                items.addAll(products);

                Collections.sort(items, CatalogNormalizer.COMPARATOR);

                for(Object object : items){
                    if (object instanceof ProductEx){
                        sorted_products_only.add((ProductEx)object);
                    }
                }

                ProductGroup.apply_groups(items);
            }

            notifyDataSetChanged();
        }

        /**
         * Uses indexOf, so the result depends on ProductEx equality and is -1 for a product not in
         * the sorted list.
         */
        private int get_product_position(ProductEx productEx){
            return sorted_products_only.indexOf(productEx);
        }

        /**
         * Refreshes only the holders currently attached to the RecyclerView; off-screen rows get
         * the new amount when they are next bound, because binding reads the cart quantity again.
         */
        void updateAmounts(){
            for(int i = 0 ; i < catalog_general_list.getChildCount(); i++) {
                View view = catalog_general_list.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = catalog_general_list.getChildViewHolder(view);
                if ( viewHolder instanceof ProductHolder ) {
                    ((ProductHolder)viewHolder).updateAmount();
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Any type other than CATEGORY gets the product layout, which serves both ProductEx
            // and ProductGroup rows since getItemViewType returns PRODUCT for every non-Category
            // item.
            if ((viewType != CATEGORY)) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_list, parent, false);
                return new ProductHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_list, parent, false);
                return new CategoryHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if ( holder instanceof CategoryHolder){
                CategoryHolder catholder = ((CategoryHolder)holder);
                catholder.setCategory((Category)items.get(position));
                // The spacer at the top of a category row is always hidden in this adapter.
                catholder.showFirstCatalogViewSpace(false);

                // For RU, the category with id 11 gets an extra header with a button that switches
                // the city. additional_layout is cleared before the layout is inflated into it, so
                // rebinding the same holder keeps a single copy.
                if ( ( (cityVM.current_country() == Country.RU) && ((Category) items.get(position)).id==11 ) ){
                    // Cleared first because recycled holders may already hold an earlier copy of
                    // the header.
                    catholder.additional_layout.removeAllViews();
                    View view = View.inflate(getContext(), R.layout.item_category_header_additional_11, catholder.additional_layout);
                    View smart_kz_ru_button = view.findViewById(R.id.smart_kz_ru_button);
                    smart_kz_ru_button.setOnClickListener( view1 -> {
                        // Asks CityVM for a city, switches to it when one arrives, and logs and
                        // toasts on failure. The subscription is added to disposables, so
                        // onDestroyView clears it with the rest.
                        cityVM.call_RU_from_KZ_city()
                        .subscribe(new SingleObserver<City>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onSuccess(City city) {
                                cityVM.set_city(city, true);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                Log.e(LOG_TAG, "Ошибка получения города RU_FROM_KZ: " + throwable.getMessage());
                                Toast.makeText(getContext(), "Ошибка", Toast.LENGTH_LONG).show();
                            }
                        });
                    });
                } else {
                    // Rows for other categories must drop a header left behind by a recycled
                    // holder.
                    catholder.additional_layout.removeAllViews();
                }


                // The arrow shows the expanded state when the next row is a ProductEx and the
                // collapsed state otherwise, for example when the next row is another Category or
                // the row is last.
                if ( position+1 < items.size() && (items.get(position+1) instanceof ProductEx) ){
                    catholder.expand_mark_up();
                }else{
                    catholder.expand_mark_down();
                }
            }else if (holder instanceof ProductHolder){
                // The item is fetched once for both branches. The end margin below then shows for
                // the last row overall or for a product directly followed by a Category; for
                // example, in [Cat A, P1, P2, Cat B], P2 gets the margin and P1 does not.
                Object item = items.get(position);
                if ( item instanceof ProductEx){
                    ProductHolder productHolder = (ProductHolder)holder;
                    ProductEx productEx = ((ProductEx)item);
                    productHolder.setProduct( productEx );

                    // analytics
                    Product product = productEx.product;
                    // Every bind of a ProductEx queues one analytics entry, so scrolling a row out
                    // of view and back queues it again; the currency passed here is the country
                    // code.
                    if (arrayBufferProcessor != null) {
                        Country country = cityVM.current_country();
                        arrayBufferProcessor.add(
                                new AnalyticsVM.ProductItem(
                                        product.title,
                                        product.id,
                                        analytics_list_name,
                                        get_product_position(productEx),
                                        product.getPrice(country),
                                        country.currency_code,
                                        deliveryVM2.cart_quantity(product.id)
                                )
                        );
                    }
                } else if (item instanceof ProductGroup) {
                    ProductHolder productGroupHolder = (ProductHolder) holder;
                    productGroupHolder.setProduct((ProductGroup) item);
                }

                // последний товар до следующей категории
                if ( position+1 == items.size() ||  position+1 < items.size() && (items.get(position+1) instanceof Category)  ){
                    ((ProductHolder)holder).last_item_margin.setVisibility(View.VISIBLE);
                }else{
                    ((ProductHolder)holder).last_item_margin.setVisibility(View.GONE);
                }

                if (item instanceof ProductEx) {
                    ProductEx productEx = ((ProductEx) item);

                    // Products whose category_id is 11 while the country is RU lose their cart
                    // controls, status and message. This runs after setProduct, so it overrides
                    // whatever setProduct showed.
                    boolean is_KZ_category_in_RU_city = (cityVM.current_country() == Country.RU) && (productEx.product.category_id != null) && (productEx.product.category_id == 11);

                    ProductHolder productHolder = (ProductHolder) holder;
                    productHolder.controls_layout.setVisibility(is_KZ_category_in_RU_city ? View.GONE : View.VISIBLE);

                    if (is_KZ_category_in_RU_city) {
                        productHolder.product_card_status.setVisibility(View.GONE);
                        productHolder.product_card_message.setVisibility(View.GONE);
                    }
                } else if (item instanceof ProductGroup) {
                    ProductHolder productGroupHolder = (ProductHolder) holder;
                    // Restores the controls for groups, since a recycled holder may have had them
                    // hidden by the RU branch above.
                    productGroupHolder.controls_layout.setVisibility(View.VISIBLE);
                }

            }
            // Tags the row with the item object itself. onClick finds its current index with
            // indexOf, so clicks stay correct after rows above are inserted or removed.
            holder.itemView.setTag(R.string.catalog_list_adapter_position_tag, items.get(position));
            holder.itemView.setOnClickListener(this);

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every non-Category object, including ProductGroup, is reported as PRODUCT.
            Object o = items.get(position);
            if (o instanceof Category){
                return CATEGORY;
            }else{
                return PRODUCT;
            }
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag(R.string.catalog_list_adapter_position_tag);
            if (tag == null){
                return;
            }
            // indexOf gives -1 if the item is no longer in the list, for example a product removed
            // by collapsing; such clicks are ignored.
            int position = items.indexOf( tag );
            if (position < 0) return;

            if (tag instanceof Category) {
                View mark_expand_up = v.findViewById(R.id.mark_expand_up);
                View mark_expand_down = v.findViewById(R.id.mark_expand_down);
                ViewGroup additional_layout = v.findViewById(R.id.additional_layout);

                // Toggles a category open or closed in place. When products or groups directly
                // follow the category, they are removed up to the next category. Otherwise that
                // category's products are inserted right after it.
                if ( items.size() > position+1 && (items.get(position+1) instanceof ProductEx || items.get(position+1) instanceof ProductGroup)){ // сразу за категорией следуют товары
                    // Collapse: rows are removed at the same index until a non-product row is
                    // reached, so the range start stays at position+1. For example, [Cat A, P1,
                    // P2, Cat B] clicked at 0 removes P1 and P2 and reports removal of 2 rows from
                    // 1.
                    int count = 0;
                    int insertPosition = position + 1;
                    while (insertPosition < items.size() && (items.get(insertPosition) instanceof ProductEx || items.get(insertPosition) instanceof ProductGroup)){
                        items.remove(insertPosition);
                        count++;
                    }
                    notifyItemRangeRemoved(insertPosition, count);

                    if (mark_expand_up != null && mark_expand_down != null){
                        mark_expand_up.setVisibility(View.GONE);
                        mark_expand_down.setVisibility(View.VISIBLE);
                    }
                    if (additional_layout != null){
                        additional_layout.setVisibility(View.GONE);
                    }
                }else{
                    // Expand: the category's products come straight from CatalogVM and are
                    // inserted after the category without re-sorting or grouping.
                    List<ProductEx> productExList = catalogVM.getProductsExForCategory(((Category) tag).id);
                    items.addAll(position+1, productExList);
                    notifyItemRangeInserted(position+1, productExList.size());

                    // Arrows flip and the list scrolls only when something was inserted; an empty
                    // category leaves the arrows as they were.
                    if (mark_expand_up != null && mark_expand_down != null && productExList.size() > 0){
                        mark_expand_up.setVisibility(View.VISIBLE);
                        mark_expand_down.setVisibility(View.GONE);
                        // скролим к раскрытой категории
                        scroll_subject.onNext(150 * 1000);
                        // For the first row the offset is the negative height of its spacer,
                        // otherwise the category is scrolled to the top with no offset.
                        float dy = 0;
                        if (position == 0){
                            dy = -v.findViewById(R.id.first_catalog_view_space).getHeight();
                        }
                        ((LinearLayoutManager)layoutManager).scrollToPositionWithOffset(position, (int)dy);
                    }

                    // The additional header becomes visible only if bind put content into it.
                    if (additional_layout != null && additional_layout.getChildCount() > 0){
                        additional_layout.setVisibility(View.VISIBLE);
                    }
                }


            } else if (tag instanceof ProductEx || tag instanceof ProductGroup) {
                // Transitions and activity start need a live activity, so clicks after detaching
                // do nothing.
                Activity activity = getActivity();
                if (activity == null) return;

                // A group opens the product screen for its first product.
                ProductEx productEx = tag instanceof ProductEx ? ((ProductEx) tag) : ((ProductGroup) tag).products.get(0);
                ImageView img = v.findViewById(R.id.product_card_img);
                View gift = v.findViewById(R.id.product_card_gift);

                ActivityOptionsCompat options;
                // The gift view joins the shared-element transition only while it is visible; the
                // toolbar, image and label always take part.
                if (gift.getVisibility() == View.VISIBLE){
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            Pair.create(getActivity().findViewById(R.id.toolbar), "toolbar_transition"),
                            Pair.create(img, "picture_transition"),
                            Pair.create(v.findViewById(R.id.product_card_label), "label_transition"),
                            Pair.create(gift, "gift_transition")
                    );
                }else{
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            Pair.create(getActivity().findViewById(R.id.toolbar), "toolbar_transition"),
                            Pair.create(img, "picture_transition"),
                            Pair.create(v.findViewById(R.id.product_card_label), "label_transition")
                    );
                }

                // Passes the preview image's current on-screen size and URL so the product screen
                // can show the same picture during the transition.
                ProductActivity.start(getContext(), productEx, new ProductActivity.PreviewImage(img.getWidth(), img.getHeight(), productEx.product.getValidPreviewImageUrl(getContext())), options);

                // analytics
                Country country = cityVM.current_country();
                // Reported under the category section; unlike bind-time analytics, the currency
                // here is the resolved currency sign string rather than the code.
                String list_name = "main_catalog";
                analyticsVM.select_item(AnalyticsVM.Section.category,
                        new AnalyticsVM.ProductItem[]{
                                new AnalyticsVM.ProductItem(
                                        productEx.product.title,
                                        productEx.product.id,
                                        list_name,
                                        get_product_position(productEx),
                                        productEx.product.getPrice(country),
                                        activity.getString(country.currency_sign_res),
                                        deliveryVM2.cart_quantity(productEx.product.id)
                                )
                        }
                );
            }
        }

        /**
         * холдер для категории
         */
        class CategoryHolder extends RecyclerView.ViewHolder{
            View layout;
            View mark_expand_up;
            View mark_expand_down;
            TextView category_title;
            View first_catalog_view_space;
            ViewGroup additional_layout;

            /**
             * Looks up every child view once so binding does not repeat findViewById.
             */
            CategoryHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                category_title = itemView.findViewById(R.id.category_title);
                mark_expand_up = itemView.findViewById(R.id.mark_expand_up);
                mark_expand_down = itemView.findViewById(R.id.mark_expand_down);
                first_catalog_view_space = itemView.findViewById(R.id.first_catalog_view_space);
                additional_layout = itemView.findViewById(R.id.additional_layout);
            }

            void setCategory(Category category){
                category_title.setText(category.title_rus);
            }

            void showFirstCatalogViewSpace(boolean show){
                first_catalog_view_space.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            /**
             * Collapsed state also hides the additional header.
             */
            void expand_mark_down(){
                mark_expand_up.setVisibility(View.GONE);
                mark_expand_down.setVisibility(View.VISIBLE);
                additional_layout.setVisibility(View.GONE);
            }
            /**
             * Expanded state shows the additional header only when bind inflated something into
             * it.
             */
            void expand_mark_up(){
                mark_expand_up.setVisibility(View.VISIBLE);
                mark_expand_down.setVisibility(View.GONE);
                if (additional_layout.getChildCount() > 0){
                    additional_layout.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * холдер для товара
         */
        class ProductHolder extends RecyclerView.ViewHolder{
            View product_card_layout;
            ImageView product_card_img;
            TextView product_card_label;
            View product_card_gift;
            TextView product_card_name;
            TextView product_card_price;
            TextView product_card_pv;
            TextView product_card_amount;
            View product_card_decrement;
            View product_card_increment;
            View last_item_margin;
            TextView product_card_status;
            TextView product_card_message;
            View controls_layout;
            ViewGroup additional_layout_top;

            /**
             * Looks up every child view once; the same holder type is reused for single products
             * and for groups.
             */
            ProductHolder(View itemView) {
                super(itemView);

                product_card_layout = itemView.findViewById(R.id.product_card_layout);
                product_card_img = itemView.findViewById(R.id.product_card_img);
                product_card_label = itemView.findViewById(R.id.product_card_label);
                product_card_gift = itemView.findViewById(R.id.product_card_gift);
                product_card_name = itemView.findViewById(R.id.product_card_name);
                product_card_price = itemView.findViewById(R.id.product_card_price);
                product_card_pv = itemView.findViewById(R.id.product_card_pv);
                product_card_amount = itemView.findViewById(R.id.product_card_amount);
                product_card_decrement = itemView.findViewById(R.id.product_card_decrement);
                product_card_increment = itemView.findViewById(R.id.product_card_increment);
                last_item_margin = itemView.findViewById(R.id.last_item_margin);
                product_card_status = itemView.findViewById(R.id.product_card_status);
                product_card_message = itemView.findViewById(R.id.product_card_message);

                controls_layout = itemView.findViewById(R.id.controls_layout);
                additional_layout_top = itemView.findViewById(R.id.additional_layout_top);
            }


            /**
             * Binds a single product. Colors and background are reset to the light theme first,
             * because a recycled holder may carry the grey theme from an earlier image. Cart
             * controls start dimmed at 0.25 alpha with no listeners, and then NFSO and the
             * availability status decide what becomes active.
             */
            void setProduct(ProductEx productEx){
                Country country = cityVM.current_country();

                product_card_layout.setBackground(getResources().getDrawable(R.drawable.background_rounded_white_solid));
                product_card_name.setTextColor(getResources().getColor(R.color.black));
                product_card_pv.setTextColor(getResources().getColor(R.color.grey));
                product_card_message.setTextColor(getResources().getColor(R.color.grey));
                product_card_price.setTextColor(getResources().getColor(R.color.orange));

                String previewImageUrl = productEx.product.getValidPreviewImageUrl(getContext());
                if (previewImageUrl != null){
                    // When the image loads and the fragment is still attached,
                    // ImageUtils.isGreyThemeItem may switch the card to the grey background with
                    // lighter text colors; load errors leave the light theme in place.
                    Picasso.get().load(previewImageUrl)
                            .placeholder(R.drawable.ic_placeholder)
                            .fit()
                            .centerInside()
                            .into(product_card_img, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (getActivity() != null){
                                        if (ImageUtils.isGreyThemeItem( product_card_img)){
                                            product_card_layout.setBackground(getResources().getDrawable(R.drawable.background_rounded_grey9_solid));
                                            product_card_name.setTextColor(getResources().getColor(R.color.white));
                                            product_card_pv.setTextColor(getResources().getColor(R.color.grey8));
                                            product_card_message.setTextColor(getResources().getColor(R.color.grey8));
                                            product_card_price.setTextColor(getResources().getColor(R.color.orange_light));
                                        }
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                }
                            });
                }
                product_card_status.setText("");
                product_card_status.setVisibility(View.GONE);
                product_card_message.setVisibility(View.GONE);
                // Shows the cart quantity text from DeliveryVM2; the NFSO branch below may replace
                // it with "?".
                product_card_amount.setText( deliveryVM2.cart_quantityS(productEx.product.id));
                product_card_amount.setAlpha(0.25f);
                product_card_decrement.setAlpha(0.25f);
                product_card_decrement.setVisibility(View.VISIBLE);
                product_card_increment.setAlpha(0.25f);
                product_card_increment.setVisibility(View.VISIBLE);
                product_card_decrement.setOnClickListener(null);
                product_card_increment.setOnClickListener(null);

                ProductAvailable productAvailable = productEx.available;
                boolean NFSO = productEx.product.isNFSO(country);
                // NFSO products show "?" at full opacity, open the NFSO dialog on tap and hide
                // both buttons, keeping their space with INVISIBLE.
                if (NFSO) {
                    product_card_amount.setAlpha(1f);
                    product_card_amount.setText("?");
                    if (nfso_click_listener == null) {
                        nfso_click_listener = new View.OnClickListener() {
                            final Dialog dialog = new NFSODialog(getActivity());
                            @Override
                            public void onClick(View view) {
                                dialog.show();
                            }
                        };
                    }
                    product_card_amount.setOnClickListener(nfso_click_listener);
                    product_card_decrement.setVisibility(View.INVISIBLE);
                    product_card_increment.setVisibility(View.INVISIBLE);

                }
                // With no availability data the controls become fully opaque but get no listeners,
                // so taps on the buttons do nothing; the selected state is not updated in this
                // branch.
                if (productAvailable == null) {
                    product_card_amount.setAlpha(1);
                    product_card_decrement.setAlpha(1);
                    product_card_increment.setAlpha(1);
                } else {
                    switch (productAvailable.getStatus()){
                        // Out of stock shows a status text and leaves the controls dimmed and
                        // without listeners.
                        case OUT_OF_STOCK:
                            product_card_status.setVisibility(View.VISIBLE);
                            product_card_status.setText(R.string.to_cart_button_out);
                            break;

                        case ON_TRANSFER:
                            product_card_status.setVisibility(View.VISIBLE);
                            product_card_status.setText(R.string.to_cart_button_transfer);
                            // продуктов нет, но в пути, поэтому контролы + аналогично AVAILABLE:

                        case AVAILABLE:
                            // AVAILABLE, and ON_TRANSFER through the fallthrough, make the
                            // controls opaque and attach the cart handlers.
                            product_card_amount.setAlpha(1);
                            product_card_decrement.setAlpha(1);
                            product_card_increment.setAlpha(1);

                            product_card_decrement.setOnClickListener(view ->  {
                                // The quantity is read before decrementing, and oldQuantity - 1 is
                                // reported; for example, 3 in the cart reports 2.
                                int oldQuantity = deliveryVM2.cart_quantity(productEx.product.id);
                                deliveryVM2.cart_dec(productEx.product.id);
                                product_card_amount.setText( deliveryVM2.cart_quantityS(productEx.product.id) );

                                // analytics
                                analyticsVM.remove_from_cart(AnalyticsVM.Section.detail,
                                    new AnalyticsVM.ProductItem[]{
                                            new AnalyticsVM.ProductItem(
                                                    productEx.product.title,
                                                    productEx.product.id,
                                                    null,
                                                    0,
                                                    productEx.product.getPrice(country),
                                                    country.currency_code,
                                                    oldQuantity - 1
                                            )
                                    }
                                );
                            });
                            product_card_increment.setOnClickListener(view -> {
                                // The quantity is read before incrementing, and oldQuantity + 1 is
                                // reported; for example, 3 in the cart reports 4. Both handlers
                                // log under the detail section with no list name and position 0.
                                int oldQuantity = deliveryVM2.cart_quantity(productEx.product.id);
                                deliveryVM2.cart_inc(productEx.product.id);
                                product_card_amount.setText( deliveryVM2.cart_quantityS(productEx.product.id) );

                                // analytics
                                analyticsVM.add_to_cart(AnalyticsVM.Section.detail,
                                        new AnalyticsVM.ProductItem[]{
                                                new AnalyticsVM.ProductItem(
                                                        productEx.product.title,
                                                        productEx.product.id,
                                                        null,
                                                        0,
                                                        productEx.product.getPrice(country),
                                                        country.currency_code,
                                                        oldQuantity+1
                                                )
                                        }
                                );
                            });
                            break;
                    }

                    // A non-empty availability message is shown under the card; null or empty
                    // leaves it hidden.
                    if ( (productAvailable.message!= null) && !productAvailable.message.isEmpty()){
                        product_card_message.setVisibility(View.VISIBLE);
                        product_card_message.setText(productAvailable.message);
                    }
                    // The card is marked selected when the product is already in the cart.
                    product_card_layout.setSelected( deliveryVM2.cart_quantity(productEx.product.id) > 0);
                }
                product_card_label.setText(productEx.product.getLabelTitleRes(country));
                product_card_label.setBackgroundColor(getResources().getColor( productEx.product.getLabelColorRes(country) ));
                product_card_gift.setVisibility(productEx.product.getPresent(country) ? View.VISIBLE : View.GONE);
                product_card_name.setText(productEx.product.title);
                // Price and PV are formatted for the current country, with the currency sign taken
                // from resources.
                product_card_price.setText(StringUtils.formatDecimal(productEx.product.getPrice(country), getString(country.currency_sign_res)));
                product_card_pv.setText(StringUtils.formatDecimal(productEx.product.getPv(country), "PV"));

            }

            /**
             * Binds a group. The colors are always reset to the light theme with no image
             * callback, so a group card never switches to grey. The amount is the sum of the cart
             * quantities of its products, and both buttons are hidden because a group cannot be
             * changed in the cart from here.
             */
            void setProduct(ProductGroup productGroup) {
                Country country = cityVM.current_country();

                product_card_layout.setBackground(getResources().getDrawable(R.drawable.background_rounded_white_solid));
                product_card_name.setTextColor(getResources().getColor(R.color.black));
                product_card_pv.setTextColor(getResources().getColor(R.color.grey));
                product_card_message.setTextColor(getResources().getColor(R.color.grey));
                product_card_price.setTextColor(getResources().getColor(R.color.orange));

                String previewImageUrl = productGroup.image(getContext());
                if (previewImageUrl != null){
                    Picasso.get().load(previewImageUrl)
                            .placeholder(R.drawable.ic_placeholder)
                            .fit()
                            .centerInside()
                            .into(product_card_img);
                }
                product_card_status.setText("");
                product_card_status.setVisibility(View.GONE);
                product_card_message.setVisibility(View.GONE);
                // For example, products with quantities 1, 0 and 2 show 3, and the card is
                // selected.
                int amount = 0;
                for (ProductEx product : productGroup.products) {
                    amount += deliveryVM2.cart_quantity(product.product.id);
                }
                product_card_amount.setText("" + amount);
                product_card_layout.setSelected(amount > 0);
                product_card_amount.setAlpha(1);
                product_card_decrement.setAlpha(1);
                product_card_increment.setAlpha(1);
                product_card_decrement.setOnClickListener(null);
                product_card_decrement.setVisibility(View.INVISIBLE);
                product_card_increment.setOnClickListener(null);
                product_card_increment.setVisibility(View.INVISIBLE);

                product_card_label.setText(productGroup.getLabelTitleRes(country));
                product_card_label.setBackgroundColor(getResources().getColor(productGroup.getLabelColorRes(country)));
                product_card_gift.setVisibility(productGroup.present(country) ? View.VISIBLE : View.GONE);
                product_card_name.setText(productGroup.title());
                // Shows the group's lowest price and lowest PV.
                product_card_price.setText(StringUtils.formatDecimal(productGroup.getMinPrice(country), getString(country.currency_sign_res)));
                product_card_pv.setText(StringUtils.formatDecimal(productGroup.getMinPV(country), "PV"));
            }

            /**
             * Recomputes the amount from the item stored in the row tag: a single product's
             * quantity, or the sum over a group's products. The selected state follows amount > 0.
             */
            void updateAmount() {
                boolean selected = false;
                int amount = 0;
                Object tag = itemView.getTag(R.string.catalog_list_adapter_position_tag);
                if (tag instanceof ProductEx) {
                    ProductEx product =  (ProductEx) tag;
                    amount = deliveryVM2.cart_quantity(product.product.id);
                }
                else if (tag instanceof ProductGroup) {
                    ProductGroup productGroup = (ProductGroup) tag;
                    for (ProductEx product : productGroup.products) {
                        amount += deliveryVM2.cart_quantity(product.product.id);
                    }
                }
                product_card_amount.setText("" + amount);
                product_card_layout.setSelected(amount > 0 ? true : selected);
            }
        }
    }

    // ---------------------------
    // адаптер для отображения карточками
    //-----------------------------
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ItemHolder> implements  View.OnClickListener {

        /**
         * Holds a resource id used as the view tag key; fill and onClick use the same R.string id
         * directly.
         */
        final int POSITION_TAG = R.string.category_adapter_position_tag;
        /**
         * Holds Category objects, possibly Link objects, and plain Object fillers that pad the
         * grid.
         */
        final private ArrayList<Object> list_objects = new ArrayList<>();

        private CategoryAdapter() {
        }

        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_cards, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Dispatches by object type: Category and Link get their own fill, and any other
            // object is rendered as an empty filler cell.
            Object object = list_objects.get(position);
            if (object instanceof Category){
                holder.fill((Category)object);
            }else if (object instanceof Link){
                holder.fill((Link)object);
            }else{
                holder.fill();
            }

            // The top spacer is hidden in every grid cell.
            holder.first_catalog_view_space.setVisibility(View.GONE);

        }

        @Override
        public int getItemCount() {
            return list_objects.size();
        }

        void setCategories(List<Category> categories){
            // Rebuilds the cells from scratch; null categories are treated as an empty list.
            list_objects.clear();
            if (categories != null){
                list_objects.addAll(categories);
            }

            // дополняем пустыми ячейками до полной строки
            while (list_objects.size() % CARD_SPAN_COUNT != 0 ){
                // Pads with empty cells up to a multiple of CARD_SPAN_COUNT; for example, 7
                // categories get 2 fillers for 9 cells, and 0 categories get none.
                list_objects.add(new Object());
            }

            notifyDataSetChanged();
        }


        @Override
        public void onClick(View v) {
            // This listener is attached only in fill(Category), which also stores the Category as
            // the tag, so the tag read here is that category.
            Category category = (Category)v.getTag(R.string.category_adapter_position_tag);
            analyticsVM.main_catalogItem_click(category.title_rus, category.id);
            CategoryActivity.start(getContext(), category);
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            View first_catalog_view_space;
            TextView category_card_text_mark;
            TextView category_card_title;
            ImageView category_card_img;

            /**
             * Looks up the card's child views once per holder.
             */
            ItemHolder(View itemView) {
                super(itemView);

                first_catalog_view_space = itemView.findViewById(R.id.first_catalog_view_space);
                category_card_text_mark = itemView.findViewById(R.id.category_card_text_mark);
                category_card_title = itemView.findViewById(R.id.category_card_title);
                category_card_img = itemView.findViewById(R.id.category_card_img);
            }

            /**
             * Binds a category card. It shows the title and image, and shows the "new" label when
             * CatalogVM reports a new item in this category for the current country. The category
             * is tagged on the card and the adapter handles the click.
             */
            void fill(final Category category){
                category_card_title.setText(category.title_rus);
                category_card_title.setVisibility(View.VISIBLE);

                boolean hasCategoryNew = catalogVM.hasCategoryNew(category.id, cityVM.current_country());
                category_card_img.setVisibility(View.VISIBLE);
                Picasso.get().load(category.img_url_rus)
                        .placeholder(R.drawable.ic_placeholder)
                        .fit()
                        .centerInside()
                        .into(category_card_img);

                if(hasCategoryNew){
                    category_card_text_mark.setVisibility(View.VISIBLE);
                    category_card_text_mark.setText(R.string.label_title_new);
                    category_card_text_mark.setBackgroundColor(getResources().getColor(R.color.novelty_label));
                }else{
                    category_card_text_mark.setVisibility(View.GONE);
                }
                itemView.setTag(R.string.category_adapter_position_tag, category);
                itemView.setOnClickListener(CategoryAdapter.this);
            }

            /**
             * A Link card shows only its icon resource and uses the link's own click listener; the
             * tag is cleared so a stale category is not left on a recycled view.
             */
            void fill(final Link link){
                category_card_title.setText(null);
                category_card_title.setVisibility(View.GONE);

                category_card_img.setVisibility(View.VISIBLE);
                Picasso.get().load(link.icon)
                        .fit()
                        .centerInside()
                        .into(category_card_img);

                category_card_text_mark.setVisibility(View.GONE);

                itemView.setTag(R.string.category_adapter_position_tag, null);
                itemView.setOnClickListener(link.onClickListener);
            }

            /**
             * An empty filler cell keeps its size through INVISIBLE but shows nothing and ignores
             * clicks.
             */
            void fill(){
                category_card_title.setText(null);
                category_card_title.setVisibility(View.VISIBLE);

                category_card_img.setVisibility(View.INVISIBLE);
                category_card_text_mark.setVisibility(View.GONE);

                itemView.setTag(R.string.category_adapter_position_tag, null);
                itemView.setOnClickListener(null);
            }
        }

        /**
         * Pairs an image resource id with a click handler, rendered by fill(Link) as an icon-only
         * card.
         */
        private class Link{
            final int icon;
            final View.OnClickListener onClickListener;

            Link(int icon, View.OnClickListener onClickListener) {
                this.icon = icon;
                this.onClickListener = onClickListener;
            }
        }

    }

}
