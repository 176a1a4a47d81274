package com.galrotia.nlstore.module.app;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.data.NLPrefs;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * Application-wide display settings. The catalog view and the office value toggles are kept in
 * NLPrefs and announced to every screen that shows them; the catalog tab link and the push-start
 * flag live only for the process.
 */
public class AppSettingsVM extends ViewModel {

    public enum CatalogView {
        CARDS, LIST
    }

    /**
     * Catalog tab that a push link asks to open.
     */
    public enum CatalogScreenLink {
        CATALOG, NEW, SHARES
    }

    /**
     * Office blocks whose values can be shown or hidden.
     */
    public enum ShowElement {
        OFFICE_CIRCLE_1_VALUES, OFFICE_CIRCLE_2_VALUES, OFFICE_CIRCLE_3_VALUES
    }

    private final NLApp app;

    /**
     * Set by the splash screen when the app was opened from a push; the main screen reads it once
     * and clears it.
     */
    public boolean start_by_push = false;

    /**
     * Holds no value until set, so observers get nothing before the first link.
     */
    public final MutableLiveData<CatalogScreenLink> catalogScreenLinkMutableLD = new MutableLiveData<>();

    /**
     * Holds the current view, so every new subscriber gets it at once.
     */
    private final BehaviorSubject<CatalogView> catalog_view_subject;

    private final PublishSubject<Pair<ShowElement, Boolean>> values_show_subject = PublishSubject.create();

    public AppSettingsVM(NLApp app) {
        this.app = app;
        // Seeded from NLPrefs, so the first subscriber gets the stored view before any
        // setCatalogView.
        catalog_view_subject = BehaviorSubject.createDefault(NLPrefs.readCatalogView(app));
    }

    public Observable<CatalogView> getCatalogViewObservable() {
        return catalog_view_subject;
    }

    public void setCatalogView(CatalogView catalogView) {
        // Stored before it is announced, so the prefs already hold the value a subscriber
        // receives.
        NLPrefs.writeCatalogView(app, catalogView);
        catalog_view_subject.onNext(catalogView);
    }

    /**
     * On subscribe emits the stored state of every element, then each change made through
     * setValuesShow.
     */
    public Observable<Pair<ShowElement, Boolean>> getValuesShowObservable() {
        // defer reads NLPrefs at each subscription, not when this method runs. The three stored
        // values come first, and only then does concatWith subscribe to the subject; the subject
        // replays nothing, and the stored values cover earlier changes.
        return Observable.defer(() -> Observable.fromArray(ShowElement.values())
                                                .map(show_element -> NLPrefs.readValuesShow(app, show_element)))
                         .concatWith(values_show_subject);
    }

    public void setValuesShow(ShowElement show_element, boolean show) {
        NLPrefs.writeValuesShow(app, show_element, show);
        values_show_subject.onNext(new Pair<>(show_element, show));
    }

}
