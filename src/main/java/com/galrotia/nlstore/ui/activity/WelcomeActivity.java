/*
 * Onboarding walkthrough with four pages. The current page is not stored in a field; it is read
 * from which of the dots point_view1, 2, 3 or 5 in points_layout is selected. forward and back
 * move between pages by swapping the icon and texts, moving the dot selection and playing a
 * slide-in animation. A button tap or a leftward swipe calls forward, and a rightward swipe calls
 * back. Moving forward past the last page sets the first-run preference to false and opens
 * MainActivity.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.utils.ViewUtils;

public class WelcomeActivity extends AppCompatActivity {

    private static final String LOG_TAG = "WELCOME_ACTIVITY";

    private View main_layout;

    private View icon;
    private TextView title;
    private TextView description;
    private TextView title_finish;
    private ViewGroup points_layout;
    private View point_view1;
    private View point_view2;
    private View point_view3;
    private View point_view5;
    private TextView button;

    /**
     * Starting offset for slide-ins, in pixels; the sign sets the direction. Going forward, the
     * icon enters from the left and the description from the right; back reverses this. Each
     * animation runs for duration ms with deceleration.
     */
    private static final int tran = 300;
    private static final Interpolator interpolator = new DecelerateInterpolator();
    private static final long duration = 500L;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        icon = findViewById(R.id.icon);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        title_finish = findViewById(R.id.title_finish);
        points_layout = findViewById(R.id.points_layout);
        point_view1 = findViewById(R.id.point_view1);
        point_view2 = findViewById(R.id.point_view2);
        point_view3 = findViewById(R.id.point_view3);
        point_view5 = findViewById(R.id.point_view5);
        button = findViewById(R.id.button);
        main_layout = findViewById(R.id.main_layout);

        init();

        button.setOnClickListener(v -> forward());

        main_layout.setOnTouchListener(new View.OnTouchListener() {
            // x of the last ACTION_DOWN. A release more than 100 px to the right calls back, more
            // than 100 px to the left calls forward, and anything shorter does nothing. For
            // example, down at 500 and up at 650 calls back.
            float x_start;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: x_start = event.getX(); break;
                    case MotionEvent.ACTION_UP: {
                        if (x_start + 100 < event.getX()) back();
                        else if (x_start - 100 > event.getX()) forward();
                    } break;
                }
                // ACTION_DOWN must be consumed too, otherwise the matching ACTION_UP would not
                // arrive.
                return true;
            }
        });

    }

    /**
     * Sets up page 1. It runs from onCreate, so recreating the activity starts the walkthrough
     * again from page 1.
     */
    private void init() {
        icon.setBackgroundResource(R.drawable.ic_welcome_1);
        icon.setAlpha(0f);icon.setTranslationX(-tran);icon.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
        title.setText(R.string.welcome_title1);
        description.setAlpha(0f);description.setTranslationX(tran);description.setText(R.string.welcome_description1);description.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
        ViewUtils.selectView(points_layout, point_view1);
    }

    /**
     * Checks the dots in page order and acts on the first selected one. If none of the first three
     * is selected, the user is on the last page and the walkthrough ends.
     */
    private void forward() {
        if (point_view1.isSelected()) {
            icon.setBackgroundResource(R.drawable.ic_welcome_2);
            icon.setAlpha(0f);icon.setTranslationX(-tran);icon.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            title.setText(R.string.welcome_title2);
            description.setAlpha(0f);description.setTranslationX(tran);description.setText(R.string.welcome_description2);description.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            ViewUtils.selectView(points_layout, point_view2);
        } else if (point_view2.isSelected()) {
            icon.setBackgroundResource(R.drawable.ic_welcome_3);
            icon.setAlpha(0f);icon.setTranslationX(-tran);icon.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            title.setText(R.string.welcome_title3);
            description.setAlpha(0f);description.setTranslationX(tran);description.setText(R.string.welcome_description3);description.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            ViewUtils.selectView(points_layout, point_view3);
        } else if (point_view3.isSelected()) {
            icon.setBackgroundResource(R.drawable.ic_welcome_5);
            icon.setAlpha(0f);icon.setTranslationX(-tran);icon.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            // On the last page title and description are hidden and title_finish is shown instead.
            // The description keeps its zero alpha and offset until back animates it in.
            title.setText(R.string.welcome_title5); title.setVisibility(View.INVISIBLE);
            description.setVisibility(View.INVISIBLE);
            description.setAlpha(0f); description.setTranslationX(tran); description.setText(null);
            title_finish.setVisibility(View.VISIBLE);
            ViewUtils.selectView(points_layout, point_view5);
            button.setText("DEMO SHOP");
        } else {
            // The flag is written before MainActivity starts, and finish removes this screen from
            // the back stack.
            NLPrefs.setPrefFirstTime(this, false);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Mirrors forward with the slide direction reversed. On page 1 none of the three checks
     * matches, so nothing happens.
     */
    private void back() {
        // Leaving the last page undoes its changes: title and description are shown again and
        // title_finish is hidden.
        if (point_view5.isSelected()) {
            icon.setBackgroundResource(R.drawable.ic_welcome_3);
            icon.setAlpha(0f);icon.setTranslationX(tran);icon.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            title.setText(R.string.welcome_title3); title.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);
            description.setAlpha(0f); description.setTranslationX(-tran); description.setText(R.string.welcome_description3); description.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            title_finish.setVisibility(View.INVISIBLE);
            ViewUtils.selectView(points_layout, point_view3);
        } else if (point_view3.isSelected()) {
            icon.setBackgroundResource(R.drawable.ic_welcome_2);
            icon.setAlpha(0f);icon.setTranslationX(tran);icon.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            title.setText(R.string.welcome_title2);
            description.setAlpha(0f);description.setTranslationX(-tran);description.setText(R.string.welcome_description2);description.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            ViewUtils.selectView(points_layout, point_view2);
        } else if (point_view2.isSelected()) {
            icon.setBackgroundResource(R.drawable.ic_welcome_1);
            icon.setAlpha(0f); icon.setTranslationX(tran); icon.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            title.setText(R.string.welcome_title1);
            description.setAlpha(0f); description.setTranslationX(-tran); description.setText(R.string.welcome_description1); description.animate().setDuration(duration).alpha(1).translationX(0).setInterpolator(interpolator).start();
            ViewUtils.selectView(points_layout, point_view1);
        }
    }

}
