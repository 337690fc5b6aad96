package unnamed;

import android.view.View;

/** Settings of one tooltip (sizes in dp, times in ms); TooltipView shows it and marks it built. */
public class TooltipBuilder {
    public final int id;
    public View anchorView;
    public TooltipPlacement placement = TooltipPlacement.BOTTOM;
    public int margin;
    public int maxWidth;
    public int arrowOffset;
    public int style = com.belnenor.wallpapers.R.style.ToolTipLayoutCustomStyle;
    public long displayDuration = 3000L;
    public long enterDelay;
    public long fadeDuration = 200L;
    public CharSequence text;
    public boolean dismissOnTouch = true;
    public boolean showArrow = true;
    public boolean alignToAnchor = true;
    public boolean built;
    public ToolTipConfig config;

    public TooltipBuilder(int id) {
        this.id = id;
    }

    public void ensureNotBuilt() {
        if (built) throw new IllegalStateException("Builder already built");
    }
}
