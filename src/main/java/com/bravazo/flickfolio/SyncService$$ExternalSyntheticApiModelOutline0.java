/*
 * Static one-line wrappers around platform calls. Each method either builds one object (a
 * NotificationChannel, HardwareRenderer, RenderNode, RuntimeShader, Measure or
 * AudioFocusRequest.Builder), sets a window cutout mode, toggles an AnimatedViewPager's default
 * focus highlight, or asks an activity whether it is in multi-window mode. The methods share no
 * state and can be called in any order. The overloads of m are told apart only by their parameter
 * types.
 */
package com.bravazo.flickfolio;

import android.app.NotificationChannel;
import android.graphics.HardwareRenderer;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.media.AudioFocusRequest;
import android.view.WindowManager;

import com.bravazo.sharedlibrary.AnimatedViewPager;

public final /* synthetic */ class SyncService$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ HardwareRenderer m() {
        return new HardwareRenderer();
    }

    public static /* synthetic */ RenderNode m(String str) {
        return new RenderNode(str);
    }

    public static /* synthetic */ RuntimeShader m_2(String str) {
        return new RuntimeShader(str);
    }

    public static /* synthetic */ Measure m(Number number, MeasureUnit measureUnit) {
        return new Measure(number, measureUnit);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * This method and m$1, m$2 and m$3 have empty bodies and do nothing.
     */
    public static /* synthetic */ void m_3() {
    }

    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int i) {
        // i is stored as given, with no range check.
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    public static /* synthetic */ void m(AnimatedViewPager animatedViewPager, boolean z) {
        animatedViewPager.setDefaultFocusHighlightEnabled(z);
    }

    /**
     * Both multi-window helpers only forward to the activity's own isInMultiWindowMode.
     */
    public static /* synthetic */ boolean m(SelectAlbumActivity selectAlbumActivity) {
        return selectAlbumActivity.isInMultiWindowMode();
    }

    public static /* synthetic */ boolean m(ThumbnailActivity thumbnailActivity) {
        return thumbnailActivity.isInMultiWindowMode();
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3() {
    }
}
