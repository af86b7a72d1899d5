package widget;

/**
 * Holds the tint state that TintAnimationCallback applies to its drawable.
 */
public class DrawableHolder {
    /**
     * Null until assigned; the whole state is replaced at once.
     */
    public TintState state;
}
