/*
 * Checks under Robolectric what TintAnimationCallback hands to a drawable's setTintList at
 * animation start and end. A test drawable records the list it gets, and a helper builds the
 * holder whose tint list and state set drive the callback.
 */
package com.melravel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import app.drawable.TintAnimationCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import widget.DrawableHolder;
import widget.TintState;

/**
 * The tint around an animation: job 12.
 */
@RunWith(RobolectricTestRunner.class)
public class TintAnimationCallbackTest {

    /** Remembers the tint list it was given. */
    static final class TintedDrawable extends ColorDrawable {
        /**
         * Stays null until setTintList runs, which the second test relies on.
         */
        ColorStateList tint;

        /**
         * Only records the list, so tests can inspect exactly what the callback passed.
         */
        @Override
        public void setTintList(ColorStateList tint) {
            this.tint = tint;
        }
    }

    /**
     * Builds a fresh TintState per call; with no state arguments the state set is an empty array.
     */
    static DrawableHolder holder(ColorStateList tintList, int... stateSet) {
        DrawableHolder holder = new DrawableHolder();
        holder.state = new TintState();
        holder.state.tintList = tintList;
        holder.state.stateSet = stateSet;
        return holder;
    }

    @Test
    public void tintsWithTheStateColourWhileRunningAndTheWholeListAfter() {
        // Pressed matches the first row, giving RED; the enabled state matches only the empty
        // catch-all row, giving BLUE.
        ColorStateList list = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.RED, Color.BLUE});
        TintedDrawable drawable = new TintedDrawable();

        TintAnimationCallback pressed = new TintAnimationCallback(holder(list, android.R.attr.state_pressed));
        pressed.onAnimationStart(drawable);
        assertEquals(Color.RED, drawable.tint.getDefaultColor());
        pressed.onAnimationEnd(drawable);
        // Same instance, not an equal copy.
        assertSame(list, drawable.tint);

        new TintAnimationCallback(holder(list, android.R.attr.state_enabled)).onAnimationStart(drawable);
        assertEquals(Color.BLUE, drawable.tint.getDefaultColor());
    }

    @Test
    public void holderWithoutTintListLeavesTheDrawableUntouched() {
        TintedDrawable drawable = new TintedDrawable();
        TintAnimationCallback callback = new TintAnimationCallback(holder(null));
        callback.onAnimationStart(drawable);
        callback.onAnimationEnd(drawable);
        // Null proves setTintList was never called.
        assertNull(drawable.tint);
    }
}
