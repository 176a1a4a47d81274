/*
 * Lets the user pick a sum and a one-time or monthly mode, then confirm or cancel an entry through
 * the sun city view model. The choices live in the view model: the switch sets the type, while
 * option tiles and the free-amount field set the chosen sum or the other sum. onResume restores
 * that state, subscribes to the view model's subject and requests fresh data. Each emission
 * toggles the progress frame, rebuilds the option tiles when asked, locks the form while an active
 * entry exists, and shows errors or the fnx dialog. The button opens a confirmation dialog whose
 * OK either posts a new entry or deletes the active one.
 */
package com.galrotia.nlstore.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.sun_city.SunCityActive;
import com.galrotia.nlstore.module.sun_city.SunCityVM;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SunCityFragment extends Fragment implements View.OnClickListener {

    /**
     * Tag key that marks option tiles with their sum. Views without it, such as the amount field,
     * are handled by id in onClick.
     */
    private final static int SUM_TAG = R.id.suncity_sum_tag;

    private SwitchCompat sunny_city_switch;
    private TextView sunny_city_switch_op1;
    private TextView sunny_city_switch_op2;
    private EditText sunny_city_another_amount_et;
    private Button sunny_city_button;
    private ViewGroup      sunny_city_options_column_1,
                    sunny_city_options_column_2,
                    sunny_city_options_column_3;

    private View sunny_city_progress_frame;

    private SunCityVM sunCityVM;
    private Disposable disposable;

    /**
     * Views that take part in single selection. The amount field is always the first entry, and
     * option tiles are appended each time the options are rebuilt.
     */
    private final ArrayList<View> selectable_views = new ArrayList<>();

    private AlertDialog confirm_dialog, fnx_dialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        sunCityVM = ((NLApp) getActivity().getApplication()).getSunCityVM();

        return inflater.inflate(R.layout.fragment_suncity, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sunny_city_switch_op1 = view.findViewById(R.id.sunny_city_switch_op1);
        sunny_city_switch_op2 = view.findViewById(R.id.sunny_city_switch_op2);
        sunny_city_switch     = view.findViewById(R.id.sunny_city_switch);
        sunny_city_options_column_1 = view.findViewById(R.id.sunny_city_options_column_1);
        sunny_city_options_column_2 = view.findViewById(R.id.sunny_city_options_column_2);
        sunny_city_options_column_3 = view.findViewById(R.id.sunny_city_options_column_3);
        sunny_city_another_amount_et = view.findViewById(R.id.sunny_city_another_amount_et);
        sunny_city_button = view.findViewById(R.id.sunny_city_button);
        sunny_city_progress_frame = view.findViewById(R.id.sunny_city_progress_frame);

        sunny_city_switch_op1.setOnClickListener(this);
        sunny_city_switch_op2.setOnClickListener(this);

        sunny_city_another_amount_et.setOnClickListener(this);

        // Focusing the amount field marks it as selected, which also deselects every option tile.
        sunny_city_another_amount_et.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) select(v); });
        sunny_city_another_amount_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                                                               }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only typing while the field is selected updates the other sum. An option click
                // deselects the field before its setText runs, so copying the option's sum into
                // the field does not overwrite the other sum.
                if (sunny_city_another_amount_et.isSelected()) {
                    sunCityVM.setSumOther(parseSumFromString(editable.toString()));
                }
            }
        });

        selectable_views.add(sunny_city_another_amount_et);

        // Checked selects the second label and type 2; unchecked selects the first label and type
        // 1, so the labels act as a two-way control around the switch.
        sunny_city_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sunny_city_switch_op1.setSelected(!isChecked);
            sunny_city_switch_op2.setSelected(isChecked);
            sunCityVM.setType(isChecked ? 2 : 1 );
        });

        sunny_city_button.setOnClickListener(this);

        confirm_dialog = new AlertDialog.Builder(getContext())
                .setPositiveButton(R.string.sunny_city_dialog_ok, (dialogInterface, i) -> {
                    // With no active entry, OK creates one; otherwise it deletes the active one.
                    // One dialog serves both cases because its message is set on each button
                    // press.
                    if (sunCityVM.getActive() == null) sunCityVM.postSC();
                    else sunCityVM.deleteSC();

                    dialogInterface.dismiss();
                })
                .setNegativeButton(R.string.sunny_city_dialog_cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                .create();

        fnx_dialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.sunny_city_dialog_fnx)
                .setPositiveButton(R.string.sunny_city_dialog_ok, (dialogInterface, i) -> dialogInterface.dismiss())
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        switch(sunCityVM.getType()) {
            // Any other type value leaves the switch as it is.
            case 2 : { sunny_city_switch.setChecked(true); break; }
            case 1 : { sunny_city_switch.setChecked(false); break; }
        }

        // A null choice clears every selection. Otherwise the view whose tag equals the stored sum
        // is selected, compared with equals because both are boxed Integers.
        Integer selected_sum = sunCityVM.getSumChoices();
        if (selected_sum == null) {
            select(null);
        } else for (View view : selectable_views) {
            Integer tag = (Integer) view.getTag(SUM_TAG);
            if (tag != null && tag.equals(selected_sum)) {
                select(view);
                break;
            }
        }

        Integer sum_other = sunCityVM.getSumOther();
        if (sum_other != null) {
            sunny_city_another_amount_et.setText(String.format(Locale.getDefault(),"%d", sum_other));
        }

        // Drops any earlier subscription so that only one observer updates this view.
        if (disposable != null) disposable.dispose();

        disposable = sunCityVM.getSubject().subscribe(refresh -> {

            sunny_city_progress_frame.setVisibility(sunCityVM.isProgress() ? View.VISIBLE : View.GONE);

            // A true emission means the choice list changed and the tiles must be rebuilt; false
            // only refreshes state.
            if (refresh) {
                List<Integer> choices = sunCityVM.getChoices();

                removeOptionViews();

                for (int i = 0; choices != null && i < choices.size(); i++) {
                    ViewGroup parent;
                    // Deals tiles round-robin: i = 0, 3, 6 go to column 1; i = 1, 4 go to column
                    // 2; i = 2, 5 go to column 3. The default label shares case 1 only so that
                    // parent always has a value, since i%3+1 is always 1 to 3.
                    switch(i%3+1) { default:
                        case 1: parent = sunny_city_options_column_1; break;
                        case 2: parent = sunny_city_options_column_2; break;
                        case 3: parent = sunny_city_options_column_3; break;
                    }
                    View.inflate(getContext(), R.layout.item_suncity_option, parent);
                    // View.inflate with a parent attaches the new item and returns the parent, so
                    // the new tile is taken as the parent's last child.
                    initOptionView((TextView) parent.getChildAt(parent.getChildCount() - 1), choices.get(i));
                }
            }

            SunCityActive active = sunCityVM.getActive();
            if (active != null) {
                // intValue truncates the active sum to an int before it is matched against the
                // integer tile tags.
                Integer active_sum = active.sum_r.intValue();

                for (View view : selectable_views) {
                    Integer tag = (Integer) view.getTag(SUM_TAG);
                    if (tag != null && tag.equals(active_sum)) {
                        select(view);
                        break;
                    }
                }

                sunny_city_another_amount_et.setText(String.format(Locale.getDefault(),"%d", active_sum));
                sunny_city_button.setText(getText(R.string.sunny_city_button_cancel));
                sunny_city_button.setBackgroundResource(R.drawable.sun_city_option_button_cancel);
                // While an entry is active the form is locked, but the button stays enabled so it
                // can start the cancellation.
                setEnabled(false);
            } else {
                sunny_city_button.setText(getText(R.string.sunny_city_button));
                sunny_city_button.setBackgroundResource(R.drawable.sun_city_option_button);
                setEnabled(true);
            }

            String error = sunCityVM.getErrorMessage();
            if (error != null) {
                Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                // Clearing after showing stops the same error from appearing again on the next
                // emission.
                sunCityVM.clearError();
            }

            if (sunCityVM.isFnx()) {
                fnx_dialog.show();
                sunCityVM.clearFnx();
            }
        });

        // Called after subscribing, so the updates this request leads to reach the observer set up
        // above.
        sunCityVM.getSC();
    }

    /**
     * Registers the tile for selection, labels it with the formatted sum, and tags it so that
     * onClick treats it as an option.
     */
    private void initOptionView(TextView textView, int sum) {
        selectable_views.add(textView);
        textView.setText(String.format(Locale.getDefault(), getString(R.string.sunny_city_option_rub), sum));
        textView.setOnClickListener(this);
        textView.setTag(SUM_TAG, sum);
    }

    /**
     * Clearing the list along with the columns keeps removed tiles out of selection, and re-adding
     * the amount field keeps it selectable.
     */
    private void removeOptionViews() {
        sunny_city_options_column_1.removeAllViews();
        sunny_city_options_column_2.removeAllViews();
        sunny_city_options_column_3.removeAllViews();
        selectable_views.clear();
        selectable_views.add(sunny_city_another_amount_et);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the subscription in onResume so that emissions stop updating this view while
        // it is paused.
        if (disposable != null) disposable.dispose();
    }

    @Override
    public void onClick(View view) {
        // For option tiles, select runs first so the amount field is deselected before its text
        // changes (see afterTextChanged); the sum is then stored as the chosen one.
        if (view.getTag(SUM_TAG) != null) {
            select(view);
            Integer sum = (Integer) view.getTag(SUM_TAG);

            sunny_city_another_amount_et.setText(String.format(Locale.getDefault(),"%d", sum));
            sunCityVM.setSumChoices(sum);
        } else switch (view.getId()) {

            case R.id.sunny_city_button : {
                // A chosen option sum takes precedence over the typed other sum.
                int sum = sunCityVM.getSumChoices() != null ? sunCityVM.getSumChoices() : sunCityVM.getSumOther();
                String message ;

                // The cancel text is used while an entry is active; otherwise the one-time text
                // (type 1) or the monthly text (any other type) is filled in with the sum.
                if (sunCityVM.getActive() != null) {
                    message = getString(R.string.sunny_city_dialog_monthly_cancel);
                } else if (sunCityVM.getType() == 1) {
                    message = String.format(Locale.getDefault(), getString(R.string.sunny_city_dialog_once), sum);
                } else {
                    message = String.format(Locale.getDefault(), getString(R.string.sunny_city_dialog_monthly), sum);
                }

                confirm_dialog.setMessage(message);
                confirm_dialog.show();
                break;
            }

            case R.id.sunny_city_switch_op1 : {
                sunny_city_switch.setChecked(false);
                break;
            } case R.id.sunny_city_switch_op2 : {
                sunny_city_switch.setChecked(true);
                break;
            } case R.id.sunny_city_another_amount_et : {
                // Tapping a field that already has focus does not fire the focus listener, so
                // selection and the typed sum are applied here as well.
                select(view);
                try { sunCityVM.setSumOther(parseSumFromString(sunny_city_another_amount_et.getText().toString())); }
                catch (NumberFormatException ignore) {}
                break;
            } default : break;
        }
    }

    private void select(View selected_view) {
        // Passing null deselects every view.
        for (View view : selectable_views) view.setSelected(selected_view != null && view == selected_view);
    }

    private void setEnabled(boolean flag) {
        // Locks the option tiles, the amount field, the switch and both labels, but not the submit
        // button.
        for (View view : selectable_views) view.setEnabled(flag);
        sunny_city_switch.setEnabled(flag);
        sunny_city_switch_op1.setEnabled(flag);
        sunny_city_switch_op2.setEnabled(flag);
    }

    /**
     * Parses the text as a float and truncates toward zero, so "150.9" becomes 150 and "-2.5"
     * becomes -2; empty or unparsable text yields 0.
     */
    private int parseSumFromString(String source) {
        float result;
        try { result = Float.parseFloat(source); }
        catch (Exception e) { return 0; }

        return (int) result;
    }
}
