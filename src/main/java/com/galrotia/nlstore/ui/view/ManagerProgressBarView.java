/*
 * Animated bar showing a PV total against a 2000 PV goal. onLayout caches child widths. setStarPV
 * resets the labels, slides a rocket marker, stretches the line, and runs an Rx interval that
 * counts the shown value up over the same duration. As the count passes thresholds it colors
 * qualification labels, and it ends by printing the exact total. One field holds the counter
 * subscription, which is replaced on each call and disposed when counting ends or the view
 * detaches.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrotia.nlstore.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

@Deprecated
public class ManagerProgressBarView extends FrameLayout {

    /**
     * Both animations and the counter start after this many milliseconds, and all three run for
     * DURATION milliseconds.
     */
    private static final long DELAY = 750;
    private static final long DURATION = 2500;

    private static final int COLOR_PINK = Color.rgb(0xFF, 0x00, 0x7A);
    private static final int COLOR_WHITE = Color.WHITE;

    private final View progress_title;
    private final View complete_title1;
    private final View complete_title2;
    private final TextView day_down_counter;
    private final TextView qualification1_sm;
    private final TextView qualification2_m;
    private final TextView qualification3_me;
    private final TextView qualification1_star;
    private final View profit_view;
    private final View star_view;
    private final View star_done_view;
    private final View progress_hint;
    private final View progress_start;
    private final View progress_line;
    private final View progress_rocket;
    private final TextView progress_value;
    private final View progress_about;

    private final Interpolator interpolator = new DecelerateInterpolator();

    /**
     * Counter from the latest setStarPV call. It stays null until a non-negative value arrives on
     * a laid-out view.
     */
    private Disposable disposable;

    /**
     * Pixel widths captured on each layout pass. They are 0 until the first layout.
     */
    private int progress_hint_w = 0;
    private int progress_start_w = 0;
    private int progress_line_w = 0;
    private int progress_rocket_w = 0;

    public ManagerProgressBarView(Context context) {
        this(context, null);
    }

    public ManagerProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_manager_progress_bar, this);

        progress_title = findViewById(R.id.progress_title);
        complete_title1 = findViewById(R.id.complete_title1);
        complete_title2 = findViewById(R.id.complete_title2);
        day_down_counter = (TextView) findViewById(R.id.day_down_counter);
        qualification1_sm = (TextView) findViewById(R.id.qualification1_sm);
        qualification2_m = (TextView) findViewById(R.id.qualification2_m);
        qualification3_me = (TextView) findViewById(R.id.qualification3_me);
        qualification1_star = (TextView) findViewById(R.id.qualification1_star);
        profit_view = findViewById(R.id.profit_view);
        star_view = findViewById(R.id.star_view);
        star_done_view = findViewById(R.id.star_done_view);
        progress_hint = findViewById(R.id.progress_hint);
        progress_start = findViewById(R.id.progress_start);
        progress_line = findViewById(R.id.progress_line);
        progress_rocket = findViewById(R.id.progress_rocket);
        progress_value = (TextView) findViewById(R.id.progress_value);
        progress_about = findViewById(R.id.progress_about);

        // Opens an external web page through an ACTION_VIEW intent.
        progress_about.setOnClickListener(v -> getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://promo.example/ru/office4/promo-2000/"))));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        progress_hint_w = progress_hint.getWidth();
        progress_start_w = progress_start.getWidth();
        progress_line_w = progress_line.getWidth();
        progress_rocket_w = progress_rocket.getWidth();
    }

    /**
     * Each call first restores labels, star views and profit selection to their initial state.
     * Null or negative input then hides the bar parts and starts no animation.
     */
    public void setStarPV(Float star_pv) {

        qualification1_sm.setTextColor(COLOR_WHITE);
        qualification2_m.setTextColor(COLOR_WHITE);
        qualification3_me.setTextColor(COLOR_WHITE);
        qualification1_star.setTextColor(COLOR_WHITE);

        progress_value.setTextSize(16);

        star_view.setVisibility(VISIBLE);
        star_done_view.setVisibility(GONE);
        profit_view.setSelected(false);

        if(star_pv == null || star_pv < 0) {
            progress_start.setVisibility(GONE);
            progress_line.setVisibility(GONE);
            progress_rocket.setVisibility(GONE);
        } else {
            progress_start.setVisibility(VISIBLE);
            progress_line.setVisibility(VISIBLE);
            progress_rocket.setVisibility(VISIBLE);

            // The title switch uses the uncapped value, so 2000 or more shows the completed
            // titles.
            if (star_pv >= 2000) {
                progress_title.setVisibility(GONE);
                complete_title1.setVisibility(VISIBLE);
                complete_title2.setVisibility(VISIBLE);
            } else {
                progress_title.setVisibility(VISIBLE);
                complete_title1.setVisibility(GONE);
                complete_title2.setVisibility(GONE);
            }

            // Before the first layout the line has no width, so only the visibility changes apply.
            if (progress_line.getWidth() <= 0) {
                return;
            }

            // Capped and truncated: 2500.7 becomes 2000 and 150.9 becomes 150.
            int final_star_pv = Math.min(2000, star_pv.intValue());

            // Hint width minus two and a half start widths, scaled by the share of the goal. For
            // example, hint 1000 px, start 40 px and value 1000 give (1000 - 100) * 1000 / 2000 =
            // 450 px.
            int progress_rocket_finish = (int) ((progress_hint_w - progress_start_w * 2.5f) * final_star_pv / 2000.f);

            progress_rocket.animate()
                    .setDuration(DURATION)
                    .translationX(progress_rocket_finish)
                    .setInterpolator(interpolator)
                    .setStartDelay(DELAY)
                    .start();

            progress_line.animate()
                    .setDuration(DURATION)
                    .scaleX(progress_rocket_finish)
                    .setInterpolator(interpolator)
                    .setStartDelay(DELAY)
                    .start();

            // Disposing the earlier counter keeps two intervals from writing to the same label.
            if (disposable != null) {
                disposable.dispose();
            }
            // Ticks arrive on the main thread every 2500 / 100 = 25 ms. About 100 ticks reach the
            // end, in step with the animations.
            disposable = Observable.interval(DELAY, DURATION / 100, TimeUnit.MILLISECONDS)
                                   .subscribeOn(Schedulers.io())
                                   .observeOn(AndroidSchedulers.mainThread())
                                   .subscribe(l -> {
                                       // Equals final_star_pv * l / 100 in long arithmetic. For
                                       // example, a final value of 1500 gives 600 at tick 40 and
                                       // 1500 at tick 100. A final value of 0 stops on the first
                                       // tick.
                                       long value = final_star_pv * l * DURATION / 100 / DURATION;
                                       progress_value.setText(String.format(Locale.getDefault(), "%d PV", value));

                                       // Labels turn pink one after another as the running count
                                       // passes 200, 500, 1000 and 2000. The 2000 step also swaps
                                       // the star views and selects the profit view.
                                       if(value >= 200) {
                                           qualification1_sm.setTextColor(COLOR_PINK);
                                       }

                                       if(value >= 500) {
                                           qualification2_m.setTextColor(COLOR_PINK);
                                       }

                                       if(value >= 1000) {
                                           qualification3_me.setTextColor(COLOR_PINK);
                                       }

                                       if(value >= 2000) {
                                           qualification1_star.setTextColor(COLOR_PINK);

                                           star_view.setVisibility(GONE);
                                           star_done_view.setVisibility(VISIBLE);
                                           profit_view.setSelected(true);
                                       }

                                       // The final text uses the unrounded input. Two decimals
                                       // appear only when the hundredths are nonzero: 1234.5 gives
                                       // 123450 % 100 = 50 and "1234.50 PV", which has 10
                                       // characters and gets size 12. By contrast, 1500 gives
                                       // "1500 PV" at size 16.
                                       if (value >= final_star_pv || value >= 2000) {
                                           boolean is_decimal_value = ((int) (star_pv * 100) % 100) != 0;
                                           String format = is_decimal_value ? "%.2f PV" : "%.0f PV";
                                           String formatted_value = String.format(Locale.getDefault(), format, star_pv);
                                           if(formatted_value.length() > 7) {
                                               progress_value.setTextSize(12);
                                           } else {
                                               progress_value.setTextSize(16);
                                           }
                                           progress_value.setText(formatted_value);
                                           // The counter stops itself, so later ticks never
                                           // overwrite the final text.
                                           if (disposable != null) {
                                               disposable.dispose();
                                           }
                                       }
                                   });
        }
    }

    /**
     * Picks the plural form for days_count, then fills in the same number.
     */
    public void setDayDownCounter(int days_count) {
        String text = String.format(Locale.getDefault(), getResources().getQuantityString(R.plurals.days, days_count), days_count);
        day_down_counter.setText(text);
    }

    /**
     * Stops a running counter so its ticks no longer touch a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDetachedFromWindow();
    }
}
