package widget;

import android.content.res.ColorStateList;

/**
 * The tint of a drawable: its state list and the state set it is shown in.
 */
public class TintState {
    public ColorStateList tintList;
    /**
     * stateSet picks the color from tintList, as with ColorStateList.getColorForState.
     */
    public int[] stateSet;
}
