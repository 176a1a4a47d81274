/*
 * Runs the catalog screen: a search field with a results list, and three tabs (sale, new items,
 * general catalog) that each swap a child fragment into one container. A search matches the
 * lower-cased term against category, subcategory and product titles held in the catalog view
 * model's LiveData, and passes products through ProductGroup. The nested adapter then shows the
 * result, highlighting the term, and decides whether the results list or the tab menu is visible.
 * Tabs are rebuilt whenever the product list changes. Each tab fragment's scroll stream slides the
 * app bar by shifting its top padding. onViewCreated fills every view and view-model field, so it
 * must run before the other methods.
 */
package com.galrotia.nlstore.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.app.AppSettingsVM;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.module.products.ProductGroup;
import com.galrotia.nlstore.module.products.Subcategory;
import com.galrotia.nlstore.ui.activity.CategoryActivity;
import com.galrotia.nlstore.ui.activity.CityChoiceActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.galrotia.nlstore.ui.view.SearchFieldView;
import com.galrotia.nlstore.utils.ViewUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener of the three tab views. onClick is also called directly to reselect
 * a tab after data or settings change.
 */
public class CatalogFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = "CATALOG_FRAG";
    /**
     * Created with the fragment rather than the view, so it outlives view recreation. Its add and
     * count methods touch view fields, so it must only be fed after onViewCreated.
     */
    private SearchListAdapter adapter = new SearchListAdapter();

    private MainActivity activity;
    private NLApp app;
    private ViewGroup top_nav_menu;
    /**
     * Colour used by the adapter to mark the matched part of a result title.
     */
    private int mark_color;

    private View app_bar_layout;
    private View top_nav_item_actions;
    private View top_nav_item_novelties;
    private View top_nav_item_catalog;
    private CatalogVM catalogVM;
    private CityVM cityVM;
    /**
     * Subscription to the scroll stream of the tab fragment currently shown. Only one is kept, and
     * it is replaced on every tab switch.
     */
    private Disposable scroll_observer;

    private RecyclerView search_list_view;
    private SearchFieldView<List<Object>> search_field;
    private View search_list_hint;
    private Disposable search_term_disposable;
    /**
     * Receives each search term. It is a field, so it survives view recreation while its
     * subscription does not.
     */
    private final PublishSubject<String> search_term_subject = PublishSubject.create();
    private AppSettingsVM appSettingsVM;
    /**
     * Tab view IDs used as switch labels in onClick. TAB_F_LAYOUT is the container that receives
     * each tab's child fragment.
     */
    private final int TAB_ACTIONS = R.id.top_nav_item_actions;
    private final int TAB_NEWS = R.id.top_nav_item_news;
    private final int TAB_GENERAL = R.id.top_nav_item_general;
    private final int TAB_F_LAYOUT = R.id.catalog_tab_layout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_catalog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host is MainActivity; any other host throws ClassCastException here.
        activity = (MainActivity) getActivity();

        app = (NLApp) activity.getApplication();
        app.getAnalyticsVM().screen_view(getActivity(), R.string.ga_catalog_screen);

        catalogVM = app.getCatalogVM();
        cityVM = app.getCityVM();
        appSettingsVM = app.getAppSettingsVM();
        mark_color = getResources().getColor(R.color.orange_dark);

        search_list_view = view.findViewById(R.id.search_list_view);
        search_list_view.setLayoutManager(new LinearLayoutManager(getContext()));
        search_list_view.setAdapter(adapter);
        search_list_hint = view.findViewById(R.id.search_list_hint);

        search_field = view.findViewById(R.id.search_field);
        // Prevents a second live subscription on the shared subject if an earlier one was not
        // disposed.
        if (search_term_disposable != null) {
            search_term_disposable.dispose();
        }
        // debounce passes a term on only after two seconds with no newer term. Typing "ca" then
        // "cat" within that window reports only "cat" to analytics.
        search_term_disposable = search_term_subject.debounce(2, TimeUnit.SECONDS)
                .subscribe(s -> {
                    app.getAnalyticsVM().search(s);
                });
        // on_start stores the term for highlighting and reports it, request builds the matches,
        // on_result refills the adapter, and on_error shows the message in a toast.
        search_field.init(this, new SearchFieldView.SearchListener<List<Object>>() {
            @Override
            public void on_start(String term_lower_case) {
                adapter.setTerm(term_lower_case);
                search_term_subject.onNext(term_lower_case);
            }

            @Override
            public List<Object> request(String term_lower_case) {
                List<Object> list = new ArrayList<>();

                List<Category> categories_list = catalogVM.categoriesLD.getValue();
                if (categories_list != null) {
                    for (Category c : categories_list) {
                        if ((c.title_rus != null && c.title_rus.toLowerCase().contains(term_lower_case))
                                || (c.title_eng != null && c.title_eng.toLowerCase().contains(term_lower_case))) {
                            list.add(c);
                        }
                    }
                }

                List<Subcategory> subcategories_list = catalogVM.subcategoriesLD.getValue();
                if (subcategories_list != null) {
                    for (Subcategory s : subcategories_list) {
                        if (s.title != null && s.title.toLowerCase().contains(term_lower_case)) {
                            list.add(s);
                        }
                    }
                }

                List<ProductEx> products_list = catalogVM.productsExLD.getValue();
                if (products_list != null) {
                    for (ProductEx p : products_list) {
                        // For example, "Green Tea" lower-cases to "green tea" and so matches the
                        // term "tea".
                        if (p.product.title != null && p.product.title.toLowerCase().contains(term_lower_case)) {
                            list.add(p);
                        }
                    }
                }

                // The same list object is returned after this call, so any grouping has to be done
                // in place by apply_groups.
                ProductGroup.apply_groups(list);

                return list;
            }

            @Override
            public void on_result(List<Object> result) {
                adapter.clear();
                if (result != null) {
                    for (Object o : result) {
                        if (o instanceof Category) {
                            adapter.addCategory((Category) o);
                        } else if (o instanceof Subcategory) {
                            adapter.addSubcategory((Subcategory) o);
                        } else if (o instanceof ProductEx) {
                            adapter.addProduct((ProductEx) o);
                        } else if (o instanceof ProductGroup) {
                            adapter.addProductGroup((ProductGroup) o);
                        }
                    }
                }
            }

            @Override
            public void on_error(Throwable t) {
                Toast.makeText(getContext(), t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        app_bar_layout = view.findViewById(R.id.app_bar_layout);

        top_nav_menu = view.findViewById(R.id.top_nav_menu);
        top_nav_item_actions = view.findViewById(R.id.top_nav_item_actions);
        top_nav_item_novelties = view.findViewById(R.id.top_nav_item_news);
        top_nav_item_catalog = view.findViewById(R.id.top_nav_item_general);

        // Built once per view and kept until dismissed. The country observer decides when it
        // shows, and its action opens city selection.
        final Snackbar snackbar = Snackbar.make(getView(), "Чтобы вернуться к обычной доставке выберите населенный пункт в боковом меню", Snackbar.LENGTH_INDEFINITE);
        TextView snackbar_text = snackbar.getView().findViewById(R.id.snackbar_text);
        // The text view is looked up by ID and may be absent, hence the guard. It is styled to fit
        // the long message on up to five lines.
        if (snackbar_text != null) {
            snackbar_text.setTextSize(14);
            snackbar_text.setMaxLines(5);
        }
        snackbar.setAction("Выбрать", view1 -> {
            startActivity(new Intent(getContext(), CityChoiceActivity.class));
        });

        // The snackbar shows only for Country.RU_FROM_KZ; every other country hides it.
        cityVM.country_ld.observe(getViewLifecycleOwner(), (country) -> {
            Log.d(LOG_TAG, "country = " + country.country_code);
            if (country == Country.RU_FROM_KZ) {
                snackbar.show();
            } else {
                snackbar.dismiss();
            }
        });
        // Each new products value rebuilds the tab categories, which re-clicks the selected tab
        // and recreates its child fragment.
        catalogVM.productsExLD.observe(getViewLifecycleOwner(), products_ex -> recalculateTabs());

        top_nav_item_actions.setOnClickListener(this);
        top_nav_item_novelties.setOnClickListener(this);
        top_nav_item_catalog.setOnClickListener(this);

        // Chooses the tab to open from settings, with null treated as CATALOG. onClick sends a
        // hidden tab view to the general tab.
        appSettingsVM.catalogScreenLinkMutableLD.observe(getViewLifecycleOwner(), catalogScreenLink -> {
            if (catalogScreenLink == null) {
                catalogScreenLink = AppSettingsVM.CatalogScreenLink.CATALOG;
            }
            Log.d(LOG_TAG, "catalogScreenLink = " + catalogScreenLink.name());
            switch (catalogScreenLink) {
                case NEW:
                    onClick(top_nav_item_novelties);
                    break;
                case SHARES:
                    onClick(top_nav_item_actions);
                    break;
                default:
                    onClick(top_nav_item_catalog);
                    break;
            }
        });
    }

    /**
     * Builds the sale and new-item categories for the current country and stores them as tab tags,
     * which onClick reads. If the view model returns null, it falls back to Category.create(null).
     * It then re-clicks the selected tab so that tab's fragment receives the new category.
     */
    private void recalculateTabs() {
        Country country = cityVM.current_country();

        Category category = catalogVM.createCategoryForSale(country);
        if (category == null) {
            category = Category.create(null);
        }
        if (category != null) {
            top_nav_item_actions.setVisibility(View.VISIBLE);
            top_nav_item_actions.setTag(category);
        } else {
            top_nav_item_actions.setVisibility(View.GONE);
            top_nav_item_actions.setTag(null);
        }

        category = catalogVM.createCategoryForNew(country);
        if (category == null) {
            category = Category.create(null);
        }
        if (category != null) {
            top_nav_item_novelties.setVisibility(View.VISIBLE);
            top_nav_item_novelties.setTag(category);
        } else {
            top_nav_item_novelties.setVisibility(View.GONE);
            top_nav_item_novelties.setTag(null);
        }

        View selected_view = ViewUtils.getSelectedView(top_nav_menu);
        // The cast to TextView for logging assumes the selected tab item is a TextView.
        Log.d(LOG_TAG, "selected_view = " + (selected_view != null ? ((TextView) selected_view).getText() : null));

        if (selected_view != null) {
            onClick(selected_view);
        }
    }

    /**
     * Reflects the adapter's last count, because getItemCount shows this list only when there are
     * results.
     */
    public boolean isSearchListVisible() {
        return search_list_view.getVisibility() == View.VISIBLE;
    }

    public void clearSearch() {
        search_field.cancel();
    }

    @Deprecated
    public int get_app_bar_visible_height() {
        return app_bar_layout.getHeight() + app_bar_layout.getPaddingTop();
    }

    @Deprecated
    public int get_app_bar_padding() {
        // Zero when the app bar is fully shown, and negative by the hidden amount when it has slid
        // up.
        return app_bar_layout.getPaddingTop();
    }

    @Override
    public void onClick(View v) {
        // A tab that is not visible is treated as the general tab, so a link to a hidden tab still
        // opens a fragment.
        int v_id = (v.getVisibility() == View.VISIBLE) ? v.getId() : TAB_GENERAL;
        switch (v_id) {
            case TAB_ACTIONS: {
                ViewUtils.selectView(top_nav_menu, TAB_ACTIONS);
                Object obj = v.getTag();
                // With no Category tag yet (before recalculateTabs has run), the item is only
                // marked. No fragment is replaced, and the old scroll subscription stays.
                if (obj instanceof Category) {
                    Bundle arguments = new Bundle();
                    // These argument keys and flags are read by CategoryFragment; the sale tab
                    // sets both the starter-offers flag and the promo flag.
                    arguments.putSerializable("CategoryArgument", (Category) obj);
                    arguments.putBoolean("StarteroffersArgument", true);
                    arguments.putBoolean("PromoArgument", true);
                    arguments.putString("AnalyticsListName", "Акции");
                    CategoryFragment fragment = new CategoryFragment();
                    fragment.setArguments(arguments);
                    getChildFragmentManager().beginTransaction()
                            .replace(TAB_F_LAYOUT, fragment)
                            .commitAllowingStateLoss();
                    app.getAnalyticsVM().main_catalogTab_click("Акции");

                    // Disposing the previous tab's subscription means only the visible fragment
                    // moves the app bar.
                    if (scroll_observer != null) {
                        scroll_observer.dispose();
                    }
                    // Slide the app bar out of view by shifting its top padding along with the scroll
                    scroll_observer = fragment.getScrollObservable().subscribe((scroll_diff) -> {
                        // Zero scroll deltas are skipped, so the padding is not reset needlessly.
                        if (scroll_diff >= 1 || scroll_diff <= -1) {
                            int height = app_bar_layout.getHeight();
                            int padding = app_bar_layout.getPaddingTop();

                            // Padding is clamped to the range -height to 0. With height 120 and
                            // padding 0, a diff of 50 gives -50. A further 100 gives -150, which
                            // is clamped to -120. A diff of -30 then gives -90.
                            padding = padding - scroll_diff;
                            if (padding > 0) padding = 0;

                            if (padding < -height) padding = -height;

                            app_bar_layout.setPadding(0, padding, 0, 0);
                        }
                    });
                }
                break;
            }
            case TAB_GENERAL: {
                ViewUtils.selectView(top_nav_menu, TAB_GENERAL);
                CatalogGeneralFragment fragment = new CatalogGeneralFragment();
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(TAB_F_LAYOUT, fragment)
                        .commitAllowingStateLoss();
                app.getAnalyticsVM().main_catalogTab_click("Каталог");

                if (scroll_observer != null) {
                    scroll_observer.dispose();
                }
                // The general tab needs no tag, so its fragment and scroll subscription are always
                // replaced.
                scroll_observer = fragment.getScrollObservable().subscribe((scroll_diff) -> {
                    if (scroll_diff >= 1 || scroll_diff <= -1) {
                        int height = app_bar_layout.getHeight();
                        int padding = app_bar_layout.getPaddingTop();

                        padding = padding - scroll_diff;
                        if (padding > 0) padding = 0;

                        if (padding < -height) padding = -height;

                        app_bar_layout.setPadding(0, padding, 0, 0);
                    }
                });
                break;
            }
            case TAB_NEWS: {
                ViewUtils.selectView(top_nav_menu, TAB_NEWS);
                Object obj = v.getTag();
                if (obj instanceof Category) {
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("CategoryArgument", (Category) obj);
                    // Mirrors the sale tab, but passes the info flag in place of the offer flags.
                    arguments.putBoolean("WWInfoArgument", true);
                    arguments.putString("AnalyticsListName", "Новинки");
                    CategoryFragment fragment = new CategoryFragment();
                    fragment.setArguments(arguments);
                    getChildFragmentManager().beginTransaction()
                            .replace(TAB_F_LAYOUT, fragment)
                            .commitAllowingStateLoss();
                    app.getAnalyticsVM().main_catalogTab_click("Новинки");

                    if (scroll_observer != null) {
                        scroll_observer.dispose();
                    }
                    scroll_observer = fragment.getScrollObservable().subscribe((scroll_diff) -> {
                        if (scroll_diff >= 1 || scroll_diff <= -1) {
                            int height = app_bar_layout.getHeight();
                            int padding = app_bar_layout.getPaddingTop();

                            padding = padding - scroll_diff;
                            if (padding > 0) padding = 0;

                            if (padding < -height) padding = -height;

                            app_bar_layout.setPadding(0, padding, 0, 0);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the field lets the next onClick skip disposing an already disposed subscription.
        if (scroll_observer != null) {
            scroll_observer.dispose();
            scroll_observer = null;
        }

        // The search subscription is disposed here but not nulled; onViewCreated disposes it again
        // before resubscribing.
        if (search_term_disposable != null) {
            search_term_disposable.dispose();
        }
    }

    /**
     * Holds three lists shown in a fixed order: categories, then subcategories, then products. The
     * products list mixes ProductEx and ProductGroup. An adapter position maps to a list index by
     * subtracting the sizes of the lists before it.
     */
    private class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.ItemHolder> implements View.OnClickListener {

        private String term;
        private final ArrayList<Category> categories = new ArrayList<>();
        private final ArrayList<Subcategory> subcategories = new ArrayList<>();
        private final ArrayList<Object> products = new ArrayList<>();

        /**
         * Notifies removal of the whole range only when something was shown. The hint is hidden
         * unconditionally.
         */
        public void clear() {
            int count = getItemCount();
            if (count > 0) {
                categories.clear();
                subcategories.clear();
                products.clear();
                notifyItemRangeRemoved(0, count);
            }
            search_list_hint.setVisibility(View.GONE);
        }

        void addCategory(Category category) {
            categories.add(category);
            // Categories occupy the front of the list, so the new category's index is also its
            // adapter position. After any add the count is at least one, so the hint line below
            // hides the hint.
            notifyItemInserted(categories.size() - 1);
            search_list_hint.setVisibility((getItemCount() == 0) ? View.VISIBLE : View.GONE);
        }

        void addSubcategory(Subcategory subcategory) {
            subcategories.add(subcategory);
            // A subcategory's position is its index offset by the category count.
            notifyItemInserted(categories.size() + subcategories.size() - 1);
            search_list_hint.setVisibility((getItemCount() == 0) ? View.VISIBLE : View.GONE);
        }

        void addProduct(ProductEx product) {
            products.add(product);
            // A product's position is its index offset by the category and subcategory counts.
            notifyItemInserted(categories.size() + subcategories.size() + products.size() - 1);
            search_list_hint.setVisibility((getItemCount() == 0) ? View.VISIBLE : View.GONE);
        }

        void addProductGroup(ProductGroup product_group) {
            products.add(product_group);
            // Groups share the products list with single products, so they are placed in the same
            // section in arrival order.
            notifyItemInserted(categories.size() + subcategories.size() + products.size() - 1);
            search_list_hint.setVisibility((getItemCount() == 0) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Reads the item bound by ItemHolder.setItem from the row's tag.
            Object tag = v.getTag();
            if (tag instanceof ProductEx) {
                ProductActivity.start(getContext(), (ProductEx) tag, null);
            } else if (tag instanceof ProductGroup) {
                ProductGroup group = (ProductGroup) tag;
                // Opens the group's first product, which requires the group to be non-empty.
                ProductEx selected_product = group.products.get(0);
                ProductActivity.start(getContext(), selected_product, null);
            } else if (tag instanceof Category) {
                CategoryActivity.start(getContext(), (Category) tag);
            } else if (tag instanceof Subcategory) {
                // Resolves the parent category by ID. If it is not found, the click does nothing.
                Category category = catalogVM.getCategoryById(((Subcategory) tag).category_id);
                if (category != null) {
                    CategoryActivity.start(getContext(), category);
                }
            }
        }

        /**
         * Uses one layout for every kind of row. The group_title header is shown only on the first
         * row of a section.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView group_title;
            TextView item_title;

            ItemHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                group_title = itemView.findViewById(R.id.group_title);
                item_title = itemView.findViewById(R.id.item_title);

                this.itemView.setOnClickListener(SearchListAdapter.this);
            }

            /**
             * Sets plain text first, so a recycled row loses any earlier highlight. Terms of one
             * character are not highlighted. Only the first match is coloured: for "Green Tea" and
             * the term "tea", index 6 gives a span from 6 to 9 covering "Tea".
             */
            private void setItemTitle(String title) {
                item_title.setText(title);
                if (title != null && term != null && term.length() > 1) {
                    int index = title.toLowerCase().indexOf(term);
                    if (index >= 0) {
                        Spannable spannable = new SpannableString(title);
                        ForegroundColorSpan color = new ForegroundColorSpan(mark_color);
                        spannable.setSpan(color, index, index + term.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        item_title.setText(spannable);
                    }
                }
            }

            void setItem(Category category, boolean show_group) {
                // Categories and subcategories share the same header label.
                group_title.setText("Категории");
                group_title.setVisibility(show_group ? View.VISIBLE : View.GONE);

                setItemTitle(category.title_rus);

                itemView.setTag(category);
            }

            void setItem(Subcategory subcategory, boolean show_group) {
                // With show_group true only at position 0, this header appears only when no
                // category matched.
                group_title.setText("Категории");
                group_title.setVisibility(show_group ? View.VISIBLE : View.GONE);

                setItemTitle(subcategory.title);

                itemView.setTag(subcategory);
            }

            void setItem(ProductEx product, boolean show_group) {
                // Single products and product groups share this header label.
                group_title.setText("Товары");
                group_title.setVisibility(show_group ? View.VISIBLE : View.GONE);

                setItemTitle(product.product.title);

                itemView.setTag(product);
            }

            void setItem(ProductGroup product_group, boolean show_group) {
                group_title.setText("Товары");
                group_title.setVisibility(show_group ? View.VISIBLE : View.GONE);

                // The group supplies its own title through title().
                setItemTitle(product_group.title());

                itemView.setTag(product_group);
            }
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog_search_list, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // With 2 categories, 3 subcategories and 4 products, position 2 is the first
            // subcategory and gets no header because it is not position 0. Position 5 is the first
            // product and shows the products header.
            if (position < categories.size()) {
                holder.setItem(categories.get(position), position == 0);
            } else if (position < (categories.size() + subcategories.size())) {
                holder.setItem(subcategories.get(position - categories.size()), position == 0);
            } else if (position < (categories.size() + subcategories.size() + products.size())) {
                Object obj = products.get(position - categories.size() - subcategories.size());
                if (obj instanceof ProductEx) {
                    holder.setItem((ProductEx) obj, position == (categories.size() + subcategories.size()));
                } else if (obj instanceof ProductGroup) {
                    holder.setItem((ProductGroup) obj, position == (categories.size() + subcategories.size()));
                }
            }
        }

        @Override
        public int getItemCount() {
            // Also switches the screen. A non-empty list hides the tab menu, resets the app bar
            // padding to 0 so the bar is fully shown, and shows the results. An empty list hides
            // the results and restores the menu. These views are set again on every call.
            int count = categories.size() + subcategories.size() + products.size();
            if (count > 0) {
                top_nav_menu.setVisibility(View.GONE);
                app_bar_layout.setPadding(0, 0, 0, 0);
                search_list_view.setVisibility(View.VISIBLE);
            } else {
                search_list_view.setVisibility(View.GONE);
                top_nav_menu.setVisibility(View.VISIBLE);
            }
            return count;
        }

        /**
         * Stores the term only. Rows already bound keep their old highlight until they are bound
         * again.
         */
        void setTerm(String term) {
            this.term = term;
        }

    }
}
