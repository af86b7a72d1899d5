/*
 * Keeps an animated drawable's tint in step with the tint state held by a DrawableHolder. When an
 * animation starts, one solid colour is picked from the holder's tint list for its current state
 * set, falling back to the list's default colour. When it ends, the whole list is applied again. A
 * null tint list leaves the drawable untouched.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import widget.DrawableHolder;
import widget.TintState;

public final class TintAnimationCallback extends Animatable2.AnimationCallback {
    public final DrawableHolder target;

    public TintAnimationCallback(DrawableHolder target) {
        this.target = target;
    }

    @Override
    public void onAnimationStart(Drawable animatedDrawable) {
        TintState materialState = target.state;
        ColorStateList tintList = materialState.tintList;
        if (tintList != null) {
            int color = tintList.getColorForState(materialState.stateSet, tintList.getDefaultColor());
            DrawableCompat.setTint(animatedDrawable, color);
        }
    }

    @Override
    public void onAnimationEnd(Drawable animatedDrawable) {
        ColorStateList tintList = target.state.tintList;
        if (tintList != null) {
            DrawableCompat.setTintList(animatedDrawable, tintList);
        }
    }
}
