/*
 * Builds a program detail screen where a back button closes the activity and a header image is
 * loaded with rounded corners. Five period buttons choose which one of five period views is shown,
 * and two sections expand or collapse on tap. The only state is the views' own visibility, reached
 * through local references that the click lambdas capture in onCreate. Changing period or
 * expanding a section posts a smooth scroll, so positions are read after the new layout.
 */
package com.galrotia.nlstore.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.utils.RoundedTransformation;
import com.galrotia.nlstore.utils.ViewUtils;
import com.squareup.picasso.Picasso;

public class ProgramEDnSlimActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_ed_n_slim);
        findViewById(R.id.back_button).setOnClickListener(view -> finish());

        ScrollView scrollView = findViewById(R.id.scroll_view);

        // The radius is read in whole pixels from a dimension resource and passed to
        // RoundedTransformation.
        int cornerR = getResources().getDimensionPixelSize(R.dimen.conner_radius);
        ImageView imageView = (ImageView) findViewById(R.id.img1234);
        Picasso.get()
                .load(R.drawable.background_program_ed_slim)
                .fit().centerCrop()
                .transform(new RoundedTransformation(cornerR))
                .into(imageView);


        ViewGroup periodsLayout = findViewById(R.id.periods_layout);
        View periodButton_1 = findViewById(R.id.period_button_1);
        View periodButton_2 = findViewById(R.id.period_button_2);
        View periodButton_3 = findViewById(R.id.period_button_3);
        View periodButton_4 = findViewById(R.id.period_button_4);
        View periodButton_5 = findViewById(R.id.period_button_5);
        View period_1 = findViewById(R.id.period_view_1);
        View period_2 = findViewById(R.id.period_view_2);
        View period_3 = findViewById(R.id.period_view_3);
        View period_4 = findViewById(R.id.period_view_4);
        View period_5 = findViewById(R.id.period_view_5);
        // At start, period 1's button goes through ViewUtils.selectView and its view is shown. The
        // other four period views keep the visibility set in the layout until a button is tapped.
        ViewUtils.selectView(periodsLayout, periodButton_1);
        period_1.setVisibility(View.VISIBLE);
        // Each listener passes its own period view first and the other four after it, so exactly
        // one is shown. A sixth period would have to be added to every call.
        periodButton_1.setOnClickListener(view -> selectPeriodTab(periodsLayout, periodButton_1, period_1, period_2, period_3, period_4, period_5, scrollView, view));
        periodButton_2.setOnClickListener(view -> selectPeriodTab(periodsLayout, periodButton_2, period_2, period_1, period_3, period_4, period_5, scrollView, view));
        periodButton_3.setOnClickListener(view -> selectPeriodTab(periodsLayout, periodButton_3, period_3, period_1, period_2, period_4, period_5, scrollView, view));
        periodButton_4.setOnClickListener(view -> selectPeriodTab(periodsLayout, periodButton_4, period_4, period_1, period_2, period_3, period_5, scrollView, view));
        periodButton_5.setOnClickListener(view -> selectPeriodTab(periodsLayout, periodButton_5, period_5, period_1, period_2, period_3, period_4, scrollView, view));

        View portionButton = findViewById(R.id.portion_button);
        View portionMoreIcon = findViewById(R.id.portion_more_icon);
        View portionLessIcon = findViewById(R.id.portion_less_icon);
        View portionContents = findViewById(R.id.portion_content);
        portionButton.setOnClickListener(view -> {
            // The flip comes first, and both icon lines read the new state, so an expanded section
            // shows the less icon and a collapsed one shows the more icon. INVISIBLE counts as
            // collapsed, so a tap expands it.
            portionContents.setVisibility(portionContents.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            portionMoreIcon.setVisibility(portionContents.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            portionLessIcon.setVisibility(portionContents.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            if (portionContents.getVisibility() == View.VISIBLE) {
                // Only expanding scrolls. The post lets the content be laid out, then the scroll
                // offset becomes the button's Y within its parent; a button at 850 px scrolls to
                // 850.
                portionContents.post(() -> scrollView.smoothScrollTo(0, (int) portionButton.getY()));

            }
        });

        View rulesButton = findViewById(R.id.rules_button);
        View rulesMoreIcon = findViewById(R.id.rules_more_icon);
        View rulesLessIcon = findViewById(R.id.rules_less_icon);
        View rulesContents = findViewById(R.id.rules_content);
        rulesButton.setOnClickListener(view -> {
            rulesContents.setVisibility(rulesContents.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            rulesMoreIcon.setVisibility(rulesContents.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            rulesLessIcon.setVisibility(rulesContents.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            if (rulesContents.getVisibility() == View.VISIBLE) {
                rulesContents.post(() -> scrollView.smoothScrollTo(0, (int) rulesButton.getY()));
            }
        });
    }

    /**
     * Shows one period view and hides the four others, so each call must pass all five views with
     * the one to show first.
     */
    static private void selectPeriodTab(ViewGroup periodsLayout, View periodButton, View period,
                                        View period1, View period2, View period3, View period4, ScrollView scrollView,
                                        View view) {
        ViewUtils.selectView(periodsLayout, periodButton);
        period.setVisibility(View.VISIBLE);
        period1.setVisibility(View.GONE);
        period2.setVisibility(View.GONE);
        period3.setVisibility(View.GONE);
        period4.setVisibility(View.GONE);
        // Posted so the scroll runs after the visibility changes are laid out. The target is three
        // pixels above the period layout's Y, so 400 gives 397.
        scrollView.post(() -> scrollView.smoothScrollTo(0, (int) periodsLayout.getY() - 3));
    }
}
