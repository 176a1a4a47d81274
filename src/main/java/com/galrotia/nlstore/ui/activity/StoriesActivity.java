/*
 * Shows stories as fragments, one at a time, with a segmented progress bar and tap navigation.
 * setStoryFragment replaces the fragment in the container. The attach listener then makes the
 * attached story current, moves the progress bar to its index in fragment_list and subscribes to
 * that story's progress, advancing to the next story when it completes. A touch overlay pauses the
 * current story on press; on release it resumes the story and goes back or forward depending on
 * press length and side. progress_disposable holds the active progress subscription and is
 * disposed on each attach and on destroy.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.ui.fragment.StoryFragment;
import com.galrotia.nlstore.ui.view.StoriesProgressView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;

public class StoriesActivity extends FragmentActivity {
    private static final String LOG_TAG = "STORIES_A";

    /**
     * Ordered stories; a fragment's index here is its segment in the progress bar and its place in
     * navigation.
     */
    private final ArrayList<StoryFragment> fragment_list = new ArrayList<>();

    private StoriesProgressView stories_progress_view;
    private Disposable progress_disposable;
    private FragmentManager fragment_manager;
    private FragmentContainerView container_view;
    private StoryFragment current_fragment;
    private View touch_view;

    private View logo_view;
    private View logo_black_view;
    private View logo_orbit_view;

    public static void start(Context context){
        Intent stories_intent = new Intent(context, StoriesActivity.class);
        context.startActivity(stories_intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stories);

        fragment_manager = getSupportFragmentManager();
        container_view = findViewById(R.id.container_view);
        stories_progress_view = findViewById(R.id.stories_progress_view);
        touch_view = findViewById(R.id.touch_view);

        // Runs on every fragment attach, not only stories. The previous subscription is disposed
        // and the old story's animations are ended before the type check, so a non-story fragment
        // also stops the current progress.
        fragment_manager.addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if(progress_disposable != null){
                    progress_disposable.dispose();
                }

                if(current_fragment != null){
                    current_fragment.end_animations();
                }

                if(fragment instanceof StoryFragment){
                    current_fragment = (StoryFragment) fragment;
                }else{
                    return;
                }

                // position is -1 for a fragment not in fragment_list, and next_position below is
                // then 0.
                int position = fragment_list.indexOf(current_fragment);
                Log.d(LOG_TAG, "position = " + position);
                stories_progress_view.setProgressPosition(position);

                progress_disposable = current_fragment.get_progress_observable().subscribe(progress_value -> {
                    stories_progress_view.setProgressValue(progress_value);

                    // история досмотрена до конца - переходим к следующей
                    if(progress_value > 0.9999F){
                        // Values above 0.9999 count as complete, which tolerates float rounding
                        // near 1. The last story has no next position, so it stays on screen.
                        int next_position = position + 1;
                        if(next_position < fragment_list.size()){
                            setStoryFragment(fragment_list.get(next_position), true);
                        }
                    }
                });
            }
        });

        // The first story is shown without custom animations, since next is null.
        if(fragment_list.size() > 0) {
            setStoryFragment(fragment_list.get(0), null);
        }

        stories_progress_view.setCount(fragment_list.size());

        touch_view.setOnTouchListener(new View.OnTouchListener() {
            // State of the current press: its start time in milliseconds and its coordinates at
            // ACTION_DOWN.
            long time = 0;
            float x = 0, y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        time = new Date().getTime();
                        x = event.getX();
                        y = event.getY();

                        if(current_fragment != null){
                            current_fragment.pause_animations();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        if(current_fragment == null){
                            time = 0;
                            x = y = 0;
                            break;
                        }
                        int position = fragment_list.indexOf(current_fragment);

                        current_fragment.resume_animations();
                        long delta_time = new Date().getTime() - time;

                        // Presses longer than 500 ms only pause and resume the story. Shorter ones
                        // choose by the down x against half the view width: on a view 1080 px
                        // wide, x 300 goes back one story and x 800 goes forward one. Going back
                        // needs position > 0; going forward needs a known position with a later
                        // story.
                        if(delta_time > 500) {
                            Log.d(LOG_TAG, "long tap (position=" + position + ")");
                        }else if(x < v.getWidth() / 2.0F){
                            Log.d(LOG_TAG, "left tap (position=" + position + ")");
                            int next_position = position - 1;
                            if(position > 0){
                                setStoryFragment(fragment_list.get(next_position), false);
                            }
                        }else {
                            Log.d(LOG_TAG, "right tap (position=" + position + ")");
                            int next_position = position + 1;
                            if(position >= 0 && next_position < fragment_list.size()){
                                setStoryFragment(fragment_list.get(next_position), true);
                            }
                        }

                        time = 0;
                        x = y = 0;
                        break;
                    }
                }

                // Always consumes the event, so the view keeps receiving ACTION_UP and
                // ACTION_CANCEL after ACTION_DOWN.
                return true;
            }
        });
    }

    /**
     * next true or false selects the forward or backward enter and exit animations; null keeps the
     * transaction's default. The replace detaches the previous fragment, and attaching the new one
     * triggers the listener in onCreate.
     */
    private void setStoryFragment(StoryFragment storyFragment, Boolean next){
        FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
        if(next != null) {
            fragment_transaction.setCustomAnimations(
                    next ? R.anim.story_next_enter : R.anim.story_prev_enter,
                    next ? R.anim.story_next_exit : R.anim.story_prev_exit
            );
        }
        fragment_transaction
                .setReorderingAllowed(true)
                .replace(R.id.container_view, storyFragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(progress_disposable != null){
            progress_disposable.dispose();
        }
    }
}
