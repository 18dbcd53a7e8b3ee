/*
 * Composer collects radius, sampling and tint, and from() freezes them into a BitmapComposer.
 * asBitmap does the work on a mutable copy, so the bitmap passed to from() is only read. into() is
 * asBitmap plus setting the result on the view as a BitmapDrawable. The caller owns the
 * RenderScript context; blur destroys only the allocations and script it creates itself.
 */
package com.bravazo.sharedlibrary.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;

/**
 * Blurred backdrops: Blurry.with(context).radius(r).sampling(s).color(c).from(bitmap), then
 * into(renderScript, imageView) or asBitmap(context, renderScript). The bitmap is first scaled
 * down by the sampling factor, then blurred with the given radius on RenderScript (in passes of at
 * most 25, RenderScript's limit, that add up to the radius), then tinted with the color.
 */
public final class Blurry {
    private static final int MAX_PASS_RADIUS = 25;

    private Blurry() {
    }

    public static Composer with(Context context) {
        return new Composer(context);
    }

    public static class Composer {
        private final Context mContext;
        /**
         * Defaults: one pass at radius 25, no downscaling and no tint.
         */
        private int mRadius = MAX_PASS_RADIUS;
        private int mSampling = 1;
        private int mColor = 0;

        Composer(Context context) {
            mContext = context;
        }

        public Composer radius(int radius) {
            mRadius = radius;
            return this;
        }

        public Composer sampling(int sampling) {
            mSampling = sampling;
            return this;
        }

        /** Drawn over the blur; its alpha sets how strongly it tints. */
        public Composer color(int color) {
            mColor = color;
            return this;
        }

        public BitmapComposer from(Bitmap bitmap) {
            return new BitmapComposer(mContext, bitmap, mRadius, mSampling, mColor);
        }
    }

    public static class BitmapComposer {
        private final Context mContext;
        private final Bitmap mBitmap;
        private final int mRadius;
        private final int mSampling;
        private final int mColor;

        BitmapComposer(Context context, Bitmap bitmap, int radius, int sampling, int color) {
            mContext = context;
            mBitmap = bitmap;
            mRadius = radius;
            mSampling = sampling;
            mColor = color;
        }

        public void into(RenderScript renderScript, ImageView target) {
            target.setImageDrawable(new BitmapDrawable(mContext.getResources(), asBitmap(mContext, renderScript)));
        }

        public Bitmap asBitmap(Context context, RenderScript renderScript) {
            // A sampling of 0 or less counts as 1, and sizes never drop below 1 pixel. For
            // example, 1080×720 with sampling 8 blurs a 135×90 bitmap.
            int sampling = Math.max(1, mSampling);
            int width = Math.max(1, mBitmap.getWidth() / sampling);
            int height = Math.max(1, mBitmap.getHeight() / sampling);
            Bitmap scaled = Bitmap.createScaledBitmap(mBitmap, width, height, true);
            // Blur and tint write into this mutable ARGB_8888 copy, whatever createScaledBitmap
            // returned.
            Bitmap result = scaled.copy(Bitmap.Config.ARGB_8888, true);
            blur(renderScript, result, mRadius);
            if (mColor != 0) {
                // SRC_ATOP paints only over existing pixels, so transparent areas stay
                // transparent.
                new Canvas(result).drawColor(mColor, PorterDuff.Mode.SRC_ATOP);
            }
            return result;
        }
    }

    /**
     * Gaussian radii add as the root of their squares, so n passes of 25 blur like 25 × √n.
     */
    private static void blur(RenderScript renderScript, Bitmap bitmap, int radius) {
        if (radius <= 0) {
            return;
        }
        // Worked example: radius 50 gives 25 and ceil(2500 / 625) = 4 passes, and 25 × √4 = 50.
        // Radius 30 gives 2 passes, about 35. Radius 10 gives one pass of 10.
        float passRadius = Math.min(radius, MAX_PASS_RADIUS);
        int passes = (int) Math.ceil((radius * (double) radius) / (passRadius * passRadius));
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        // U8_4 matches the ARGB_8888 copy made in asBitmap.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        try {
            script.setRadius(passRadius);
            for (int i = 0; i < passes; i++) {
                script.setInput(input);
                script.forEach(output);
                // The output of one pass is the input of the next.
                Allocation done = output;
                output = input;
                input = done;
            }
            // After the last swap, input holds the newest result. At least one pass has run, since
            // radius > 0.
            input.copyTo(bitmap);
        } finally {
            // Freed even when a pass throws; the RenderScript context itself is left to the
            // caller.
            script.destroy();
            input.destroy();
            output.destroy();
        }
    }
}
