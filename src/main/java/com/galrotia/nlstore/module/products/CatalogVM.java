/*
 * Keeps the catalog that the app shows. A MediatorLiveData merges the country, the categories,
 * subcategories and products read through productFullDAO, and the availability list. Each change
 * rebuilds three public LiveData lists that hold only what is priced, sold and available in the
 * current country. fetch() decides whether the stored catalog is still current by comparing the
 * saved database version and the X-Timestamp of a HEAD request with values kept in NLPrefs. If it
 * is not, catalog_executor downloads the catalog, writes it through productFullDAO on an IO thread
 * and saves the new version and timestamp. Progress is reported through current_event, and the
 * lookup helpers read only the last values already posted to the three lists.
 */
package com.galrotia.nlstore.module.products;

import android.util.Log;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.products.availability.AvailabilityVM;
import com.galrotia.nlstore.module.products.availability.ProductAvailable;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CatalogVM extends ViewModel {

    /**
     *  Сейчас будем реализовывать через БД. Краткое описание работы:
     *
     *  l) Проверяем версию локальной БД: ее id должен совпадать с версией id который
     *     был при последней записи чтобы точно знать, что база актуаль.
     *  2) При следующем запуске сравниваем header::x_Timestamp с локальной X_Timestamp
     *     если они одинаковы(т. е. нового ничего не появилось), то берем табос локальное
     *  3) Если время отличается, то берем новый табос, перезаписываем БД и говорим, что новый один
     *
     */

    private static final String H_X_TIMESTAMP = "X-Timestamp";
    private static final String LOG_TAG = "CATALOG_VM";

    /**
     * Categories with at least one qualifying product, sorted by Category.sort; for RU_FROM_KZ
     * only category 11 can appear.
     */
    public final MutableLiveData<List<Category>> categoriesLD = new MutableLiveData<>();
    /**
     * Subcategories with at least one qualifying product, in the order the DAO delivered them (not
     * sorted).
     */
    public final MutableLiveData<List<Subcategory>> subcategoriesLD = new MutableLiveData<>();
    /**
     * Qualifying products wrapped with availability and category/subcategory positions, in DAO
     * order; CatalogNormalizer.COMPARATOR can order them.
     */
    public final MutableLiveData<List<ProductEx>> productsExLD = new MutableLiveData<>();

    private final NLApp app; // app context
    private final NLApi api; // NLApi
    private final ProductFullDAO productFullDAO;
    private final CityVM cityVM; // country_vm
    private final AvailabilityVM availabilityVM; // availabilities by city

    /**
     * Version of the opened local database, read once here; fetch() compares it with the version
     * saved after the last successful catalog write, and catalog_executor saves it again after
     * each write.
     */
    private final int database_version;
    /**
     * Holds the HEAD check from fetch() and the database write in catalog_executor so onCleared
     * can cancel both.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public CatalogVM(NLApp app) {
        this.app = app;
        this.api = app.getNlApi();
        this.productFullDAO = app.getNlDb().productDAO();
        this.database_version = app.getNlDb().getOpenHelper()
                .getReadableDatabase().getVersion();
        this.cityVM = app.getCityVM();
        this.availabilityVM = app.getAvailabilityVM();

        // комбинированный источник данных
        MediatorLiveData<Object> comb_source = new MediatorLiveData<>();
        // заливаем всякие источники
        comb_source.addSource(cityVM.country_ld,
                a -> comb_source.setValue(a)); // Country
        // Each source forwards its value unchanged into one MediatorLiveData; the observer below
        // tells them apart only by runtime type (Country, Category[], Subcategory[], Product[],
        // ProductAvailable[]), so each source has to deliver a distinct type.
        comb_source.addSource(productFullDAO.getCategories(),
                a -> comb_source.setValue(a)); // Category[]
        comb_source.addSource(productFullDAO.getSubcategories(),
                a -> comb_source.setValue(a)); // Subcategory[]
        comb_source.addSource(productFullDAO.getProducts(),
                a -> comb_source.setValue(a)); // Product[]
        comb_source.addSource(availabilityVM.availabilityLD,
                a -> comb_source.setValue(a)); // ProductAvailable[]

        // наблюдаем единый источник
        comb_source.observe(app, new Observer<Object>() {

            // все цены и данные привязаны к СТРАНЕ
            private Country country = Country.DEFAULT_COUNTRY;
            // категории и подкатегории
            private Category[] categories;
            // These fields keep the latest value from each source between calls, so every
            // onChanged works from a full snapshot even though only one source changed.
            private Subcategory[] subcategories;
            // взял продукты
            private Product[] products;
            // наличие продуктов по складам
            private ProductAvailable[] availables;

            // Stores the incoming value in its field, then rebuilds all three output lists from
            // scratch; a new country, for example, re-filters every category, subcategory and
            // product. The results go out with postValue, so getValue() may still return the
            // previous list right after this returns.
            @Override
            public void onChanged(Object object) {

                if (object instanceof Country) {
                    country = (Country) object;
                } else if (object instanceof Category[]) {
                    categories = (Category[]) object;
                } else if (object instanceof Subcategory[]) {
                    subcategories = (Subcategory[]) object;
                } else if (object instanceof Product[]) {
                    products = (Product[]) object;
                } else if (object instanceof ProductAvailable[]) {
                    availables = (ProductAvailable[]) object;
                }

                // Nothing is published until categories, subcategories and products have each
                // arrived at least once; country starts at DEFAULT_COUNTRY, and availables may
                // stay null, which check_available treats as everything available.
                if (categories == null // на случае налл
                        || subcategories == null
                        || products == null) {
                    return;
                }

                // взяли категории с местными продуктами локально по стране
                categoriesLD.postValue(new ArrayList<Category>() {{
                    // A category is kept when any product in it has a price for the country, is
                    // sold there and passes check_available; the break after add puts each
                    // category in the list at most once. The scan costs categories times products
                    // on every change.
                    for (Category category : categories) {
                        // для RU_FROM_KZ показываем только категорию 11
                        if (country == Country.RU_FROM_KZ &&
                                category.id != 11) continue;

                        for (Product product : products) {

                            // цикл удачный, если попали на цикл с данной категорией
                            if (product.category_id == null ||
                                    product.category_id != category.id)
                                continue;

                            if (product.getPrice(country) == null || !product.isIn(country))
                                continue;

                            if (!check_available(product.id))
                                continue;

                            // successful
                            add(category);
                            break;
                        }
                    }
                    // Orders by Category.compareTo, that is by sort; Collections.sort is stable,
                    // so categories with equal sort keep their source order.
                    Collections.sort(this);
                }});

                // тоже значит с подкатегориями
                subcategoriesLD.postValue(new ArrayList<Subcategory>() {{
                    // Same test as for categories, matched on subcategory_id; the country-specific
                    // category restriction above is not applied in this pass.
                    for (Subcategory subcategory : subcategories) {
                        // здесь как и для категорий
                        for (Product product : products) {
                            if (product.subcategory_id == null ||
                                    product.subcategory_id != subcategory.id)
                                continue;

                            // определяем, что в подкатегории товар есть
                            if (product.getPrice(country) == null || !product.isIn(country))
                                continue;

                            if (!check_available(product.id))
                                continue;

                            // successful
                            add(subcategory);
                            break;
                        }
                    }
                }});

                // а продукты особые, они улучшены
                productsExLD.postValue(new ArrayList<ProductEx>() {{
                    // Applies the same price, country and availability test per product. Each
                    // survivor is wrapped with its availability from availabilityVM and with the
                    // positions of its category and subcategory, which CatalogNormalizer uses as
                    // sort keys.
                    for (Product product : products) {
                        // разбираем продукты
                        if (product.getPrice(country) == null
                                || !product.isIn(country)) continue;

                        // еще раз проверчем на доступность
                        if (!check_available(product.id))
                            continue;
                        // и добавляем новые данные
                        add(new ProductEx(product, availabilityVM.getAvailability(product.id),
                                category_list_order(product),
                                subcategory_list_order(product)));
                    }
                }});
            }

            // Returns true when availables is null or empty, so every priced product shows until
            // availability data arrives. Otherwise it returns true only if pid occurs among the
            // availables, found by a linear scan. Example: availables with ids 3 and 7 give true
            // for pid 7 and false for pid 5.
            private boolean check_available(int pid) {

                boolean check;
                if (availables != null && availables.length > 0) {
                    check = false;
                    for (ProductAvailable product_available : availables) {
                        if (pid == product_available.id) {
                            check = true;
                            break;
                        }
                    }
                } else check = true;

                return check;
            }

            // Looks the category up in the full categories array, not the filtered list; returns
            // null when the product has no category or its id is not found, which
            // CatalogNormalizer turns into 1000.
            private Integer category_list_order(Product product) {

                if (product.category_id == null) return null;

                for (Category category : categories) {
                    if (product.category_id == category.id) return category.sort;
                }

                return null;
            }

            // Same lookup for the subcategory's list_order; a null result becomes -1 in
            // CatalogNormalizer.
            private Integer subcategory_list_order(Product product) {

                if (product.subcategory_id == null) return null;

                for (Subcategory subcategory : subcategories) {
                    if (product.subcategory_id == subcategory.id) return subcategory.list_order;
                }

                return null;
            }
        });
    }

    /**
     * Chooses between the stored catalog and a download; all outcomes are reported asynchronously
     * through current_event and the download executor, not by a return value.
     */
    public void fetch() {

        int last_database_version = NLPrefs
                .readLastDatabaseVersion(app);

        // When the saved version differs from the open database, the timestamp check is skipped
        // and the full catalog is downloaded, since the stored rows cannot be trusted to match
        // this database.
        if (last_database_version != database_version) { // версия БД изменилась
            Log.e(LOG_TAG, "different database versions: " +
                    "last = " + last_database_version + "; " +
                    "current = " + database_version);
            catalog_executor.start(api.getProductsJson(), false);
            return;
        }

        long last_update = NLPrefs.readLastProductUpdate(app);
        Log.d(LOG_TAG, "read last_update = " + last_update + "; last_version = " + last_database_version);

        // The HEAD request runs synchronously inside map on an IO thread, and the boolean says
        // whether the stored catalog is current. Any exception thrown here, including a
        // NumberFormatException from an unparsable header, reaches onError.
        Single.just(true).subscribeOn(Schedulers.io()) // execute
                .map(start -> {

            current_event.postValue(Event.START_CHECK_UPDATE);

            Response<Void> tx_head = api.getProductsHead().execute();
            if (tx_head.isSuccessful()) {

                String s_timestamp = tx_head.headers().get(H_X_TIMESTAMP);
                if (s_timestamp == null || s_timestamp.isEmpty()) {
                    throw new CatalogVMException("HEAD products.json empty x_Timestamp");
                }

                // Only the part before the first dot is parsed, for example "1234.56" gives 1234.
                long timestamp = Long.parseLong(s_timestamp.split("\\.")[0]);
                // A server timestamp equal to the saved one counts as up to date, so nothing is
                // downloaded.
                return timestamp <= last_update;
            } else {
                throw new CatalogVMException("HEAD products.json bad response");
            }
        })
                .observeOn(AndroidSchedulers.mainThread()) // ui
                .subscribe(new SingleObserver<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable disposable) { disposables.add(disposable); }

                    @Override
                    public void onSuccess(Boolean result) {
                        // True means no download and an immediate LOCAL_CATALOG; false starts the
                        // same download as the version-mismatch path.
                        if (result) {
                            current_event.postValue(Event.LOCAL_CATALOG);
                        } else {
                            catalog_executor.start(api.getProductsJson(),
                                    false);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Any HEAD failure is recorded to Crashlytics wrapped in
                        // CatalogVMException. It does not stop the update: the catalog is still
                        // requested, but through getProducts(null) instead of getProductsJson().
                        Log.e(LOG_TAG, "HEAD Throwable: " + throwable.getMessage());

                        crashlytics.recordException(
                                new CatalogVMException(throwable));

                        catalog_executor.start(api.getProducts(null), false);
                    }
                });
    }

    @Override
    protected void onCleared() {
        // Cancels pending HEAD and write work so their callbacks stop posting events once the
        // ViewModel is cleared.
        disposables.dispose();

        super.onCleared();
    }

    /**
     * Filters the last posted products by category id; returns an empty list, never null, when
     * nothing has been posted yet or nothing matches.
     */
    public List<ProductEx> getProductsExForCategory(int category_id) {

        ArrayList<ProductEx> products = new ArrayList<>();
        List<ProductEx> productsEx = productsExLD.getValue();

        if (productsEx != null) {
            for (ProductEx productEx : productsEx) {
                if (productEx.product.category_id != null &&
                        productEx.product.category_id == category_id) {
                    products.add(productEx);
                }
            }
        }

        return products;
    }

    /**
     * True as soon as one posted product in the category reports isNew for the given country;
     * false when the list has not been posted.
     */
    public boolean hasCategoryNew(int category_id, Country country) {

        List<ProductEx> list = productsExLD.getValue();
        if (list != null) {
            for (ProductEx product : list) {
                if (product.product.category_id != null &&
                        product.product.category_id == category_id &&
                        product.product.isNew(country)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gathers the ids of posted products with the given label into a synthetic category built by
     * Category.create; null when none match.
     */
    @Deprecated
    public Category createCategoryForLabel(Product.Label lbl) {

        ArrayList<Integer> pids = new ArrayList<>();
        List<ProductEx> list = productsExLD.getValue();

        if (list != null) {
            for (ProductEx product : list) {
                if (product.product.label == lbl) {
                    pids.add(product.product.id);
                }
            }
        }

        return pids.isEmpty() ? null : Category.create(pids);
    }

    /**
     * Collects the posted products on sale in the given country into a synthetic category; country
     * must be non-null because it is logged below.
     */
    public Category createCategoryForSale(Country country) {

        ArrayList<Integer> pids = new ArrayList<>();
        List<ProductEx> list = productsExLD.getValue();

        if (list != null) {
            for (ProductEx product : list) {
                if (product.product.isSale(country)) {
                    pids.add(product.product.id);
                }
            }
        }
        Log.d(LOG_TAG, "sale for " + country.country_code + " " + pids.size());

        // Returns null rather than an empty category, so callers can tell there is nothing to
        // show.
        return pids.isEmpty() ? null : Category.create(pids);
    }

    /**
     * Same as createCategoryForSale, but selects products that are new in the given country.
     */
    public Category createCategoryForNew(Country country) {

        ArrayList<Integer> pids = new ArrayList<>();
        List<ProductEx> list = productsExLD.getValue();

        if (list != null) {
            for (ProductEx product : list) {
                if (product.product.isNew(country)) {
                    pids.add(product.product.id);
                }
            }
        }
        Log.d(LOG_TAG, "new for " + country.country_code + " " + pids.size());

        return pids.isEmpty() ? null : Category.create(pids);
    }

    /**
     * Returns the first posted product with this id, or null when the id is null, nothing is
     * posted or no product matches; the null check also keeps the unboxing comparison below from
     * throwing.
     */
    public ProductEx getProductById(Integer product_id) {

        if (product_id == null) return null;

        List<ProductEx> list = productsExLD.getValue();
        if (list != null) {
            for (ProductEx product : list) {
                if (product.product.id == product_id) {
                    return product;
                }
            }
        }

        return null;
    }

    /**
     * Collects posted products whose group has this group_id and builds a ProductGroup from them.
     * If ProductGroup rejects the list, the error is logged and null is returned, the same result
     * as for a null id.
     */
    public ProductGroup getGroup(Integer group_id) {

        if (group_id == null) return null;

        List<ProductEx> group_list = productsExLD.getValue();
        List<ProductEx> products = new ArrayList<>();
        if (group_list != null) {
            for (ProductEx product : group_list) {
                if (product.product.group != null &&
                        product.product.group.group_id == group_id) {
                    products.add(product);
                }
            }
        }

        try {
            return new ProductGroup(products);
        } catch (ProductGroup.ProductGroupInitException e) {
            Log.e(LOG_TAG, "getGroup: " + e.getMessage());
        }
        return null;
    }

    /**
     * Searches only the filtered list, so a subcategory present in the database but without a
     * qualifying product returns null.
     */
    public Subcategory getSubcategoryById(Integer subcategory_id) {

        if (subcategory_id == null) return null;

        List<Subcategory> list = subcategoriesLD.getValue();
        if (list != null) {
            for (Subcategory subcategory : list) {
                if (subcategory.id == subcategory_id) {
                    return subcategory;
                }
            }
        }

        return null;
    }

    /**
     * Searches only the filtered, sorted category list; a category filtered out for the current
     * country returns null.
     */
    public Category getCategoryById(Integer category_id) {

        if (category_id == null) return null;

        List<Category> list = categoriesLD.getValue();
        if (list != null) {
            for (Category category : list) {
                if (category.id == category_id) {
                    return category;
                }
            }
        }

        return null;
    }

    /**
     * True only for a posted product whose category id is 186; an unknown product id gives false.
     */
    public boolean is_infoproduct(int product_id) {

        ProductEx productEx = getProductById(product_id);

        return productEx != null &&
                productEx.product.category_id != null &&
                productEx.product.category_id == 186;
    }
    //
    // XXX: EVENTS
    //
    public final MutableLiveData<Event> current_event = new MutableLiveData<>();

    /**
     * The normal sequence is START_CHECK_UPDATE then LOCAL_CATALOG when the stored catalog is
     * current, or START_CATALOG followed by REMOTE_CATALOG or REMOTE_FAILED when downloading.
     * After REMOTE_CATALOG, the database write ends in LOCAL_CATALOG or LOCAL_FAILED.
     */
    public enum Event {
        START_CHECK_UPDATE,
        START_CATALOG,
        REMOTE_CATALOG,
        REMOTE_FAILED,
        LOCAL_CATALOG,
        LOCAL_FAILED;
    }

    /**
     * Handles the download started by fetch(): it reports each stage through current_event and
     * stores a successful body in the database.
     */
    private final CallExecutor<ProductResponse> catalog_executor =
            new CallExecutor<ProductResponse>() {

                @Override
                protected void onStart() {
                    current_event.postValue(Event.START_CATALOG);
                }

                @Override
                protected void onResponse(Call<ProductResponse> call, Response<ProductResponse> response) {
                    // REMOTE_CATALOG is posted before the body is written, so observers see it
                    // ahead of LOCAL_CATALOG or LOCAL_FAILED; a non-2xx status stops here without
                    // touching the database.
                    if (response.isSuccessful()) { // successful
                        current_event.postValue(Event.REMOTE_CATALOG);
                    } else {
                        // продумать обработку ошибок
                        crashlytics.recordException(
                                new CatalogVMException("GET products.json bad response"));
                        current_event.postValue(Event.REMOTE_FAILED);
                        return;
                    }

                    // The write runs off the main thread, and its subscription joins disposables
                    // so onCleared can cancel it.
                    disposables.add(Observable.just(response)
                            .subscribeOn(Schedulers.io()) // execute
                            .map(tx_ptr -> { // transmit

                                ProductResponse products_ptr = tx_ptr.body();
                                if (products_ptr == null) {
                                    // A successful response with no body ends in LOCAL_FAILED
                                    // through the error handler below.
                                    throw new Exception("GET empty products.json ??");
                                }

                                // synchronize data
                                productFullDAO.update(products_ptr);

                                // write product_update
                                String x_timestamp = response.headers().
                                        get(H_X_TIMESTAMP);

                                // Version and timestamp are saved only after productFullDAO.update
                                // returns and only when the header is present. If update throws,
                                // or the header is missing, neither is saved and the next fetch
                                // repeats its checks against the old values.
                                if (x_timestamp != null && !x_timestamp.isEmpty()) {
                                    long timestamp = Long.parseLong(x_timestamp.split("\\.")[0]);

                                    // write db_version
                                    NLPrefs.writeLastDatabaseVersion(
                                            app, database_version);

                                    // write tx_timestamp
                                    NLPrefs.writeLastProductUpdate(
                                            app, timestamp);
                                }

                                // return succesful
                                return true;
                            })
                            .observeOn(AndroidSchedulers.mainThread()) // ui
                            .subscribe(transmit -> { // local_event

                                // Posted only after the write and the preference updates have
                                // finished.
                                current_event.postValue(Event.LOCAL_CATALOG);

                            }, db_throwable -> { // local_fail

                                db_throwable.printStackTrace();
                                Log.e(LOG_TAG, "db_throwable: " +
                                        db_throwable.getMessage());

                                crashlytics.recordException(new CatalogVMException(
                                        "DB products.json write db fail", db_throwable));
                                // Any exception from the body check, the database write or
                                // timestamp parsing ends here as a single LOCAL_FAILED.
                                current_event.postValue(Event.LOCAL_FAILED);
                            }));
                }

                // Transport failures are recorded and reported as REMOTE_FAILED; nothing retries
                // here.
                @Override
                protected void onFailure(Call<ProductResponse> call, Throwable t) {

                    // говорим о неудаче
                    crashlytics.recordException(new CatalogVMException(
                            "GET products.json onFailure()", t));
                    current_event.postValue(Event.REMOTE_FAILED);
                }
            };
    //
    // XXX: CatalogVMException
    //
    private static class CatalogVMException extends Exception {

        /**
         * Wraps catalog errors so that those recorded to Crashlytics, and those thrown during the
         * HEAD check, share one exception type.
         */
        CatalogVMException(String message) {
            super(message);
        }

        CatalogVMException(Throwable throwable) {
            super(throwable);
        }

        CatalogVMException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }
}
