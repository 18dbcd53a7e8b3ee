/*
 * Replaces ViewPager's private scroller through reflection with a DurationScroller, so the scroll
 * time can be set for each transition. It installs a PageTransformer for the cross-fade. The
 * static getters map the stored settings to a TransitionEffect. setTransitionEffect and
 * randomizeTransition set mEffect and rebuild the transformer. setCurrentItem reads
 * mSlideshowOverride once and clears it, turning a smooth scroll into a jump with a fade-in.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Random;

/**
 * The pager of the full-screen viewer and of the settings previews, with the page transitions of
 * the swipe and slideshow animation settings ("normal" slides, "normalfade" cross-fades, "random"
 * picks one of them before each advance) and a scroll duration that follows the transition speed
 * setting. Adapters register each page's view by position (setViewForPosition) so that a page can
 * be found again by its position.
 */
public class AnimatedViewPager extends ViewPager {
    public enum TransitionEffect {
        Standard,
        StandardFade,
        Random
    }

    /** The transitions random mode picks from. */
    private static final TransitionEffect[] CONCRETE = { TransitionEffect.Standard, TransitionEffect.StandardFade };

    /** Set by setTransitionEffect(Random): each randomizeTransition() then picks a new transition. */
    public boolean mRandom = false;
    /**
     * Set by the slideshow before it jumps from the last image back to the first: the next
     * setCurrentItem does not scroll back over every page but fades the first page in.
     */
    public boolean mSlideshowOverride = false;
    /** Null when the pager's scroller could not be replaced; durations are then the stock ones. */
    public DurationScroller mScroller = null;

    private TransitionEffect mEffect = TransitionEffect.Standard;
    /**
     * Keyed by adapter position; an entry stays until setViewForPosition(null, position) removes
     * it.
     */
    private final HashMap<Integer, View> mViews = new HashMap<>();
    private final Random mRandomizer = new Random();

    public AnimatedViewPager(Context context) {
        this(context, null);
    }

