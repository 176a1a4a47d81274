/*
 * Shows a form for picking a month and a year, then opens a statement page for that period. When
 * the view is created it logs a screen view and wires a toggle that shows or hides a legend. It
 * also fills two spinners, preselecting the month and year from the manager info held by the user
 * view model, or from the current date when that info is null. Pressing the perform button builds
 * an API URL from the chosen period. It passes that URL to MainActivity inside a new WebFragment,
 * and does nothing if the host activity is of another type.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.ManagerInfoResponse;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class OfficeStatementFragment extends Fragment {

    private Spinner spinner_month;
    private Spinner spinner_year;

    private View perform_button;

    private View legend_view_2, icon_expand_more_2, icon_expand_less_2;
    private View expandable_button_2;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_statement, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();

        ((NLApp) activity.getApplication()).getAnalyticsVM().screen_view(activity, R.string.ga_personal_open_statement);

        spinner_month = view.findViewById(R.id.spinner_month);
        spinner_year = view.findViewById(R.id.spinner_year);
        perform_button = view.findViewById(R.id.perform_button);

        // User VM
        ManagerInfoResponse managerInfoResponse = ((NLApp) activity.getApplication()).getUserVM().getManagerInfoResponse();

        expandable_button_2 = view.findViewById(R.id.expandable_button_2);
        icon_expand_more_2 = view.findViewById(R.id.icon_expand_more_2);
        icon_expand_less_2 = view.findViewById(R.id.icon_expand_less_2);
        legend_view_2 = view.findViewById(R.id.legend_view_2);

        // Toggles the legend, and the two arrow icons always show the opposite state: the "more"
        // icon while the legend is hidden, the "less" icon while it is shown.
        expandable_button_2.setOnClickListener(v -> {
            if (legend_view_2.getVisibility() == View.VISIBLE) {
                legend_view_2.setVisibility(View.GONE);
                icon_expand_more_2.setVisibility(View.VISIBLE);
                icon_expand_less_2.setVisibility(View.GONE);
            } else {
                legend_view_2.setVisibility(View.VISIBLE);
                icon_expand_more_2.setVisibility(View.GONE);
                icon_expand_less_2.setVisibility(View.VISIBLE);
            }
        });

        Calendar calendar = Calendar.getInstance();
        // With no manager info the current calendar year is used, and this year also becomes the
        // top entry of the year list below.
        int selectedYear = managerInfoResponse == null ? calendar.get(Calendar.YEAR) : managerInfoResponse.year;

        int selectedMonth = managerInfoResponse == null ? calendar.get(Calendar.MONTH) : managerInfoResponse.month - 1; //Нумерация с единицы, в календаре 0

        ArrayList<String> months_list = DateUtils.getMonthList(getContext());
        spinner_month.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_spinner, months_list));
        // The spinner position serves as a zero-based month index, both here and again when the
        // button is pressed.
        spinner_month.setSelection(selectedMonth);

        ArrayList<Integer> years_list = new ArrayList<>();
        // Years run downward from selectedYear to 2003 inclusive. No selection is set, so the
        // spinner starts on position 0, which is selectedYear itself.
        for (int i = selectedYear; i >= 2003; i--) { years_list.add(i); }
        spinner_year.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_spinner, years_list));

        perform_button.setOnClickListener((new_view) -> {

            getFragmentManager().beginTransaction();
            Fragment webViewFragment = new WebFragment();
            Bundle args = new Bundle();
            // Turns the zero-based position back into a one-based month, so position 2 with year Y
            // produces the query period=3-Y.
            int month = spinner_month.getSelectedItemPosition() + 1;
            // The adapter holds Integer items, so the selected item unboxes straight to the year.
            int year = (int) spinner_year.getSelectedItem();
            args.putString("url_tag",getString(R.string.base_url_api) + "manager-statement/?period=" +
                    month + "-" + year);
            webViewFragment.setArguments(args);

            FragmentActivity mainActivity = getActivity();
            // Only MainActivity can show the web fragment; with any other host the click has no
            // visible effect.
            if (mainActivity instanceof MainActivity) {
                ((MainActivity) mainActivity).addFragment(webViewFragment);
            }
        });
    }

}
