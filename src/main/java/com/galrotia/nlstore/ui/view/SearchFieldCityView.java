/*
 * Provides a city search field. Typed text starts a server search, the results fill an
 * autocomplete drop-down, and picking one sets the selected city and notifies a listener. init
 * supplies the API, lifecycle owner and listener; until it runs, afterTextChanged sends no
 * request. Each text edit clears the current city, setResponse rebuilds the adapter from each
 * response, and setCity writes a chosen city back into the text without starting a new search. The
 * pending request is cancelled on clear, on disable, on selection and on the owner's ON_DESTROY
 * event.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityListResponse;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import retrofit2.Call;
import retrofit2.Response;

public class SearchFieldCityView extends FrameLayout implements TextWatcher, LifecycleObserver {

    private final static String LOG_TAG = "SEARCH_CITY_FIELD";

    private LifecycleOwner lifecycle_owner;
    private SearchFieldCityListener search_field_city_listener;
    private InputMethodManager imm;
    private NLApi api;
    private NLApp app;

    private Country country;
    /**
     * When true, searches use the registration endpoint and the country is not sent.
     */
    private boolean reg_city;

    private View layout;
    private View search_icon;
    private EditText edit_text;
    private AutoCompleteTextView autocompletetextview;
    private View cancel_button;
    private TextView city_info;
    /**
     * Whether the search icon may appear at all. Even when true, the icon is hidden while the
     * field holds text.
     */
    private boolean icon_show;
    private City city;

    /**
     * A response whose body is null, as Retrofit gives for an error status, clears the list
     * through setResponse. A network failure leaves the current list unchanged.
     */
    private final CallExecutor<CityListResponse> call_executor= new CallExecutor<CityListResponse>() {
        @Override
        protected void onStart() { }

        @Override
        protected void onResponse(Call<CityListResponse> call, Response<CityListResponse> response) {
            setResponse(response.body());
        }

        @Override
        protected void onFailure(Call<CityListResponse> call, Throwable t) { }
    };


    public SearchFieldCityView(Context context) {
        this(context, null);
    }

    public SearchFieldCityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_search_field_city, this);

        imm  = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);


        layout = findViewById(R.id.layout);
        search_icon = findViewById(R.id.search_icon);
        edit_text = findViewById(R.id.edit_text);
        autocompletetextview = findViewById(R.id.autocompletetextview);
        cancel_button = findViewById(R.id.cancel_button);
        city_info = findViewById(R.id.city_info);

        // Attributes are read by position in the styleable: index 0 is the hint and index 1 the
        // icon flag, which defaults to shown. recycle sits in finally so the TypedArray is
        // released even if reading throws.
        TypedArray attrsArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SearchFieldView, 0, 0);
        try {
            edit_text.setHint(attrsArray.getString(0));
            icon_show = attrsArray.getBoolean(1, true);
        } finally {
            attrsArray.recycle();
        }

        // A second styleable, read the same way, supplies the registration flag, which defaults to
        // false.
        TypedArray attrsArray1 = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SearchFieldCityView, 0, 0);
        try {
            reg_city = attrsArray1.getBoolean(0, false);
            Log.d(LOG_TAG, "city_for_reg = " + reg_city);
        } finally {
            attrsArray1.recycle();
        }

        search_icon.setVisibility(icon_show?View.VISIBLE:View.GONE);
        // The view is its own TextWatcher, so every edit runs afterTextChanged. setCity detaches
        // it while writing a city name.
        edit_text.addTextChangedListener(this);

        // Tapping the field area reopens any existing results and brings up the keyboard.
        layout.setOnClickListener((v)->{
            autocompletetextview.showDropDown();
            edit_text.requestFocus();
            if (imm!=null) {
                imm.showSoftInput(edit_text, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        cancel_button.setOnClickListener((v)->{
            clear();
        });

        // The search key reruns the search on the current text without another edit; returning
        // true consumes the action.
        edit_text.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                afterTextChanged(edit_text.getText());
                return true;
            }
            return false;
        });
    }

    /**
     * The order of steps matters. The pending request is cancelled first, then the city is
     * cleared, which notifies the listener. setText("") then fires afterTextChanged with empty
     * text, which cancels again and clears the list, and the list is cleared once more explicitly
     * at the end.
     */
    public void clear() {
        call_executor.cancel();
        setCity(null);
        edit_text.setText("");
        setResponse(null);
    }

    /**
     * Must run before the field can search. It sets the API, moves this view's lifecycle
     * registration to the given owner, and stores the listener, country and city. setCity then
     * notifies the listener with the initial city, which may be null.
     */
    public void init(NLApp app, LifecycleOwner lifecycle_owner,
                     SearchFieldCityListener listener, Country country, City city) {
        this.app = app;
        this.api = app.getNlApi();
        setLifecycleOwner(lifecycle_owner);
        this.search_field_city_listener = listener;
        setCountry(country);
        setCity(city);
    }

    /**
     * Uses the country and city currently held by the app's city view model.
     */
    public void init(NLApp app, LifecycleOwner lifecycle_owner, SearchFieldCityListener listener) {
        init(app, lifecycle_owner, listener,
                app.getCityVM().current_country(),
                app.getCityVM().current_city());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        edit_text.setEnabled(enabled);
        layout.setEnabled(enabled);
        cancel_button.setEnabled(enabled);

        // Disabling drops the pending request and the list. It also passes the current city to
        // setCity again, which rewrites the city's name into the field and notifies the listener,
        // with null if no city is set.
        if (!enabled) {
            call_executor.cancel();
            setResponse(null);
            setCity(city);
            cancel_button.setVisibility(View.GONE);
        } else {
            // On enable, the cancel button is shown only if the field has text.
            cancel_button.setVisibility(edit_text.getText().toString().isEmpty()?View.GONE:View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        String search_text;
        // Any edit clears the selected city first, so the listener receives null until a result is
        // picked or matched.
        setCity(null);
        if (s==null) search_text = "";
        else search_text = s.toString().trim();
        search_icon.setVisibility(icon_show && search_text.isEmpty()?View.VISIBLE:View.GONE);
        cancel_button.setVisibility(search_text.isEmpty()?View.GONE:View.VISIBLE);
        // A request needs at least two characters after trimming and a set API. For example, " a"
        // clears the list, while "ab " searches for "ab". A null country sends a null country
        // code.
        if (search_text.length()>1 && api!=null) {
            if (reg_city) {
                call_executor.start(api.search_city_for_registration(search_text), 500L);
            } else {
                call_executor.start(api.searchCity(search_text, country != null ? country.country_code : null), 500L);
            }
        } else {
            call_executor.cancel();
            setResponse(null);
        }
    }

    private void hideKeyboard() {
        if (imm!=null) {
            imm.hideSoftInputFromWindow(edit_text.getWindowToken(), 0);
        }
    }

    private void setResponse(CityListResponse response) {
        // A null response, a null data array or an empty array closes the drop-down and removes
        // the adapter, so show_list then does nothing.
        if (response==null || response.data==null || response.data.length<1) {
            Log.e(LOG_TAG, "список населённых пунктов пуст или NULL!!");
            autocompletetextview.dismissDropDown();
            autocompletetextview.setAdapter(null);
        } else {
            autocompletetextview.setAdapter(new ArrayAdapter<City>(getContext(), R.layout.item_city_choice_activity, response.data) {
                // getFilter returns this filter, and its publishResults does nothing, so filtering
                // never changes the list the adapter was built with.
                Filter filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results=new FilterResults();
                        results.values=response.data;
                        results.count=response.data.length;
                        return null;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {

                    }
                };

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    // Rows are read straight from the response array by position. A recycled view
                    // is reused, and only its two texts are rewritten.
                    City city = response.data[position];
                    if (view == null) {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.item_city_choice_activity, null);
                        view.setBackgroundColor(Color.WHITE);
                    }

                    ((TextView) view.findViewById(R.id.text)).setText(city.city);

                    ((TextView) view.findViewById(R.id.info)).setText(city.label);

                    return view;
                }

                @Override
                public Filter getFilter() {
                    return filter;
                }
            });

            // Picking a result cancels any pending search and makes that result the selected city.
            // setCity writes its name into the field without starting a new search.
            autocompletetextview.setOnItemClickListener((parent, v, position, id) -> {
                final Object object = autocompletetextview.getAdapter().getItem(position);
                if (object instanceof City) {
                    call_executor.cancel();

                    setCity((City)object);

                    hideKeyboard();
                }
            });

            // A single result whose name equals the untrimmed field text, ignoring case, is
            // selected automatically. For example, typing "Oslo" with one result "Oslo" closes the
            // list and selects it. In every other case the list is shown and the selection is
            // cleared.
            if(response.data.length==1 && edit_text.getText().toString().equalsIgnoreCase(response.data[0].city)) {
                autocompletetextview.dismissDropDown();
                hideKeyboard();
                setCity(response.data[0]);
            }
            else {
                autocompletetextview.showDropDown();
                setCity(null);
            }
        }
    }

    public boolean is_list_showing() { return autocompletetextview.isPopupShowing(); }

    public void hide_list() {
        autocompletetextview.dismissDropDown();
    }

    /**
     * Reopens the list only when an adapter with results is set.
     */
    public void show_list() {
        if (autocompletetextview.getAdapter()!=null) {
            autocompletetextview.showDropDown();
        }
    }

    /**
     * The watcher is removed around setText because afterTextChanged would otherwise clear this
     * city and search again. A null city leaves the text as it is but empties the info label. The
     * listener is notified on every call, even when the value is unchanged, and any pending search
     * is cancelled.
     */
    public void setCity(City city) {
        this.city = city;
        if (city!=null) {
            this.edit_text.removeTextChangedListener(this);
            this.edit_text.setText(city.city);
            this.edit_text.setSelection(edit_text.length());
            this.edit_text.addTextChangedListener(this);
        }
        city_info.setText(city==null?"":city.label);

        if (search_field_city_listener!=null) {
            search_field_city_listener.onCitySelected(city);
        }

        cancel_search();
    }

    public City getCity() { return city; }

    public String get_text() {return edit_text.getText().toString(); }

    /**
     * Observed through the owner registered in init, so any pending request is stopped when that
     * owner is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void cancel_search() {
        call_executor.cancel();
    }

    /**
     * Moves the observer from any previous owner to the new one, so repeated init calls do not
     * leave this view observing several lifecycles. The owner must be non-null.
     */
    private void setLifecycleOwner(LifecycleOwner lifecycle_owner) {
        if (this.lifecycle_owner!=null) {
            this.lifecycle_owner.getLifecycle().removeObserver(this);
        }
        this.lifecycle_owner = lifecycle_owner;
        this.lifecycle_owner.getLifecycle().addObserver(this);
    }

    private void setCountry(Country country) {
        this.country = country;
    }


    /**
     * Receives the selected city, or null whenever the selection is cleared.
     */
    public interface SearchFieldCityListener {
        void onCitySelected(City city);
    }
}