    public AnimatedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // getDeclaredField searches only ViewPager itself. Any failure, such as a missing
            // field or refused access, keeps the stock scroller and leaves mScroller null.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            DurationScroller scroller = new DurationScroller(context);
            field.set(this, scroller);
            mScroller = scroller;
        } catch (Exception e) {
            Logger.log("AnimatedViewPager: stock scroller kept", e);
        }
        // Field initializers have already run after super(), so mEffect is Standard here and this
        // clears any transform.
        applyTransformer();
    }

    /**
     * The swipe setting ("swipeAnimation"); TVs fade by default, other devices slide.
     */
    public static TransitionEffect getSwipeTransition(Context context, boolean isTv) {
        // This value is both the default and the answer when the stored value names no transition.
        // For example, a TV with "0" stored gets StandardFade.
        String fallback = isTv ? "normalfade" : "normal";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TransitionEffect effect = getTransitionEffectFromPreferenceValue(prefs.getString("swipeAnimation", fallback));
        return effect != null ? effect : getTransitionEffectFromPreferenceValue(fallback);
    }

    /**
     * The slideshow setting ("slideshowAnimation"): "0" follows the swipe setting; Ken Burns and
     * the zooms move the photo itself, so their pages cross-fade.
     */
    public static TransitionEffect getSlideshowTransition(Context context, boolean isTv) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString("slideshowAnimation", "0");
        // For example, a stored "random" gives Random, while any value that names no transition
        // gives StandardFade.
        if ("0".equals(value)) {
            return getSwipeTransition(context, isTv);
        }
        TransitionEffect effect = getTransitionEffectFromPreferenceValue(value);
        return effect != null ? effect : TransitionEffect.StandardFade;
    }

    /** Null for a value that names no page transition (including "0" and the image motions). */
    public static TransitionEffect getTransitionEffectFromPreferenceValue(String value) {
        if ("normal".equals(value)) {
            return TransitionEffect.Standard;
        } else if ("normalfade".equals(value)) {
            return TransitionEffect.StandardFade;
        } else if ("random".equals(value)) {
            return TransitionEffect.Random;
        }
        return null;
    }

    /**
     * How many times the base transition time a transition takes: a cross-fade needs longer than a
     * slide to be seen. Below 1.1 the stock pager duration is used.
     */
    public static double getDuration(TransitionEffect effect) {
        return effect == TransitionEffect.Standard ? 1.0 : 2.0;
    }

    public void setTransitionEffect(TransitionEffect effect) {
        mRandom = effect == TransitionEffect.Random;
        // Random is resolved at once to a concrete effect, so mEffect never holds Random.
        mEffect = mRandom ? pickRandom() : effect;
        applyTransformer();
    }

    /** The transition in use; in random mode the one picked last, never Random itself. */
    public TransitionEffect getTransitionEffect() {
        return mEffect;
    }

    /** In random mode, picks the transition for the next advance; otherwise does nothing. */
    public void randomizeTransition() {
        if (mRandom) {
            mEffect = pickRandom();
            applyTransformer();
        }
    }

    /**
     * Slideshow speed: a factor below 1.1 keeps the stock duration; otherwise a transition takes
     * factor × 300 ms × the "slideshowAnimationSpeed" percent (100 when unset or not a number).
     */
    public void setScrollDurationFactor(Context context, double factor) {
        if (mScroller == null) {
            return;
        }
        // Example: factor 1.0 (Standard) keeps the pager's own duration. Factor 2.0 with a speed
        // of 150 gives a fixed round(300 × 150 / 100) = 450 ms, scaled to 900 ms.
        if (factor < 1.1) {
            mScroller.setScrollDurationFactor(0, 1.0);
            return;
        }
        int percent = 100;
        try {
            // A value that isn't an integer leaves percent at 100. A percent of zero or below
            // gives a fixed time of zero or less, which DurationScroller treats as "use the
            // pager's duration".
            percent = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("slideshowAnimationSpeed", "100"));
        } catch (NumberFormatException e) {
        }
        mScroller.setScrollDurationFactor((int) Math.round(300 * percent / 100.0), factor);
    }

    /** A null view clears the position (adapters do that in destroyItem). */
    public void setViewForPosition(View view, int position) {
        if (view == null) {
            mViews.remove(position);
        } else {
            mViews.put(position, view);
        }
    }

    public View findViewFromPosition(int position) {
        return mViews.get(position);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // The flag is cleared before calling super, so it applies to this one call only.
        boolean wrap = mSlideshowOverride;
        mSlideshowOverride = false;
        super.setCurrentItem(item, smoothScroll && !wrap);
        if (wrap) {
            View page = findViewFromPosition(item);
            // A page not registered under this position gets no fade.
            if (page != null) {
                page.setAlpha(0f);
                // The fade takes 300 ms × getDuration, so 300 ms for Standard and 600 ms for
                // StandardFade.
                page.animate().alpha(1f).setDuration((long) (300 * getDuration(mEffect))).start();
            }
        }
    }

    private TransitionEffect pickRandom() {
        // Both entries are equally likely, so a pick may repeat the current effect.
        return CONCRETE[mRandomizer.nextInt(CONCRETE.length)];
    }

    /**
     * Slides need no transform. A cross-fade holds each page in place and fades it by its distance
     * from the centre.
     */
    private void applyTransformer() {
        if (mEffect == TransitionEffect.StandardFade) {
            // A page at position 1 is shifted left by its full width onto the centre and has alpha
            // 0; at 0.5 it is half transparent. The two pages overlap, and the alpha ramp makes
            // the cross-fade.
            setPageTransformer(false, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    page.setTranslationX(-position * page.getWidth());
                    page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
                }
            });
        } else {
            setPageTransformer(false, null);
            // Switching away from the fade resets the offset and alpha the transformer left on
            // pages already laid out; otherwise they would stay shifted and faded.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setTranslationX(0f);
                getChildAt(i).setAlpha(1f);
            }
        }
    }

    /**
     * A scroller whose scroll takes a fixed time (when one is set) or the pager's own time, times
     * a factor.
     */
    public static class DurationScroller extends Scroller {
        private static final Interpolator QUINTIC = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                // An ease-out curve: (t−1)^5+1 runs from 0 at t=0 to 1 at t=1, moving fast and
                // then slowing. At t=0.5 it gives 0.96875.
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            }
        };

        private int mFixedDuration = 0;
        private double mFactor = 1.0;

        public DurationScroller(Context context) {
            super(context, QUINTIC);
        }

        /** fixedDurationMs 0 keeps the duration the pager asks for. */
        public void setScrollDurationFactor(int fixedDurationMs, double factor) {
            mFixedDuration = fixedDurationMs;
            mFactor = factor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // A fixed duration replaces the pager's request. For example, a pager request of 250
            // ms with fixed 0 and factor 2.0 gives 500 ms.
            int base = mFixedDuration > 0 ? mFixedDuration : duration;
            super.startScroll(startX, startY, dx, dy, (int) Math.round(base * mFactor));
        }
    }
}
