/*
 * Shows a swipeable, auto-advancing banner carousel and reports banner views and clicks to
 * analytics. setBanners stores the list and refreshes the pager adapter, which inflates one page
 * per banner and loads its image with Picasso once the image view has a size. A five-second Rx
 * timer moves the pager one page forward and wraps to the first. The timer starts on attach and
 * whenever scrolling settles, and it stops on detach or while the user drags. Page selection logs
 * view_promotion; a click logs select_promotion and then opens a category, product or web page by
 * banner type.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.app.AnalyticsVM;
import com.galrotia.nlstore.module.banners.Banner;
import com.galrotia.nlstore.ui.activity.CategoryActivity;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.galrotia.nlstore.ui.activity.WebActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BannersView extends FrameLayout implements ViewPager.OnPageChangeListener {
    private static final String LOG_TAG = "BANNERS_VIEW";

    /**
     * Handle to the auto-advance timer. setIntervalObserver disposes any previous one before
     * creating a new one, so at most one timer ticks.
     */
    private Disposable interval_observer;
    private AnalyticsVM analyticsVM;
    /**
     * Null until setBanners is called, and getCount reports zero pages while it is null.
     */
    private List<Banner> banners;
    private final ViewPager banner_view_pager;
    private PagerAdapter adapter;

    public BannersView(Context context, AnalyticsVM analyticsVM) {
        super(context);
        inflate(getContext(), R.layout.view_banners, this);
        this.analyticsVM = analyticsVM;

        banner_view_pager = findViewById(R.id.banner_view_pager);

        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return banners == null ? 0 : banners.size();
            }

            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                final Banner banner = banners.get(position);

                ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fragment_banner, container, false);
                container.addView(viewGroup);
                final ImageView imageView = viewGroup.findViewById(R.id.banner_image);
                final View progress_frame = viewGroup.findViewById(R.id.progress_frame);
                // The image is requested from a layout listener so Picasso loads only after the
                // view has been measured. A zero width or height means layout is not done yet, so
                // that pass is skipped.
                imageView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if(v.getWidth() <= 0 || v.getHeight() <= 0) return;
                    progress_frame.setVisibility(View.VISIBLE);
                    Picasso.get().load(banner.main_image).into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progress_frame.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            progress_frame.setVisibility(View.GONE);
                        }
                    });
                });

                // Banners with no type get no click handler, so tapping them neither logs nor
                // navigates.
                if(banner.type == null) return viewGroup;

                viewGroup.setOnClickListener(v -> {
                    // The click is reported before navigating, so analytics receives it even when
                    // the link below cannot be parsed.
                    analyticsVM.select_promotion(AnalyticsVM.Section.main, new AnalyticsVM.PromotionItem[]{new AnalyticsVM.PromotionItem(banner.type, banner.link, banner.id, banner.main_image, AnalyticsVM.Section.main)});
                    if (banner.type.equalsIgnoreCase("category")) {
                        // For category and product banners the link must be a numeric id. A
                        // non-numeric link throws NumberFormatException, which is caught here, so
                        // the tap simply opens nothing.
                        try {
                            CategoryActivity.start(getContext(), Integer.parseInt(banner.link));
                        } catch (Exception e) {
                        }
                    } else if (banner.type.equalsIgnoreCase("product")) {
                        try {
                            ProductActivity.start(getContext(), Integer.parseInt(banner.link), null);
                        } catch (Exception e) {
                        }
                    } else {
                        // Every other type passes the link straight to WebActivity.
                        WebActivity.start(context, banner.link);
                    }
                });

                return viewGroup;
        }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject (@NonNull View view, @NonNull Object o){
            return view == o;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so a
                // new banner list replaces all existing pages rather than keeping old views.
                return POSITION_NONE;
            }
        };

        banner_view_pager.setAdapter(adapter);
        banner_view_pager.addOnPageChangeListener(this);
    }

    /**
     * Replacing the list and notifying the adapter rebuilds all pages. Passing null leaves the
     * carousel with zero pages.
     */
    public void setBanners(List<Banner> banner_list){
        this.banners = banner_list;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        try {
            // Any exception from the lookup or the analytics call, such as a position outside the
            // list, is logged instead of thrown.
            if (this.banners == null) return;
            Banner banner = this.banners.get(position);
            analyticsVM.view_promotion(AnalyticsVM.Section.main, new AnalyticsVM.PromotionItem[]{new AnalyticsVM.PromotionItem(banner.type, banner.link, banner.id, banner.main_image, AnalyticsVM.Section.main)});
        } catch (Exception e){
            Log.e(LOG_TAG, "banner_view_pager -> OnPageChangeListener -> onPageSelected: " + e.getMessage());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging or settling stops the timer so it does not switch pages under the user's
        // finger. Returning to idle starts a fresh five-second wait.
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            removeIntervalObserver();
        } else {
            setIntervalObserver();
        }
    }

    private void setIntervalObserver(){
        if (interval_observer != null) {
            interval_observer.dispose();
        }
        // Observable.interval ticks on a background scheduler. observeOn moves each tick to the
        // main thread, where the ViewPager can be changed.
        interval_observer = Observable.interval(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    PagerAdapter adapter = banner_view_pager.getAdapter();
                    if (adapter == null) return;
                    // Example: with 3 banners and page 2 showing, next becomes 3, which is not
                    // below the count, so it wraps to 0. With no banners the count is 0 and next
                    // also resets to 0.
                    int next = banner_view_pager.getCurrentItem() + 1;
                    if (next >= adapter.getCount()) {
                        next = 0;
                    }
                    banner_view_pager.setCurrentItem(next);
                });
    }

    private void removeIntervalObserver(){
        if(interval_observer != null) {
            interval_observer.dispose();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ticks run only while the view is attached, and onDetachedFromWindow disposes the timer,
        // so it does not keep stepping a view that is off screen.
        setIntervalObserver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeIntervalObserver();
    }

}
