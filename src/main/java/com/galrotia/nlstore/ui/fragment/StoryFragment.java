/*
 * Base for fragments that play a chain of animations and publish how far the chain has got.
 * Subclasses supply the sequential animators and, optionally, one animator to run alongside them.
 * onStart joins these with a linear progress animator into one AnimatorSet and starts it. The
 * public methods then pause, resume or end that set, and progress from 0 to 1 is emitted through
 * an observable.
 */
package com.galrotia.nlstore.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.fragment.app.Fragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public abstract class StoryFragment extends Fragment {

    protected final long
            DELAY_DEFAULT = 100,
            DURATION_DEFAULT = 400,
            DURATION_IDLE = 5000;

    protected final AnimatorSet final_animation_set = new AnimatorSet();
    protected final PublishSubject<Float> progress_subject = PublishSubject.create();

    public StoryFragment(int layout_resource) {
        super(layout_resource);
    }

    @Override
    public void onStart() {
        super.onStart();

        List<Animator> story_animations = getAnimators();

        long final_duration = 0;
        // Adds up each animator's delay and duration to match sequential playback: three appear
        // animators with a 100 ms delay and 400 ms duration give 1500 ms.
        for (Animator a : story_animations) final_duration += a.getStartDelay() + a.getDuration();

        final ValueAnimator progress_animator = ValueAnimator.ofFloat(0f, 1f);
        // A null interpolator makes ValueAnimator interpolate linearly, so the emitted progress
        // grows in proportion to elapsed time.
        progress_animator.setInterpolator(null);
        progress_animator.setDuration(final_duration);
        progress_animator.addUpdateListener(animation -> progress_subject.onNext((Float) animation.getAnimatedValue()));

        final_animation_set.playSequentially(story_animations);

        Animator animator_for_sync = getAnimatorForPlayTogether();

        if (animator_for_sync != null) final_animation_set.playTogether(animator_for_sync);
        // Added with no ordering, the progress animator starts at the same moment as the first
        // story animator.
        final_animation_set.playTogether(progress_animator);

        start_animations();
    }

    protected abstract void reset_animations();

    /**
     * reset_animations runs before start so that subclasses can return their views to the initial
     * state before the set plays again.
     */
    public void start_animations() {
        reset_animations();
        final_animation_set.start();
    }

    public void pause_animations() {
        final_animation_set.pause();
    }

    public void resume_animations() {
        final_animation_set.resume();
    }

    public void end_animations() { final_animation_set.end(); }

    protected ValueAnimator default_appear_animator(View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(valueAnimator -> {
            float anim_value = (float) valueAnimator.getAnimatedValue();

            view.setAlpha(anim_value);

            // Scaling from the bottom edge keeps the view anchored at its base while it grows from
            // 0.75 to full size; at value 0.5 the scale is 0.875.
            view.setPivotY(view.getHeight());
            view.setScaleX(0.75f + (anim_value / 4));
            view.setScaleY(0.75f + (anim_value / 4));
        });

        animator.setStartDelay(100);
        animator.setDuration(400);

        return animator;
    }

    /**
     * A linear 5000 ms animator with no listener, usable as a pause step inside the sequence.
     */
    protected Animator default_idle_animator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(null);
        animator.setDuration(DURATION_IDLE);
        return animator;
    }

    /**
     * Backed by a PublishSubject, so subscribers receive only the progress values emitted after
     * they subscribe.
     */
    public Observable<Float> get_progress_observable() { return progress_subject; }

    protected Animator getAnimatorForPlayTogether() { return null; }

    protected abstract List<Animator> getAnimators();
}
