/*
 * Runs the CIC registration step. The button sends the agreement checkbox state to
 * RegisterVM.create_cic, and a subscription to the VM's observable handles CIC_CREATE events.
 * While the VM reports progress, the progress layout shows. When it finishes, a successful
 * response swaps step 1 for step 2, and any other outcome shows the server's error text, or a
 * generic error, in a toast.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.registration.CicCreateResponse;
import com.galrotia.nlstore.module.user.registration.RegisterVM;

import io.reactivex.disposables.Disposable;

public class OfficeRegCicFragment extends Fragment {
	private Disposable cic_observer;
	private RegisterVM registerVM;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The VM comes from the application object, not from this fragment.
		registerVM = ((NLApp)getActivity().getApplication()).getRegisterVM();
		return inflater.inflate(R.layout.fragment_office_reg_cic, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final CheckBox isAgreeBox = view.findViewById(R.id.cic_registration_check);

		// The checkbox is read at click time and its value passed on; the agreement is not checked
		// here.
		view.findViewById(R.id.cic_registration_button).setOnClickListener(v -> registerVM.create_cic(isAgreeBox.isChecked()));

		final View step1_layout = view.findViewById(R.id.layout_step1);
		final View step2_layout = view.findViewById(R.id.layout_step2);
		final View progress_layout = view.findViewById(R.id.layout_progress);

		// Disposes a subscription from an earlier view so only one listener updates the layouts.
		if (cic_observer != null) {
			cic_observer.dispose();
		}
		cic_observer = registerVM.observable.subscribe(event -> {
			// Events of other types are ignored.
			if (event == RegisterVM.Event.CIC_CREATE) {
				if (registerVM.progress_cic_create()) {
					progress_layout.setVisibility(View.VISIBLE);
				} else {
					progress_layout.setVisibility(View.GONE);
					CicCreateResponse response = registerVM.get_cic_create_response();
					// A null response after progress ends is shown as an unknown error.
					if (response == null) {
						Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
					} else {
						if (response.is_ok()) {
							step1_layout.setVisibility(View.GONE);
							step2_layout.setVisibility(View.VISIBLE);

						} else {
							String errors = response.get_errors();
							if (errors == null || errors.isEmpty()) {
								errors = getContext().getString(R.string.error_unknown);
							}
							Toast.makeText(getContext(), errors, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cic_observer != null) {
			cic_observer.dispose();
		}
	}
}
