/*
 * Shows the agreement for registering a new client, behind a header that expands and collapses it,
 * and leads on to the card-number screen. The continue button does nothing unless the agreement
 * box is ticked. When it is ticked and the host is MainActivity, a new OfficeRegManager2Fragment
 * is added. A screen-view analytics event is sent each time the view is created.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.ui.activity.MainActivity;

public class OfficeRegManager1Fragment extends Fragment {

    private View agreement_expandable_button;
    private View icon_expand_more;
    private View icon_expand_less;
    private View agreement_expandable_content;
    private CompoundButton agree_check;
    private View agree_button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_reg_manager_1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((NLApp)getActivity().getApplication()).getAnalyticsVM().screen_view(getActivity(), R.string.ga_agreement_screen);

        agreement_expandable_button = view.findViewById(R.id.agreement_expandable_button);
        icon_expand_more = view.findViewById(R.id.icon_expand_more);
        icon_expand_less = view.findViewById(R.id.icon_expand_less);
        agreement_expandable_content = view.findViewById(R.id.agreement_expandable_content);
        agree_check = view.findViewById(R.id.agree_check);
        agree_button = view.findViewById(R.id.agree_button);

        agreement_expandable_button.setOnClickListener((v)->{
            // The current visibility of the content is the only state, so each click flips between
            // expanded and collapsed.
            boolean isExpand = agreement_expandable_content.getVisibility() == View.VISIBLE;
            agreement_expandable_content.setVisibility(isExpand ? View.GONE : View.VISIBLE);
            // The two icons mirror the content: the expand-more icon shows while collapsed, the
            // expand-less icon while expanded.
            icon_expand_more.setVisibility(isExpand ? View.VISIBLE : View.GONE);
            icon_expand_less.setVisibility(isExpand ? View.GONE : View.VISIBLE);
        });

        agree_button.setOnClickListener((v) -> {
            // An unticked box makes the click silent, with no message.
            if(!agree_check.isChecked()) return;

            FragmentActivity activity = getActivity();
            // With any other host activity, the click does nothing.
            if(activity instanceof MainActivity) {
                ((MainActivity)activity).addFragment(new OfficeRegManager2Fragment());
            }
        });

    }
}
