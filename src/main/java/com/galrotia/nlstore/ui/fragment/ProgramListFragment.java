/*
 * Shows a screen of program cards and starts one program activity per button. When the view is
 * created it logs a screen view through the application's analytics object. It then loads four
 * drawable backgrounds into image views through Picasso, each with the same corner radius and TOP
 * type. It also wires six buttons, each to one activity class.
 */
package com.galrotia.nlstore.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.ui.activity.ProgramBalanceActivity;
import com.galrotia.nlstore.ui.activity.ProgramDryFemaleActivity;
import com.galrotia.nlstore.ui.activity.ProgramDryMaleActivity;
import com.galrotia.nlstore.ui.activity.ProgramMassFemaleActivity;
import com.galrotia.nlstore.ui.activity.ProgramMassMaleActivity;
import com.galrotia.nlstore.ui.activity.ProgramStartActivity;
import com.galrotia.nlstore.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

public class ProgramListFragment extends Fragment {
    /**
     * The framework re-creates fragments through this no-argument constructor, for example after a
     * configuration change, so it must stay public and take no arguments.
     */
    public ProgramListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here too would add it twice.
        View root = inflater.inflate(R.layout.fragment_program_list, container, false);

        return root;
    }

    /**
     * Runs after onCreateView has returned the root, so every findViewById below searches that
     * inflated layout. Casting getApplication() to NLApp requires that class to be the app's
     * Application class, or this throws ClassCastException.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((NLApp) getActivity().getApplication()).getAnalyticsVM().screen_view(getActivity(),
                R.string.ga_program_screen);

        // Pixel size of the dimension resource, computed once and shared by the four
        // transformations below.
        int conner_radius =
                getResources().getDimensionPixelSize(R.dimen.conner_radius);
        RoundedTransformation.Type top = RoundedTransformation.Type.TOP;
        ImageView imageView = (ImageView) view.findViewById(R.id.img1234);
        // fit() defers the load until the ImageView has been laid out and has a size. centerCrop()
        // then fills that size and crops the overflow. The transformation is applied to the
        // cropped bitmap. The next three loads repeat this with other drawables and views.
        Picasso.get()
                .load(R.drawable.background_program_ed_start)
                .fit()
                .centerCrop()
                .transform(new RoundedTransformation(conner_radius, top))
                .into(imageView);
        ImageView imageView1 = (ImageView) view.findViewById(R.id.img123456);
        Picasso.get()
                .load(R.drawable.background_program_ed_balance)
                .fit()
                .centerCrop()
                .transform(new RoundedTransformation(conner_radius, top))
                .into(imageView1);
        ImageView imageView3 = (ImageView) view.findViewById(R.id.img1234567);
        Picasso.get()
                .load(R.drawable.background_program_drying)
                .fit()
                .centerCrop()
                .transform(new RoundedTransformation(conner_radius, top))
                .into(imageView3);
        ImageView imageView4 = (ImageView) view.findViewById(R.id.img12345678);
        Picasso.get()
                .load(R.drawable.background_program_mass)
                .fit()
                .centerCrop()
                .transform(new RoundedTransformation(conner_radius, top))
                .into(imageView4);

        // Each click builds an explicit Intent for one activity class. getContext() is non-null
        // here because clicks only reach a view while the fragment is attached.
        view.findViewById(R.id.start_button_program_start).setOnClickListener(
                v -> startActivity(new Intent(getContext(), ProgramStartActivity.class)));

        view.findViewById(R.id.start_button_program_balance).setOnClickListener(
                v -> startActivity(new Intent(getContext(), ProgramBalanceActivity.class)));

        view.findViewById(R.id.start_button_program_dry_m).setOnClickListener(
                v -> startActivity(new Intent(getContext(), ProgramDryMaleActivity.class)));

        view.findViewById(R.id.start_button_program_dry_f).setOnClickListener(
                v -> startActivity(new Intent(getContext(), ProgramDryFemaleActivity.class)));

        view.findViewById(R.id.start_button_program_mass_m).setOnClickListener(
                v -> startActivity(new Intent(getContext(), ProgramMassMaleActivity.class)));

        view.findViewById(R.id.start_button_program_mass_f).setOnClickListener(
                v -> startActivity(new Intent(getContext(), ProgramMassFemaleActivity.class)));
    }
}
