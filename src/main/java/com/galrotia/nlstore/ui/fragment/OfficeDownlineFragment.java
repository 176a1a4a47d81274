/*
 * Presents a downline filter form whose switch picks one of two submit paths. With the switch on,
 * the form values become a query string, and a WebFragment is pushed with that URL. With it off,
 * city ids, excluded manager ids, qualification codes and a parameter map go to
 * downline2VM.fetchDownline. Events from that call drive a progress overlay, error toasts or a
 * push of OfficeDownline2ListFragment. Every view reference is captured in onViewCreated, so
 * addCity and all listeners depend on it having run, and the one live request subscription is held
 * in downline2_observer.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.dowline2.Downline2Response;
import com.galrotia.nlstore.module.dowline2.Downline2VM;
import com.galrotia.nlstore.module.user.ManagerInfoResponse;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.view.DownlineFilterCityItem;
import com.galrotia.nlstore.ui.view.DownlineFilterManagerItem;
import com.galrotia.nlstore.ui.view.SearchFieldCityView;
import com.galrotia.nlstore.utils.DateUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class OfficeDownlineFragment extends Fragment {

	private NLApp app;

	/**
	 * Period pickers used by both submit paths; the month position is sent as position plus one.
	 */
	private Spinner spinner_month;
	private Spinner spinner_year;

	/**
	 * Own-volume range filter: the check shows lo_layout, and the two bounds are sent only if they
	 * parse to at least 0.01.
	 */
	private CompoundButton lo_check;
	private View          lo_layout;
	private EditText      lo_from;
	private EditText      lo_to;

	/**
	 * Group-volume range filter, handled the same way as the lo_* fields but under group_limit
	 * keys.
	 */
	private CompoundButton go_check;
	private View          go_layout;
	private EditText      go_from;
	private EditText      go_to;

	/**
	 * Manager id filter; the check shows manager_id_field, whose watcher inserts a dash after the
	 * third character.
	 */
	private CompoundButton manager_check;
	private EditText       manager_id_field;

	private CompoundButton first_line_check;
	private CompoundButton clean1_check;
	private CompoundButton clean2_check;

	/**
	 * Taken from the application object; the off-switch path both subscribes to it and starts the
	 * fetch on it.
	 */
	private Downline2VM downline2VM;
	/**
	 * Subscription to downline2VM events; replaced on each submit and disposed in onDestroy.
	 */
	private Disposable  downline2_observer;

	private View perform_button;

	private View progress_frame;

	private Switch form_switch;

	private TextView dl2_label;
	private TextView dl1_label;

	private CheckBox registration_month_check;
	private View     registration_month_layout;

	private CheckBox manager_surname_check;
	private EditText manager_surname_field;

	private CheckBox  manager_city_check;
	private ViewGroup manager_city_layout;

	private CheckBox  manager_exclude_check;
	private ViewGroup manager_exclude_layout;

	private CheckBox manager_qualification_check;
	private View     manager_qualification_layout;

	/**
	 * Toggle buttons whose selected state is read at submit time and mapped to integer codes in a
	 * fixed order.
	 */
	private View manager_qualification_button_r;
	private View manager_qualification_button_a;
	private View manager_qualification_button_m1;
	private View manager_qualification_button_m2;
	private View manager_qualification_button_m3;
	private View manager_qualification_button_b1;
	private View manager_qualification_button_b2;
	private View manager_qualification_button_b3;
	private View manager_qualification_button_t;
	private View manager_qualification_button_t1;
	private View manager_qualification_button_t2;
	private View manager_qualification_button_t3;
	private View manager_qualification_button_t4;
	private View manager_qualification_button_t5;

	private CheckBox with_tickets_check;

	private Spinner spinner_reg_month;
	private Spinner spinner_reg_year;

	/**
	 * Lives inside manager_city_layout; picked cities come back through addCity and are inserted
	 * ahead of it.
	 */
	private SearchFieldCityView              search_field_city_view;

	/**
	 * Keeps manager_exclude_layout growing and shrinking as exclusion items are filled or cleared.
	 */
	private DownlineFilterManagerItem.InputListener inputListener;

	/**
	 * This block and the four below are hidden while form_switch is checked, because the web path
	 * sends none of their filters.
	 */
	private View registration_month_block;

	private View manager_surname_block;

	private View manager_city_block;

	private View manager_exclude_block;

	private View manager_qualification_block;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_office_downline, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Model
		app = ((NLApp) getActivity().getApplication());
		downline2VM = app.getDownline2VM();

		// Logs the screen view once per view creation.
		app.getAnalyticsVM().screen_view(getActivity(), R.string.ga_personal_open_downline);

		// Widgets
		progress_frame = view.findViewById(R.id.progress_frame);

		spinner_month = view.findViewById(R.id.spinner_month);
		spinner_year = view.findViewById(R.id.spinner_year);

		lo_check = view.findViewById(R.id.lo_check);
		go_check = view.findViewById(R.id.go_check);
		manager_check = view.findViewById(R.id.manager_check);

		first_line_check = view.findViewById(R.id.first_line_check);
		clean1_check = view.findViewById(R.id.clean1_check);
		clean2_check = view.findViewById(R.id.clean2_check);

		lo_layout = view.findViewById(R.id.lo_layout);
		go_layout = view.findViewById(R.id.go_layout);

		lo_from = view.findViewById(R.id.lo_from);
		lo_to = view.findViewById(R.id.lo_to);
		go_from = view.findViewById(R.id.go_from);
		go_to = view.findViewById(R.id.go_to);

		manager_id_field = view.findViewById(R.id.manager_id_field);

		perform_button = view.findViewById(R.id.perform_button);

		form_switch = view.findViewById(R.id.form_switch);

		dl2_label = view.findViewById(R.id.dl2_label);
		dl1_label = view.findViewById(R.id.dl1_label);

		registration_month_block = view.findViewById(R.id.registration_month_block);
		registration_month_check = view.findViewById(R.id.registration_month_check);
		registration_month_layout = view.findViewById(R.id.registration_month_layout);

		manager_surname_block = view.findViewById(R.id.manager_surname_block);
		manager_surname_check = view.findViewById(R.id.manager_surname_check);
		manager_surname_field = view.findViewById(R.id.manager_surname_field);

		manager_city_block = view.findViewById(R.id.manager_city_block);
		manager_city_check = view.findViewById(R.id.manager_city_check);
		manager_city_layout = view.findViewById(R.id.manager_city_layout);

		manager_exclude_block = view.findViewById(R.id.manager_exclude_block);
		manager_exclude_check = view.findViewById(R.id.manager_exclude_check);
		manager_exclude_layout = view.findViewById(R.id.manager_exclude_layout);

		manager_qualification_block = view.findViewById(R.id.manager_qualification_block);
		manager_qualification_check = view.findViewById(R.id.manager_qualification_check);
		manager_qualification_layout = view.findViewById(R.id.manager_qualification_layout);

		manager_qualification_button_r = view.findViewById(R.id.manager_qualification_button_r);
		manager_qualification_button_a = view.findViewById(R.id.manager_qualification_button_a);
		manager_qualification_button_m1 = view.findViewById(R.id.manager_qualification_button_m1);
		manager_qualification_button_m2 = view.findViewById(R.id.manager_qualification_button_m2);
		manager_qualification_button_m3 = view.findViewById(R.id.manager_qualification_button_m3);
		manager_qualification_button_b1 = view.findViewById(R.id.manager_qualification_button_b1);
		manager_qualification_button_b2 = view.findViewById(R.id.manager_qualification_button_b2);
		manager_qualification_button_b3 = view.findViewById(R.id.manager_qualification_button_b3);
		manager_qualification_button_t = view.findViewById(R.id.manager_qualification_button_t);
		manager_qualification_button_t1 = view.findViewById(R.id.manager_qualification_button_t1);
		manager_qualification_button_t2 = view.findViewById(R.id.manager_qualification_button_t2);
		manager_qualification_button_t3 = view.findViewById(R.id.manager_qualification_button_t3);
		manager_qualification_button_t4 = view.findViewById(R.id.manager_qualification_button_t4);
		manager_qualification_button_t5 = view.findViewById(R.id.manager_qualification_button_t5);

		with_tickets_check = view.findViewById(R.id.with_tickets_check);

		spinner_reg_month = view.findViewById(R.id.spinner_reg_month);
		spinner_reg_year = view.findViewById(R.id.spinner_reg_year);

		search_field_city_view = view.findViewById(R.id.search_field_city_view);

		// Listeners
		View.OnClickListener qualClickListener = button -> button.setSelected(!button.isSelected());

		manager_qualification_button_r.setOnClickListener(qualClickListener);
		manager_qualification_button_a.setOnClickListener(qualClickListener);
		manager_qualification_button_m1.setOnClickListener(qualClickListener);
		manager_qualification_button_m2.setOnClickListener(qualClickListener);
		manager_qualification_button_m3.setOnClickListener(qualClickListener);
		manager_qualification_button_b1.setOnClickListener(qualClickListener);
		manager_qualification_button_b2.setOnClickListener(qualClickListener);
		manager_qualification_button_b3.setOnClickListener(qualClickListener);
		manager_qualification_button_t.setOnClickListener(qualClickListener);
		manager_qualification_button_t1.setOnClickListener(qualClickListener);
		manager_qualification_button_t2.setOnClickListener(qualClickListener);
		manager_qualification_button_t3.setOnClickListener(qualClickListener);
		manager_qualification_button_t4.setOnClickListener(qualClickListener);
		manager_qualification_button_t5.setOnClickListener(qualClickListener);

		// May be null; it only supplies the default period, with the device calendar used instead
		// when it is null.
		ManagerInfoResponse mir = ((NLApp) getActivity().getApplication()).getUserVM().getManagerInfoResponse();

		// Colors
		int _blue = getResources().getColor(R.color.blue4);
		int _black = getResources().getColor(R.color.black);

		// Switch
		form_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			dl2_label.setTextColor(isChecked ? _black : _blue);
			dl1_label.setTextColor(isChecked ? _blue : _black);

			registration_month_block.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			manager_surname_block.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			manager_city_block.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			manager_exclude_block.setVisibility(isChecked ? View.GONE : View.VISIBLE);

			manager_qualification_block.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		});
		// The two labels act as buttons that force the switch to one side, which in turn runs the
		// listener above.
		dl2_label.setOnClickListener((view1) -> {
			form_switch.setChecked(false);
		});
		dl1_label.setOnClickListener((view1) -> {
			form_switch.setChecked(true);
		});
		// Each option check here and below only toggles the visibility of its inputs; the checked
		// state itself is read again at submit.
		lo_check.setOnCheckedChangeListener((compoundButton, isChecked) -> lo_layout.setVisibility(isChecked ? View.VISIBLE : View.GONE));
		go_check.setOnCheckedChangeListener((compoundButton, isChecked) -> go_layout.setVisibility(isChecked ? View.VISIBLE : View.GONE));
		manager_check.setOnCheckedChangeListener((compoundButton, isChecked) -> manager_id_field.setVisibility(isChecked ? View.VISIBLE : View.GONE));

		manager_id_field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Typing "12345" gives "123-45". The insert makes this method run again, but then
				// index 3 is already '-', so it stops there. Four characters or fewer get no dash.
				if (editable.length() > 4) {
					if (editable.charAt(3) != '-') {
						editable.insert(3, "-");
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		registration_month_check.setOnCheckedChangeListener((compoundButton, isChecked) -> registration_month_layout.setVisibility(isChecked ? View.VISIBLE : View.GONE));

		manager_surname_check.setOnCheckedChangeListener((compoundButton, isChecked) -> manager_surname_field.setVisibility(isChecked ? View.VISIBLE : View.GONE));

		manager_city_check.setOnCheckedChangeListener((compoundButton, isChecked) -> manager_city_layout.setVisibility(isChecked ? View.VISIBLE : View.GONE));

		manager_exclude_check.setOnCheckedChangeListener((compoundButton, isChecked) -> manager_exclude_layout.setVisibility(isChecked ? View.VISIBLE : View.GONE));

		manager_qualification_check.setOnCheckedChangeListener((compoundButton, isChecked) -> manager_qualification_layout.setVisibility(isChecked ? View.VISIBLE : View.GONE));

		// Spinner
		Calendar calendar = Calendar.getInstance();

		// mir.month is treated as 1-based and Calendar.MONTH as 0-based, so m is a 0-based spinner
		// position either way; for example, mir.month 3 gives position 2.
		int y = mir == null ? calendar.get(Calendar.YEAR) : mir.year;
		int m = mir == null ? calendar.get(Calendar.MONTH) : mir.month - 1;

		List<String> months = DateUtils.getMonthList(getContext());

		spinner_month.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_spinner, months));
		spinner_month.setSelection(m);

		// The registration month starts on the same month as the period, while spinner_reg_year
		// stays at position 0, the newest year.
		spinner_reg_month.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_spinner, months));
		spinner_reg_month.setSelection(m);

		List<Integer> years = new ArrayList<>();
		// Years are listed newest first down to 2003 inclusive; for example, y = 2005 gives [2005,
		// 2004, 2003], so position 0 is the default year.
		while (y >= 2003) {
			years.add(y);
			y--;
		}
		spinner_year.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_spinner, years));
		spinner_reg_year.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_spinner, years));

		// SearchField
		search_field_city_view.init(app, this, this::addCity, null, null);

		// Manager Items
		inputListener = new DownlineFilterManagerItem.InputListener() {
			@Override
			public void afterClear(DownlineFilterManagerItem item) {
				// A cleared item is removed unless it is the trailing one, so an empty slot is
				// left for new input.
				if (!item.isLastItem(manager_exclude_layout)) {
					manager_exclude_layout.removeView(item);
				}
			}

			@Override
			public void afterFill(DownlineFilterManagerItem item) {
				// Filling the trailing item appends a fresh empty one, so there is always
				// somewhere to type the next id.
				if (item.isLastItem(manager_exclude_layout)) {
					manager_exclude_layout.addView(new DownlineFilterManagerItem(getContext(), null, this));
				}
			}
		};
		// Seeds the exclusion list with its first empty item; the listener above handles all later
		// additions.
		manager_exclude_layout.addView(new DownlineFilterManagerItem(getContext(), null, inputListener));

		// PerformButton
		perform_button.setOnClickListener(button -> {
			// Spinner positions are 0-based, so position 0 becomes month 1; the year item is an
			// Integer from the years list.
			int month = spinner_month.getSelectedItemPosition() + 1;
			int year = (int) spinner_year.getSelectedItem();

			if (form_switch.isChecked()) {
				Fragment fragment = new WebFragment();
				Bundle bundle = new Bundle();
				// Each limit bound is added only if its check is on and isValidPV accepts it, but
				// use_priv_limit=1 and use_group_limit=1 go in whenever their check is on, even
				// with no valid bound. use_for_manager_id and with_tickets are always written, as
				// true or false.
				bundle.putString("url_tag",
						getString(R.string.base_url_api) + "manager-downline/" +
								"?period=" + month + "-" + year +
								(lo_check.isChecked() ? "&use_priv_limit=1" : "") +
								(lo_check.isChecked() && isValidPV(lo_from.getText().toString()) ? "&priv_limit_from=" + lo_from.getText().toString() : "") +
								(lo_check.isChecked() && isValidPV(lo_to.getText().toString()) ? "&priv_limit_to=" + lo_to.getText().toString() : "") +
								(go_check.isChecked() ? "&use_group_limit=1" : "") +
								(go_check.isChecked() && isValidPV(go_from.getText().toString()) ? "&group_limit_from=" + go_from.getText().toString() : "") +
								(go_check.isChecked() && isValidPV(go_to.getText().toString()) ? "&group_limit_to=" + go_to.getText().toString() : "") +
								"&use_for_manager_id=" + manager_check.isChecked() +
								(manager_check.isChecked() ? "&for_manager_id=" + manager_id_field.getText().toString() : "") +
								(first_line_check.isChecked() ? "&first_line=1" : "") +
								(clean1_check.isChecked() ? "&clean1=1" : "") +
								(clean2_check.isChecked() ? "&clean2=1" : "") +
								"&with_tickets=" + with_tickets_check.isChecked()
				);

				fragment.setArguments(bundle);

				FragmentActivity activity = getActivity();
				// The fragment is pushed only when hosted by MainActivity; under any other
				// activity the tap does nothing.
				if (activity instanceof MainActivity) {
					((MainActivity) activity).addFragment(fragment);
				}
			} else {
				// Cities
				final List<Integer> cities = !manager_city_check.isChecked() ? null : new ArrayList<Integer>() {{
					for (int i = 0; i < manager_city_layout.getChildCount(); i++) {
						View view = manager_city_layout.getChildAt(i);
						if (view instanceof DownlineFilterCityItem) {
							add(((DownlineFilterCityItem) view).getCity().id);
						}
					}
				}};
				// Unchecking an empty filter hides its layout and makes the use_cities test in the
				// map below fail. The order matters: this runs before the map is built, so an
				// empty list never sends use_cities=1.
				if (cities == null || cities.isEmpty()) {
					manager_city_check.setChecked(false);
				}

				// Exclusions
				final List<String> exclusions = !manager_exclude_check.isChecked() ? null : new ArrayList<String>() {{
					for (int i = 0; i < manager_exclude_layout.getChildCount(); i++) {
						View view = manager_exclude_layout.getChildAt(i);
						if (view instanceof DownlineFilterManagerItem) {
							add(((DownlineFilterManagerItem) view).getManagerId());
						}
					}
				}};
				// Same rule as for cities: an empty or absent list unchecks the option before
				// use_exclusions is decided.
				if (exclusions == null || exclusions.isEmpty()) {
					manager_exclude_check.setChecked(false);
				}

				// Quals
				final List<Integer> quals = !manager_qualification_check.isChecked() ? null : new ArrayList<Integer>() {{
					if (manager_qualification_button_r.isSelected()) add(-1);
					if (manager_qualification_button_a.isSelected()) add(1);
					if (manager_qualification_button_m1.isSelected()) add(3);
					if (manager_qualification_button_m2.isSelected()) add(5);
					if (manager_qualification_button_m3.isSelected()) add(6);
					if (manager_qualification_button_b1.isSelected()) add(7);
					if (manager_qualification_button_b2.isSelected()) add(8);
					if (manager_qualification_button_b3.isSelected()) add(10);
					if (manager_qualification_button_t.isSelected()) add(11);
					if (manager_qualification_button_t1.isSelected()) add(12);
					if (manager_qualification_button_t2.isSelected()) add(13);
					if (manager_qualification_button_t3.isSelected()) add(14);
					if (manager_qualification_button_t4.isSelected()) add(15);
					if (manager_qualification_button_t5.isSelected()) add(16);
				}};
				// Same rule again, this time for use_quals.
				if (quals == null || quals.isEmpty()) {
					manager_qualification_check.setChecked(false);
				}

				// Request
				if (downline2_observer != null) downline2_observer.dispose();
				// Each event refreshes the overlay from downline2VM.progress(). On SUCCESSFUL, a
				// null response shows the unknown-error toast, a count of zero or less shows the
				// empty-result toast, and otherwise the list fragment is pushed. FAIL shows the
				// unknown-error toast.
				downline2_observer = downline2VM.getObservable().subscribe(event -> {
					progress_frame.setVisibility(downline2VM.progress() ? View.VISIBLE : View.GONE);
					if (event == Downline2VM.Event.SUCCESSFUL) {
						Downline2Response response = downline2VM.response();
						if (response == null) {
							Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
						} else if (response.count <= 0) {
							Toast.makeText(getContext(), R.string.fragment_downline_empty_error, Toast.LENGTH_LONG).show();
						} else {
							FragmentActivity activity = getActivity();
							if (activity instanceof MainActivity) {
								((MainActivity) activity).addFragment(new OfficeDownline2ListFragment());
							}
						}
					} else if (event == Downline2VM.Event.FAIL) {
						Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
					}
				});

				// Unlike the web path, use_priv_limit and use_group_limit are set only when at
				// least one bound parses. For example, lo_from "abc" and lo_to "150" give
				// priv_limit_to 150.0 and use_priv_limit "1", with no priv_limit_from. Flags are
				// the String "1", limits are Double and registration month and year are int.
				downline2VM.fetchDownline(year, month, new HashMap<String, Object>() {{
					if (lo_check.isChecked()) {
						Double from = getValidPV(lo_from.getText().toString());
						if (from != null) {
							put("priv_limit_from", from);
							put("use_priv_limit", "1");
						}
						Double to = getValidPV(lo_to.getText().toString());
						if (to != null) {
							put("priv_limit_to", to);
							put("use_priv_limit", "1");
						}
					}
					if (go_check.isChecked()) {
						Double from = getValidPV(go_from.getText().toString());
						if (from != null) {
							put("group_limit_from", from);
							put("use_group_limit", "1");
						}
						Double to = getValidPV(go_to.getText().toString());
						if (to != null) {
							put("group_limit_to", to);
							put("use_group_limit", "1");
						}
					}
					if (registration_month_check.isChecked()) {
						// Same 0-based to 1-based month shift as the period spinner.
						int month_ = spinner_reg_month.getSelectedItemPosition() + 1;
						int year_ = (int) spinner_reg_year.getSelectedItem();

						put("use_registration_month_filter", "1");
						put("registration_month_filter_month", month_);
						put("registration_month_filter_year", year_);
					}
					if (manager_surname_check.isChecked()) {
						String surname = manager_surname_field.getText().toString();
						// An empty surname or manager id leaves out both the value and its use_
						// flag, even when the option is checked.
						if (!surname.isEmpty()) {
							put("use_surname_filter", "1");
							put("surname_filter", surname);
						}
					}
					if (manager_check.isChecked()) {
						String matcher = manager_id_field.getText().toString();
						if (!matcher.isEmpty()) {
							put("use_for_manager_id", "1");
							put("for_manager_id", matcher);
						}
					}
					if (first_line_check.isChecked()) {
						put("first_line", "1");
					}
					if (clean1_check.isChecked()) {
						put("clean1", "1");
					}
					if (clean2_check.isChecked()) {
						put("clean2", "1");
					}
					// These three flags reflect the checks as possibly just cleared above, so each
					// is sent only with a non-empty list.
					if (manager_city_check.isChecked()) {
						put("use_cities", "1");
					}
					if (manager_exclude_check.isChecked()) {
						put("use_exclusions", "1");
					}
					if (manager_qualification_check.isChecked()) {
						put("use_quals", "1");
					}
					if (with_tickets_check.isChecked()) {
						put("with_tickets", "1");
					}
				}}, cities, exclusions, quals);
			}
		});
	}

	/**
	 * Returns null for text that does not parse, including empty and null input, and for any value
	 * below 0.01, such as zero, negatives or NaN. For example, "0.005" gives null and "1" gives
	 * 1.0.
	 */
	private static Double getValidPV(String value) {
		try {
			Double d = Double.parseDouble(value);
			return d >= 0.01 ? d : null;
		} catch (Exception ignore) {
			return null;
		}
	}

	/**
	 * Boolean twin of getValidPV with the same 0.01 threshold, used when building the web URL.
	 */
	private static boolean isValidPV(String value) {
		try {
			return Double.parseDouble(value) >= 0.01;
		} catch (Exception ignore) {
			return false;
		}
	}

	private void addCity(City city) {
		// A null pick is ignored, so nothing is added and the search field keeps its text.
		if (city == null) {
			return;
		}
		DownlineFilterCityItem item = new DownlineFilterCityItem(getContext());
		item.setCity(city);
		item.setOnCloseButtonClickListener(onCityCloseButtonClickListener);

		// Inserting at the search field's index places each new city just before it, so the field
		// stays after all city items.
		manager_city_layout.addView(item, manager_city_layout.indexOfChild(search_field_city_view));
		// Clears the search field so the next city can be picked.
		search_field_city_view.setCity(null);
	}

	/**
	 * Removes from manager_city_layout the view the click is delivered for; the submit path then
	 * no longer counts that city.
	 */
	private View.OnClickListener
			onCityCloseButtonClickListener = view -> manager_city_layout.removeView(view);

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing stops later request events from touching this fragment's views or pushing
		// fragments after it is gone.
		if (downline2_observer != null) downline2_observer.dispose();
	}
}
