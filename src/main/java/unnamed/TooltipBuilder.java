/*
 * Holds the mutable settings that one TooltipView reads. The built flag lets each builder back
 * only one view, because the view's constructor checks the flag and then sets it.
 */
package unnamed;

import android.view.View;

/** Settings of one tooltip (sizes in dp, times in ms); TooltipView shows it and marks it built. */
public class TooltipBuilder {
    public final int id;
    public View anchorView;
    public TooltipPlacement placement = TooltipPlacement.BOTTOM;
    public int margin, maxWidth, arrowOffset, style = com.belnenor.wallpapers.R.style.ToolTipLayoutCustomStyle;
    public long displayDuration = 3000L, enterDelay, fadeDuration = 200L;
    public CharSequence text;
    public boolean dismissOnTouch = true, showArrow = true, alignToAnchor = true, built;
    public ToolTipConfig config;

    public TooltipBuilder(int id) {
        this.id = id;
    }

    /**
     * Throws once any TooltipView has claimed this builder.
     */
    public void ensureNotBuilt() {
        if (built) throw new IllegalStateException("Builder already built");
    }
}
