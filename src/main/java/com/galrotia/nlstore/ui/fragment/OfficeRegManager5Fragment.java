/*
 * Final step of manager registration. It shows the registered person's full name from the
 * RegisterManagerRequest argument, plus the new id and any client card numbers from the
 * AuthSelfRegisterResponse that RegisterVM still holds from step 4. A back button returns to the
 * office screen through MainActivity. Without the request argument, no view is bound and the back
 * button does nothing.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.registration.AuthSelfRegisterResponse;
import com.galrotia.nlstore.module.user.registration.RegisterManagerRequest;
import com.galrotia.nlstore.module.user.registration.RegisterVM;
import com.galrotia.nlstore.ui.activity.MainActivity;

import java.util.List;
import java.util.Locale;

public class OfficeRegManager5Fragment extends Fragment {

    private NLApp app;
    private RegisterVM registerVM;
    private TextView name_view;
    private TextView id_view;
    private TextView client_card_view;
    private View back_button;

    @Override
    public View onCreateView(
       LayoutInflater inflater,
       ViewGroup container,
       Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_reg_manager_5, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = (NLApp) getActivity().getApplication();
        app.getAnalyticsVM().screen_view(getActivity(), R.string.ga_successful_register_manager_screen);
        registerVM = app.getRegisterVM();
        // Read once at view creation. If it is null, the id shows as blank and the card line is
        // hidden.
        final AuthSelfRegisterResponse response = registerVM.get_auth_self_register_response();

        final Bundle bundle = getArguments();
        if (bundle == null) {return;}
        final RegisterManagerRequest request = (RegisterManagerRequest)bundle.getSerializable(OfficeRegManager4Fragment.ARGUMENTS_TAG);
        if (request == null) {return;}

        name_view = view.findViewById(R.id.name_view);
        id_view = view.findViewById(R.id.id_view);
        client_card_view = view.findViewById(R.id.client_card_view);
        back_button = view.findViewById(R.id.back_button);

        name_view.setText(request.getFullName());
        id_view.setText("ID: " + (response == null ? "" : response.id));
        final String client_number = response == null ? null : response.client_card;
        final List<String> client_numbers = response == null ? null : response.clients_card;
        // A non-empty card list takes precedence over the single card field. Its numbers are
        // joined with ", ".
        if (client_numbers != null && !client_numbers.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String number : client_numbers) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(number);
            }
            // The plural form is chosen by the list size. For example, two cards "A1" and "B2"
            // give the joined text "A1, B2" with quantity 2.
            client_card_view.setText(String.format(
               Locale.getDefault(),
               getResources().getQuantityString(R.plurals.office_reg_manager_finish_clients_card,
                  client_numbers.size()),
               builder.toString()));
            client_card_view.setVisibility(View.VISIBLE);
        } else if (client_number != null && !client_number.trim().isEmpty()) {
            client_card_view.setText(String.format(
               Locale.getDefault(),
               getResources().getQuantityString(R.plurals.office_reg_manager_finish_clients_card,
                  1),
               client_number));
            client_card_view.setVisibility(View.VISIBLE);
        } else {
            // The card line is hidden when neither the list nor the single card has a value.
            client_card_view.setVisibility(View.GONE);
        }

        // Only a MainActivity host can navigate back; under any other host the tap does nothing.
        back_button.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).goOfficeFragment();
            }
        });
    }
}
