/*
 * Asks for a club card number and, through the shared RegisterVM, requests registration metadata
 * for that card or for no card. The button handlers only send the request. The answer arrives
 * later as a REG_METADATA event on RegisterVM's observable. On success the next screen,
 * OfficeRegManager3Fragment, is added to MainActivity; otherwise the response error is shown. The
 * subscription is held in reg_observer from onViewCreated until onDestroy.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.registration.RegisterMetadata;
import com.galrotia.nlstore.module.user.registration.RegisterVM;
import com.galrotia.nlstore.ui.activity.MainActivity;

import io.reactivex.disposables.Disposable;

public class OfficeRegManager2Fragment extends Fragment {

    private RegisterVM registerVM;
    private EditText client_club_id_field;
    private View client_club_client_button;
    private View not_client_club_client_button;
    /**
     * Set in onViewCreated and kept across view re-creation, because it is disposed only in
     * onDestroy.
     */
    private Disposable reg_observer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_reg_manager_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((NLApp)getActivity().getApplication()).getAnalyticsVM().screen_view(getActivity(), R.string.ga_input_card_number_screen);

        registerVM = ((NLApp)getActivity().getApplication()).getRegisterVM();

        client_club_id_field = view.findViewById(R.id.client_club_id_field);
        client_club_client_button = view.findViewById(R.id.client_club_client_button);
        not_client_club_client_button = view.findViewById(R.id.not_client_club_client_button);

        // A fragment instance can get onViewCreated again after its view is rebuilt. Disposing
        // first keeps a single subscriber, so one event adds one next screen.
        if(reg_observer != null) {
            reg_observer.dispose();
        }
        reg_observer = registerVM.observable.subscribe((event)-> {
            // Other RegisterVM events on the shared stream are ignored here.
            if (event == RegisterVM.Event.REG_METADATA) {
                // The result is read back from RegisterVM; a null response is dropped without
                // feedback.
                RegisterMetadata response = registerVM.get_reg_metadata_response();
                if(response != null) {
                    if(response.isOk()) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).addFragment(new OfficeRegManager3Fragment());
                        }
                    } else {
                        Toast.makeText(getContext(), response.error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        client_club_client_button.setOnClickListener(v -> {
            String card_id = client_club_id_field.getText().toString();
            // An empty field does not send a request; it only shows a prompt.
            if(card_id.isEmpty()) {
                Toast.makeText(getContext(), "Введите номер карты", Toast.LENGTH_LONG).show();
            } else {
                registerVM.fetch_reg_metadata(card_id);
            }
        });
        not_client_club_client_button.setOnClickListener((v)->{
           //no card case
           registerVM.fetch_reg_metadata("");
        });

    }

    @Override
    public void onDestroy() {
        // Also clears the subscription when the fragment is destroyed without its view being
        // re-created.
        if(reg_observer != null) {
            reg_observer.dispose();
        }
        super.onDestroy();
    }
}
