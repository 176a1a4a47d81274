/*
 * Shows the balance program screen: a header picture with rounded corners and two sections,
 * portion and rules, that open and close when their button is tapped. Each button's handler flips
 * its section, sets the more and less icons from the new state, and scrolls the section into view
 * when it opens.
 */
package com.galrotia.nlstore.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

public class ProgramBalanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_balance);
        findViewById(R.id.back_button).setOnClickListener(view -> finish());

        // Whole pixels, passed to RoundedTransformation as the corner radius of the header
        // picture.
        int cornerR = getResources().getDimensionPixelSize(R.dimen.conner_radius);
        ImageView imageView = (ImageView) findViewById(R.id.img1234);
        // fit() waits until the ImageView has been measured, centerCrop fills it and crops the
        // overflow, and the rounding is applied to that resized bitmap.
        Picasso.get()
                .load(R.drawable.background_program_ed_balance)
                .fit().centerCrop()
                .transform(new RoundedTransformation(cornerR))
                .into(imageView);


        ScrollView scrollView = findViewById(R.id.scroll_view);
        View portionButton = findViewById(R.id.portion_button);
        View portionMoreIcon = findViewById(R.id.portion_more_icon);
        View portionLessIcon = findViewById(R.id.portion_less_icon);
        View portionContents = findViewById(R.id.portion_content);
        portionButton.setOnClickListener(view -> {
            // The icons below read the visibility just set here, so this line must come first or
            // the icons would show the opposite state. Example: GONE becomes VISIBLE, the more
            // icon is hidden and the less icon shown; tapping again reverses all three.
            portionContents.setVisibility(portionContents.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            portionMoreIcon.setVisibility(portionContents.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            portionLessIcon.setVisibility(portionContents.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            if (portionContents.getVisibility() == View.VISIBLE) {
                // Runs later, after the click handler returns, so the opened section can be laid
                // out before the scroll view moves to the button's Y position; nothing scrolls
                // when the section closes.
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
                // Same deferred scroll as the portion section, aimed at the rules button; both
                // sections share one scroll view.
                rulesContents.post(() -> scrollView.smoothScrollTo(0, (int) rulesButton.getY()));
            }
        });
    }
}
