/*
 * Fourth step of manager registration: a read-only summary of the RegisterManagerRequest from step
 * 3, split into mentor, personal and contact sections of OfficeRegFinalView rows, plus a button
 * that submits request.registrationData() through RegisterVM. Results arrive through
 * RegisterVM.observable. On a REG_MANAGER event the fragment reads the AuthSelfRegisterResponse
 * the view model holds. A successful response opens OfficeRegManager5Fragment with the same
 * request, and a failed one shows its errors in a toast. The subscription is kept in reg_observer
 * from onViewCreated until onDestroy.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.module.user.registration.AuthSelfRegisterResponse;
import com.galrotia.nlstore.module.user.registration.RegisterManagerRequest;
import com.galrotia.nlstore.module.user.registration.RegisterVM;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.view.OfficeRegFinalView;
import com.galrotia.nlstore.utils.DateUtils;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class OfficeRegManager4Fragment extends Fragment {
    /**
     * The argument key is shared with step 3, which writes it, and step 5, which reads it.
     */
    public static final String ARGUMENTS_TAG = "ARGUMENTS_TAG";
    /**
     * Formats the agreement date as day, month and four-digit year separated by dots. The default
     * locale is taken when the class loads.
     */
    private static final SimpleDateFormat date_format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    private UserVM userVM;
    private RegisterVM registerVM;
    private NLApp app;
    private ViewGroup mentor_layout;
    private ViewGroup personal_layout;
    private ViewGroup contacts_layout;
    private View registration_button;
    private Disposable reg_observer;

    @Override
    public View onCreateView(
       LayoutInflater inflater,
       ViewGroup container,
       Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_reg_manager_4, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = (NLApp) getActivity().getApplication();
        app.getAnalyticsVM().screen_view(getActivity(), R.string.ga_check_register_manager_screen);

        userVM = app.getUserVM();
        final Profile profile = userVM.profile();
        registerVM = app.getRegisterVM();
        // One instant feeds both the agreement date and the registration month, so the two always
        // agree.
        final Calendar now = Calendar.getInstance();

        final RegisterManagerRequest request = (RegisterManagerRequest)getArguments().getSerializable(ARGUMENTS_TAG);
        // Both the UserVM profile and the request are required. If either is missing, nothing is
        // bound and the registration button gets no listener. Step 3 can proceed while its profile
        // is still null.
        if (profile == null || request == null) {return;}

        mentor_layout = view.findViewById(R.id.mentor_layout);
        personal_layout = view.findViewById(R.id.personal_layout);
        contacts_layout = view.findViewById(R.id.contacts_layout);
        registration_button = view.findViewById(R.id.registration_button);

        // Each section is cleared first so it contains only the rows added here.
        mentor_layout.removeAllViews();
        mentor_layout.addView(new OfficeRegFinalView(getContext(), "ID", profile.id));
        mentor_layout.addView(new OfficeRegFinalView(getContext(), "Имя", profile.full_name));
        mentor_layout.addView(new OfficeRegFinalView(
           getContext(),
           "Дата заключения соглашения",
           date_format.format(now.getTime())));
        mentor_layout.addView(new OfficeRegFinalView(
           getContext(),
           "Месяц регистрации",
           DateUtils.getMonthStr(getContext(), now) + " " + now.get(Calendar.YEAR)));

        personal_layout.removeAllViews();
        personal_layout.addView(new OfficeRegFinalView(getContext(), "Фамилия", request.surname));
        personal_layout.addView(new OfficeRegFinalView(getContext(), "Имя", request.name));
        // The birthdate is null when step 3 had neither a parsed nor a picked date, so it shows as
        // an empty value.
        personal_layout.addView(new OfficeRegFinalView(
           getContext(),
           "Дата рождения",
           request.birthdate == null ? "" : DateUtils.DATE_FORMAT.format(request.birthdate.getTime())));
        // The sex flag comes from step 3's male switch: true shows male, false shows female.
        personal_layout.addView(new OfficeRegFinalView(
           getContext(),
           "Пол",
           request.sex ? "Мужской" : "Женский"));

        contacts_layout.removeAllViews();
        // Prefers the listed city's name, then the manually entered city, then "-".
        final String city_name = request.city_name != null ? request.city_name :
           (request.other_city != null ? request.other_city : "-");
        contacts_layout.addView(new OfficeRegFinalView(getContext(), "Населенный пункт", city_name));
        contacts_layout.addView(new OfficeRegFinalView(getContext(), "Телефон мобильный", request.mobile));
        contacts_layout.addView(new OfficeRegFinalView(getContext(), "Email", request.email));

        registration_button.setOnClickListener(v -> registerVM.register_manager(request.registrationData()));

        // onViewCreated can run again on the same instance when its view is rebuilt, while
        // onDestroy runs once. Disposing first keeps a single handler, so one event cannot push
        // two step-5 screens.
        if (reg_observer != null) {
            reg_observer.dispose();
        }
        // Events other than REG_MANAGER are ignored. A null response is also ignored, so nothing
        // visible happens in that case.
        reg_observer = registerVM.observable.subscribe(event -> {
            if (event == RegisterVM.Event.REG_MANAGER) {
                AuthSelfRegisterResponse response = registerVM.get_auth_self_register_response();
                if (response != null) {
                    if (response.isOk()) {
                        //go to screen 5
                        final Fragment frg = new OfficeRegManager5Fragment();
                        Bundle frg_bundle = new Bundle();
                        frg_bundle.putSerializable(ARGUMENTS_TAG, request);
                        frg.setArguments(frg_bundle);

                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            ((MainActivity)activity).addFragment(frg);
                        }
                    } else {
                        String errors = response.getErrors();
                        // Falls back to a generic error text when the response carries no error
                        // string.
                        Toast.makeText(getContext(), errors == null ? "Ошибка" : errors, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Disposal is tied to the fragment's destruction rather than its view's, matching the single
     * subscription kept across view rebuilds.
     */
    @Override
    public void onDestroy() {
        if (reg_observer != null) {
            reg_observer.dispose();
        }
        super.onDestroy();
    }
}
